/*
 * Stores quantized cell values in a LongSparseArray keyed by IntPair.convertToLong(row, col),
 * converting through Quantify on each access. The iterator walks entries by position, rebuilding
 * row and column with IntPair.valueOf.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.IntPair;
import com.aliyun.pai.simrank.utility.LongSparseArray;
import com.aliyun.pai.simrank.utility.Quantify;

import java.util.Iterator;

/**
 * Special Array
 *
 * @see LongSparseArray
 */

public class SparseArrayMatrix extends SparseMatrix {

    private final LongSparseArray datum;

    public SparseArrayMatrix(int capacity) {
        datum = new LongSparseArray(capacity);
    }

    @Override
    public void clear() {
        datum.clear();
    }

    @Override
    public double get(int row, int col) {
        long key = IntPair.convertToLong(row, col);
        int intValue = datum.get(key);
        return Quantify.dequantize(intValue);
    }

    @Override
    public void set(int row, int col, double value) {
        long key = IntPair.convertToLong(row, col);
        int intValue = Quantify.quantize(value);
        datum.append(key, intValue);
    }

    @Override
    public void add(int row, int col, double value) {
        long key = IntPair.convertToLong(row, col);
        // Read-modify-write on the quantized int: the stored value plus the quantized increment is
        // written back under the same key.
        int intValue = datum.get(key);
        intValue += Quantify.quantize(value);
        datum.append(key, intValue);
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        /**
         * A position in the array, from 0 to size - 1, not a key.
         */
        int cursor;

        @Override
        public boolean hasNext() {
            return cursor < datum.size();
        }

        @Override
        public Element next() {
            long key = datum.keyAt(cursor);
            int value = datum.valueAt(cursor);
            cursor++;
            IntPair index = IntPair.valueOf(key);
            return new Element(index.getKey(), index.getValue(), Quantify.dequantize(value));
        }
    }
}
