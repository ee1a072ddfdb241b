/*
 * Holds a matrix in compressed sparse row form and multiplies two such matrices. Row i's nonzeros
 * sit at positions indPtr[i] up to indPtr[i + 1] - 1 of indices (column ids) and data (values), so
 * indPtr has numRows + 1 entries starting at 0. multiply first calls multiplyMaxNNZ to size its
 * output arrays, then fills them one row at a time with scratch arrays that are reset after each
 * row.
 */
package com.aliyun.pai.simrank.matrix;

import com.aliyun.odps.data.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Sparse CSRMatrix
 */
public class CSRMatrix {

    private int[] indPtr;     //Pointer to each row
    private int[] indices;    //column indices
    private double[] data;    //data
    private int numRows;
    private int numCols;

    public CSRMatrix(int[] indPtr, int[] indices, double[] data, int numRows, int numCols) {
        this.indPtr = indPtr;
        this.indices = indices;
        this.data = data;
        this.numRows = numRows;
        this.numCols = numCols;
    }

    public CSRMatrix(double[][] dense) {
        numRows = dense.length;
        // Column count is read from the first row, so dense must have at least one row; zeros are
        // skipped and indPtr[0] keeps the array default of 0.
        numCols = dense[0].length;
        indPtr = new int[numRows + 1];
        List<Integer> idx = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                if (dense[i][j] != 0) {
                    values.add(dense[i][j]);
                    idx.add(j);
                }
            }
            // Each row's end pointer is the running count of kept nonzeros, e.g. a first row {1,
            // 2, 0, 0, 0} gives indPtr[1] = 2.
            indPtr[i + 1] = idx.size();
        }
        indices = idx.stream().mapToInt(i -> i).toArray();
        data = values.stream().mapToDouble(v -> v).toArray();
    }

    /**
     * get the max Number of Non-Zeros of the result
     */
    public int multiplyMaxNNZ(CSRMatrix mat) {
        // The count is an upper bound: it counts structural positions, and products that cancel to
        // zero are dropped later by multiply. Example: an A row with columns 0 and 1 against B
        // rows {0, 1} and {0, 1, 4} gives 3.
        assert mat.numRows == numCols;
        // mask[k] holds the last row that counted column k, so each distinct column is counted
        // once per row without clearing the array between rows.
        int[] mask = new int[mat.numCols];
        Arrays.fill(mask, -1);
        int nnz = 0;
        for (int i = 0; i < numRows; i++) {
            int rowNnz = 0;
            for (int jj = indPtr[i]; jj < indPtr[i + 1]; jj++) {
                int j = indices[jj];
                for (int kk = mat.indPtr[j]; kk < mat.indPtr[j + 1]; kk++) {
                    int k = mat.indices[kk];
                    if (mask[k] != i) {
                        mask[k] = i;
                        rowNnz++;
                    }
                }
            }
            // Comparing against Integer.MAX_VALUE - nnz detects overflow before the addition
            // happens.
            if (rowNnz > (Integer.MAX_VALUE - nnz)) {
                throw new NumberFormatException("nnz of the result is too large");
            }
            nnz += rowNnz;
        }
        return nnz;
    }

    /**
     * Compute CSR matrix product of A and B.
     */
    public CSRMatrix multiply(CSRMatrix mat) {
        assert mat.numRows == numCols;
        int nnz = multiplyMaxNNZ(mat);
        int[] Cp = new int[numRows + 1];
        int[] Cj = new int[nnz];
        double[] Cx = new double[nnz];
        int[] next = new int[mat.numCols];   // next[k] points to next nonzero entry in C[i,:] after  k.  -1 if end.
        Arrays.fill(next, -1);
        double[] sums = new double[mat.numCols];   // Temporarily stores the accumulated values of the row C[i,:] (after calculation, this row is sparsed)
        nnz = 0;
        Cp[0] = 0;
        for (int i = 0; i < numRows; i++) {
            // head starts a linked list, threaded through next, of the columns touched in this
            // row; -2 ends the list, while -1 in next means a column is not yet listed.
            int head = -2;
            int length = 0;
            int jj_start = indPtr[i];
            int jj_end = indPtr[i + 1];
            for (int jj = jj_start; jj < jj_end; jj++) {
                int j = indices[jj];
                double v = data[jj];
                int kk_start = mat.indPtr[j];
                int kk_end = mat.indPtr[j + 1];
                for (int kk = kk_start; kk < kk_end; kk++) {
                    int k = mat.indices[kk];
                    sums[k] += (v * mat.data[kk]);
                    // A column is linked in on first touch only; later products just add to its
                    // sum.
                    if (next[k] == -1) {
                        next[k] = head;
                        head = k;
                        length++;
                    }
                }
            }
            // Walks the list in reverse order of first touch, so result columns are not sorted.
            // Row 0 of the main example touches columns 0, 1, 4 with sums 7, 10, 2, so Cj gets 4,
            // 1, 0 and Cx 2, 10, 7.
            for (int jj = 0; jj < length; jj++) {
                if (sums[head] != 0) {
                    Cj[nnz] = head;
                    Cx[nnz] = sums[head];
                    nnz++;
                }
                int temp = head;
                head = next[head];
                // Resetting next and sums here leaves both arrays clean for the next row without a
                // full refill.
                next[temp] = -1;
                sums[temp] = 0;
            }
            // Cancelled entries are skipped, so Cj and Cx can keep unused trailing slots beyond
            // Cp[numRows].
            Cp[i + 1] = nnz;
        }
        return new CSRMatrix(Cp, Cj, Cx, numRows, mat.numCols);

    }

    public double[][] toDense() {
        double[][] array = new double[numRows][numCols];
        for (int i = 0; i < numRows; i++) {
            int offset = indPtr[i];
            int numVals = indPtr[i + 1] - offset;
            for (int k = 0; k < numVals; k++) {
                double v = data[offset + k];
                int j = indices[offset + k];
                array[i][j] = v;
            }
        }
        return array;
    }

    public void print() {
        System.out.println("---------------------------------------");
        System.out.println("row offsets:" + Arrays.toString(indPtr));
        System.out.println("column indices:" + Arrays.toString(indices));
        System.out.println("values:" + Arrays.toString(data));
        double[][] array = toDense();
        for (int i = 0; i < array.length; i++) {
            System.out.println(Arrays.toString(array[i]));
        }
    }

    public static class Builder {
        private int[] indPtr;     //Pointer to each row
        private int[] indices;
        private double[] data;
        private int numRows;
        private int numCols;

        public Builder withIterator(Iterator<Record> values) {

            return this;
        }

        public CSRMatrix build() {
            return new CSRMatrix(indPtr, indices, data, numRows, numCols);
        }
    }

    public static void main(String[] args) {
        //testA
        int n_row = 4;
        int n_col = 4;

        // A 4x4 block-diagonal matrix given directly as row pointers, columns and values; times
        // the 4x5 matB it gives a 4x5 product.
        int[] Ap = {0, 2, 4, 6, 8};
        int[] Aj = {0, 1, 0, 1, 2, 3, 2, 3};
        double[] Ax = {1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0};


        CSRMatrix matA = new CSRMatrix(Ap, Aj, Ax, n_row, n_col);
        matA.print();

        double[][] array = {{1.0, 2.0, 0.0, 0.0, 0.0},
                {3.0, 4.0, 0.0, 0.0, 1.0},
                {0.0, 0.0, 5.0, 6.0, 0.0},
                {0.0, 0.0, 7.0, 8.0, 5.0}};

        CSRMatrix matB = new CSRMatrix(array);
        matB.print();

        CSRMatrix ret = matA.multiply(matB);
        ret.print();

    }
}
