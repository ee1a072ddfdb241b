/*
 * Stores a sparse matrix of doubles as an outer SparseArray keyed by row, whose values are inner
 * SparseArrays keyed by column. A row's inner array is created on the first set to that row, so
 * reading an absent row allocates nothing and returns 0. The iterator walks rows by position in
 * the outer array and columns by position in each inner one, yielding one Element per stored cell.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.SparseArray;

import java.util.Iterator;

public class ArrayOfArrayMatrix extends SparseMatrix {

    private final SparseArray<SparseArray<Double>> datum;

    public ArrayOfArrayMatrix(int maxRow) {
        // Passes half of maxRow to the outer array, so 100 gives 50.
        datum = new SparseArray<>(maxRow / 2);
    }

    @Override
    public void clear() {
        datum.clear();
    }

    @Override
    public double get(int row, int col) {
        // A missing row is looked up with a null default rather than created, so get never adds
        // rows.
        SparseArray<Double> records = datum.get(row, null);
        if (null == records) {
            return 0;
        }
        return records.get(col, 0d);
    }

    @Override
    public void set(int row, int col, double value) {
        SparseArray<Double> records;
        // A new row array is made only here and gets its first column straight after, so every
        // stored row holds at least one entry, which the iterator relies on.
        if (datum.contains(row)) {
            records = datum.get(row);
        } else {
            records = new SparseArray<>();
            datum.append(row, records);
        }
        records.append(col, value);
    }

    @Override
    public void add(int row, int col, double value) {
        // Read-modify-write: the current value, 0 if absent, plus the increment. A zero sum is
        // written back only over a stored nonzero value, so an absent cell stays absent.
        double old = get(row, col);
        value += old;
        if (value != 0 || old != 0) {
            set(row, col, value);
        }
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        /**
         * Positions, not ids: rowCursor indexes the outer array and colCursor the current row's
         * entries.
         */
        int rowCursor;
        int colCursor;

        @Override
        public boolean hasNext() {
            int size = datum.size();
            if (size == 0) {
                return false;
            }
            // Before the last row there is always more to yield, because each row has at least one
            // entry; only on the last row does the column position decide.
            if (rowCursor < size - 1) {
                return true;
            }
            SparseArray<Double> records = datum.valueAt(rowCursor);
            return colCursor < records.size();
        }

        @Override
        public Element next() {
            int rowId = datum.keyAt(rowCursor);
            SparseArray<Double> records = datum.valueAt(rowCursor);
            if (colCursor < records.size()) {
                int colId = records.keyAt(colCursor);
                double value = records.valueAt(colCursor);
                colCursor++;
                return new Element(rowId, colId, value);
            }
            // The current row is used up, so move to the first entry of the next row and retry;
            // after a true hasNext such an entry exists.
            rowCursor++;
            colCursor = 0;
            return next();
        }
    }

    public static void main(String[] args) {
        ArrayOfArrayMatrix matrix = new ArrayOfArrayMatrix(100);

        matrix.set(0, 0, 1);
        matrix.set(10, 5, 15);
        matrix.set(0, 90, 8);
        matrix.set(20, 0, 11);
        matrix.set(10, 50, 15);
        matrix.set(5, 90, 80);
        // Three adds to one empty cell accumulate 13 + 13 + 3 = 29.
        matrix.add(13, 13, 13);
        matrix.add(13, 13, 13);
        matrix.add(13, 13, 3);

        Iterator<Element> elements = matrix.iterator();
        while (elements.hasNext()) {
            Element element = elements.next();
            System.out.println(element);
        }

        System.out.println("-----------------------------");

        matrix.clear();
        matrix.add(13, 13, 13);
        matrix.set(5, 90, 80);

        elements = matrix.iterator();
        while (elements.hasNext()) {
            Element element = elements.next();
            System.out.println(element);
        }

        System.out.println("-----------------------------");

        // After clear the outer array is empty, so hasNext returns false at once and nothing
        // prints.
        matrix.clear();
        elements = matrix.iterator();
        while (elements.hasNext()) {
            Element element = elements.next();
            System.out.println(element);
        }
    }
}
