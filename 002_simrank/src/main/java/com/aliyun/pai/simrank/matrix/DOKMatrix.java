/*
 * Keeps a sparse double matrix in a HashMap keyed by IntPair(row, col), with absent cells reading
 * as 0.0. Iteration follows the HashMap's entry order.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.IntPair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DOKMatrix extends SparseMatrix {

    private final Map<IntPair, Double> matrix;

    /**
     * capacity goes to the HashMap as its initial capacity.
     */
    public DOKMatrix(int capacity) {
        matrix = new HashMap<>(capacity);
    }

    @Override
    public void clear() {
        matrix.clear();
    }

    @Override
    public double get(int row, int col) {
        IntPair key = new IntPair(row, col);
        return matrix.getOrDefault(key, 0.0);
    }

    @Override
    public void set(int row, int col, double value) {
        IntPair key = new IntPair(row, col);
        matrix.put(key, value);
    }

    @Override
    public void add(int row, int col, double value) {
        IntPair key = new IntPair(row, col);
        // merge inserts value for a new key or stores old + value; a zero sum stays as an entry,
        // since only a null result would remove it, so the iterator can yield zero cells.
        matrix.merge(key, value, Double::sum);
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        Iterator<Map.Entry<IntPair, Double>> iterator = matrix.entrySet().iterator();

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Element next() {
            Map.Entry<IntPair, Double> entry = iterator.next();
            IntPair index = entry.getKey();
            return new Element(index.getKey(), index.getValue(), entry.getValue());
        }
    }
}
