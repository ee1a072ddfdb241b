/*
 * A dictionary-of-keys matrix that stores each value as the int from Quantify.quantize and
 * converts back with Quantify.dequantize on get and during iteration. Cells live in a HashMap
 * keyed by IntPair(row, col).
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.IntPair;
import com.aliyun.pai.simrank.utility.Quantify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DOKQuantizeMatrix extends SparseMatrix {

    private final Map<IntPair, Integer> matrix;

    public DOKQuantizeMatrix(int capacity) {
        matrix = new HashMap<>(capacity);
    }

    @Override
    public void clear() {
        matrix.clear();
    }

    @Override
    public double get(int row, int col) {
        IntPair key = new IntPair(row, col);
        return Quantify.dequantize(matrix.getOrDefault(key, 0));
    }

    @Override
    public void set(int row, int col, double value) {
        IntPair key = new IntPair(row, col);
        matrix.put(key, Quantify.quantize(value));
    }

    @Override
    public void add(int row, int col, double value) {
        IntPair key = new IntPair(row, col);
        // The increment is quantized before summing, so the stored value is the sum of quantized
        // increments rather than the quantized sum of the doubles.
        int val = Quantify.quantize(value);
        matrix.merge(key, val, Integer::sum);
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        Iterator<Map.Entry<IntPair, Integer>> iterator = matrix.entrySet().iterator();

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Element next() {
            Map.Entry<IntPair, Integer> entry = iterator.next();
            IntPair index = entry.getKey();
            // Values are dequantized per element, so the map itself keeps only ints.
            double value = Quantify.dequantize(entry.getValue());
            return new Element(index.getKey(), index.getValue(), value);
        }
    }
}
