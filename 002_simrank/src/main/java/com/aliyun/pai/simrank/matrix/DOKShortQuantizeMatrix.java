/*
 * Stores quantized values in a HashMap keyed by a single int that packs row and column into 16
 * bits each, so both must lie within 0..65535. index builds the key and the iterator unpacks it.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.Quantify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DOKShortQuantizeMatrix extends SparseMatrix {

    private final Map<Integer, Integer> matrix;

    public DOKShortQuantizeMatrix(int capacity) {
        matrix = new HashMap<>(capacity);
    }

    @Override
    public void clear() {
        matrix.clear();
    }

    // index = ((row - 32768) << 16) | ((col - 32768) & 0xffff)
    private int index(int row, int col) {
        assert row <= 65535 && col <= 65535;
        int s1 = row + Short.MIN_VALUE;
        int s2 = col + Short.MIN_VALUE;
        // & binds tighter than |, and masking s2 keeps its sign bits from overwriting the row
        // half. Example: row 1, col 2 give s1 = -32767, s2 = -32766 and key 0x80018002.
        return s1 << 16 | s2 & 0xffff;
    }

    @Override
    public double get(int row, int col) {
        int key = index(row, col);
        return Quantify.dequantize(matrix.getOrDefault(key, 0));
    }

    @Override
    public void set(int row, int col, double value) {
        int key = index(row, col);
        matrix.put(key, Quantify.quantize(value));
    }

    @Override
    public void add(int row, int col, double value) {
        int key = index(row, col);
        int val = Quantify.quantize(value);
        matrix.merge(key, val, Integer::sum);
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        Iterator<Map.Entry<Integer, Integer>> iterator = matrix.entrySet().iterator();

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Element next() {
            Map.Entry<Integer, Integer> entry = iterator.next();
            int index = entry.getKey();
            // The arithmetic shift restores s1 with its sign and the short cast takes the low 16
            // bits as signed, so 0x80018002 yields -32767 and -32766, that is row 1, col 2.
            int r1 = index >> 16;
            short r2 = (short) index;

            int row = r1 - Short.MIN_VALUE;
            int col = r2 - Short.MIN_VALUE;

            double value = Quantify.dequantize(entry.getValue());
            return new Element(row, col, value);
        }
    }
}
