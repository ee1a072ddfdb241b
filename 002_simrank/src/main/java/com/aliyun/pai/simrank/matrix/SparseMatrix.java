/*
 * Defines the common interface of the matrix stores: reading, writing and accumulating cells by
 * row and column, clearing, and iterating over stored cells as Element triples.
 */
package com.aliyun.pai.simrank.matrix;

import java.util.Iterator;

public abstract class SparseMatrix {

    public abstract void clear();

    public abstract double get(int row, int col);

    public abstract void set(int row, int col, double value);

    public abstract void add(int row, int col, double value);

    public abstract Iterator<Element> iterator();

    /**
     * An immutable row, column and value triple returned by each iterator.
     */
    public static class Element {
        public final int rowId;
        public final int colId;
        public final double value;

        public Element(int row, int col, double v) {
            this.rowId = row;
            this.colId = col;
            this.value = v;
        }

        @Override
        public String toString() {
            return "Element{"
                    + "rowId=" + rowId
                    + ", colId=" + colId
                    + ", value=" + value
                    + '}';
        }
    }
}
