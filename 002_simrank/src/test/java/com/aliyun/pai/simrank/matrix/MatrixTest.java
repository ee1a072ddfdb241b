/*
 * Exercises the sparse and dense matrix stores, CSR multiplication and the quantizing helpers on
 * small demo inputs whose results are worked out by hand. Each store is filled through set and add
 * and read back through its iterator. The cells helper turns that output into a sorted list of
 * row,column=value strings, so stores that iterate in different orders compare equal. Quantify is
 * checked at the ends of its range.
 */
package com.aliyun.pai.simrank.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aliyun.pai.simrank.utility.Quantify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The demo jobs of the matrix classes and the rules the SimRank jobs rest on: set replaces, add
 * accumulates, the iterators give every stored cell once with its own row and column.
 */
public class MatrixTest {

    /**
     * Rounds each value to three decimals so a value held with a small error still prints as the
     * expected decimal. It sorts the strings lexicographically, which is why "3,4464" comes before
     * "7,2".
     */
    private static List<String> cells(SparseMatrix matrix) {
        List<String> out = new ArrayList<>();
        Iterator<SparseMatrix.Element> it = matrix.iterator();
        while (it.hasNext()) {
            SparseMatrix.Element e = it.next();
            out.add(e.rowId + "," + e.colId + "=" + Math.round(e.value * 1000) / 1000.0);
        }
        out.sort(null);
        return out;
    }

    @Test
    public void csrMultiplyGivesTheProductOfTheDemo() {
        // A is block diagonal with rows [1,2,0,0], [3,4,0,0], [0,0,5,6] and [0,0,7,8], built from
        // row pointers, column indices and values. Row 0 of the product is 1 * [1,2,0,0,0] + 2 *
        // [3,4,0,0,1] = [7,10,0,0,2].
        CSRMatrix a = new CSRMatrix(new int[] {0, 2, 4, 6, 8}, new int[] {0, 1, 0, 1, 2, 3, 2, 3},
                new double[] {1, 2, 3, 4, 5, 6, 7, 8}, 4, 4);
        CSRMatrix b = new CSRMatrix(new double[][] {
                {1, 2, 0, 0, 0}, {3, 4, 0, 0, 1}, {0, 0, 5, 6, 0}, {0, 0, 7, 8, 5}});
        double[][] c = a.multiply(b).toDense();
        assertArrayEquals(new double[] {7, 10, 0, 0, 2}, c[0], 0);
        assertArrayEquals(new double[] {15, 22, 0, 0, 4}, c[1], 0);
        assertArrayEquals(new double[] {0, 0, 67, 78, 30}, c[2], 0);
        assertArrayEquals(new double[] {0, 0, 91, 106, 40}, c[3], 0);
        // 12 equals the nonzero cells of the product, three in each of its four rows.
        assertEquals(12, a.multiplyMaxNNZ(b));
    }

    @Test
    public void csrMultiplyDropsSumsThatCancel() {
        CSRMatrix a = new CSRMatrix(new double[][] {{1, 1}});
        CSRMatrix b = new CSRMatrix(new double[][] {{2, 3}, {-2, 1}});
        // The first cell sums 1 * 2 + 1 * (-2) to zero, and the second sums 3 + 1 to 4.
        double[][] c = a.multiply(b).toDense();
        assertArrayEquals(new double[] {0, 4}, c[0], 0);
    }

    @Test
    public void arrayOfArrayMatrixKeepsTheDemoCellsInRowOrder() {
        ArrayOfArrayMatrix m = new ArrayOfArrayMatrix(100);
        m.set(0, 0, 1);
        m.set(10, 5, 15);
        m.set(0, 90, 8);
        m.set(20, 0, 11);
        m.set(10, 50, 15);
        m.set(5, 90, 80);
        // Three adds on one cell accumulate to 29, while the later set on (0,0) replaces 1 with 2
        // rather than adding to it.
        m.add(13, 13, 13);
        m.add(13, 13, 13);
        m.add(13, 13, 3);
        m.set(0, 0, 2);
        List<String> out = new ArrayList<>();
        Iterator<SparseMatrix.Element> it = m.iterator();
        while (it.hasNext()) {
            out.add(it.next().toString());
        }
        // The expected order is by row, then column, not the order of the calls: (0,90) was set
        // after (10,5) but is listed before it.
        assertEquals("[Element{rowId=0, colId=0, value=2.0}, Element{rowId=0, colId=90, value=8.0}, "
                + "Element{rowId=5, colId=90, value=80.0}, Element{rowId=10, colId=5, value=15.0}, "
                + "Element{rowId=10, colId=50, value=15.0}, Element{rowId=13, colId=13, value=29.0}, "
                + "Element{rowId=20, colId=0, value=11.0}]", out.toString());
        m.clear();
        assertFalse(m.iterator().hasNext());
    }

    @Test
    public void denseMatrixYieldsOnlyNonZeroCellsOfTheDemo() {
        DenseMatrix m = new DenseMatrix(10, 10);
        m.add(0, 0, 0.25);
        m.add(0, 8, 1);
        m.add(1, 0, 0.5023);
        m.add(9, 5, 0.52323);
        // Two adds of 0.15 give 0.3, and the iterator yields none of the other 95 zero cells of
        // the 10 x 10 matrix.
        m.add(8, 0, 0.15);
        m.add(8, 0, 0.15);
        assertEquals("[0,0=0.25, 0,8=1.0, 1,0=0.502, 8,0=0.3, 9,5=0.523]", cells(m).toString());
        m.clear();
        assertFalse(m.iterator().hasNext());
    }

    @Test
    public void quantizeRoundTripsWithinOneStep() {
        assertEquals(0, Quantify.quantize(0.0));
        // 1.0 and -1.0 map to 0x7FFFFFFF and -0x7FFFFFFF, so the scale is symmetric around zero.
        assertEquals(0x7FFFFFFF, Quantify.quantize(1.0));
        assertEquals(0.3, Quantify.dequantize(Quantify.quantize(0.3)), 1e-9);
        assertEquals(Integer.MIN_VALUE + 1, Quantify.quantize(-1.0));
        // the paired value passes the signed range before it is halved
        assertEquals(1800060000, Quantify.PerfectlyHashThem((short) 30000, (short) 30000));
    }

    @Test
    public void everySparseStoreSetsAddsAndIteratesAlike() {
        SparseMatrix[] stores = {new DOKMatrix(4), new DOKQuantizeMatrix(4),
                new DOKShortQuantizeMatrix(4), new SparseArrayMatrix(1)};
        for (SparseMatrix m : stores) {
            // 70000 % 65536 keeps the column, 4464, below 65536 for every store.
            m.set(3, 70000 % 65536, 0.5);
            m.set(0, 1, 0.1);
            // An add on a set cell accumulates to 0.3, which is checked to 1e-6 rather than
            // exactly. An add on the absent cell (7,2) creates that cell.
            m.add(0, 1, 0.2);
            m.add(7, 2, 0.25);
            m.set(2, 0, 0.125);
            // The second set replaces 0.125, so the cell is listed as 0.375.
            m.set(2, 0, 0.375);
            assertEquals(m.getClass().getSimpleName(), 0.3, m.get(0, 1), 1e-6);
            assertEquals(m.getClass().getSimpleName(), 0.0, m.get(1, 1), 0);
            assertEquals(m.getClass().getSimpleName(),
                    "[0,1=0.3, 2,0=0.375, 3,4464=0.5, 7,2=0.25]", cells(m).toString());
            m.clear();
            assertFalse(m.iterator().hasNext());
        }
    }
}
