/*
 * Holds a fixed-size matrix as a two-dimensional int array of quantized values, converting through
 * Quantify on each get, set and add. The iterator walks cells in row-major order and yields only
 * cells whose stored int is nonzero.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.pai.simrank.utility.Quantify;

import java.util.Arrays;
import java.util.Iterator;

public class DenseMatrix extends SparseMatrix {

    private final int[][] matrix;

    public DenseMatrix(int row, int col) {
        matrix = new int[row][col];
    }

    @Override
    public void clear() {
        for (int[] ints : matrix) {
            Arrays.fill(ints, 0);
        }
    }

    @Override
    public double get(int row, int col) {
        int val = matrix[row][col];
        return Quantify.dequantize(val);
    }

    @Override
    public void set(int row, int col, double value) {
        int val = Quantify.quantize(value);
        matrix[row][col] = val;
    }

    @Override
    public void add(int row, int col, double value) {
        int val = Quantify.quantize(value);
        // The increment is quantized on its own and added to the stored int.
        matrix[row][col] += val;
    }

    @Override
    public Iterator<Element> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Element> {

        int row;
        int col;

        /**
         * Advances one cell, wrapping to column 0 of the next row at the end of a row.
         */
        private void nextIndex() {
            col++;
            if (col == matrix[0].length) {
                row++;
                col = 0;
            }
        }

        @Override
        public boolean hasNext() {
            // hasNext moves the cursor past zero cells, so it must be called before each next;
            // next alone returns whatever cell the cursor is on.
            while (row < matrix.length && col < matrix[0].length) {
                if (matrix[row][col] != 0) {
                    return true;
                }
                nextIndex();
            }
            return false;
        }

        @Override
        public Element next() {
            double value = get(row, col);
            Element element = new Element(row, col, value);
            // Stepping past the returned cell makes the next hasNext start from the following one.
            nextIndex();
            return element;
        }
    }

    public static void main(String[] args) {
        DenseMatrix matrix = new DenseMatrix(10, 10);
        matrix.clear();

        matrix.add(0, 0, 0.25);
        matrix.add(0, 8, 1);

        matrix.add(1, 0, 0.5023);
        matrix.add(9, 5, 0.52323);
        matrix.add(8, 0, 0.15);

        Iterator<Element> iter = matrix.iterator();
        while (iter.hasNext()) {
            Element element = iter.next();
            System.out.println(element);
        }

        System.out.println("-----------------------------------------------------");

        // Every cell is now 0, so the second loop prints nothing.
        matrix.clear();
        iter = matrix.iterator();
        while (iter.hasNext()) {
            Element element = iter.next();
            System.out.println(element);
        }
    }
}
