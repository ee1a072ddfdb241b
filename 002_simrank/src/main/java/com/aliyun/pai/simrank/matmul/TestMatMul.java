/*
 * Test driver that checks RowDividedMatrixMultiply against products computed in SQL by
 * MatrixMultiplyBySql. main writes random sparse matrices to tables through write_matrix.sql and
 * builds reference products under fixed table names. It then calls the test methods, which run the
 * MapReduce multiply into matching names and compare the two results with check_matmul.sql. A test
 * passes only when each of the first five columns of the check result, parsed as a count, is zero.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.utility.Argument;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.cli.CommandLine;

public class TestMatMul {

    /**
     * Dense reference product C[i][j] = Σk A[i][k]·B[k][j] for an I×K and a K×J matrix. Example:
     * [[1,2]] × [[3],[4]] = [[11]]. The assert runs only with -ea.
     */
    private static double[][] multiply(double[][] A, double[][] B) {
        int I = A.length;
        int K = B.length; assert K == A[0].length;
        int J = B[0].length;
        double[][] C = new double[I][J];
        for (int i = 0; i < I; i++)
            for (int j = 0; j < J; j++) {
                double sum = 0.0;
                for (int k = 0; k < K; k++)
                    sum += A[i][k] * B[k][j];
                C[i][j] = sum;
            }
        return C;
    }

    /**
     * Renders the nonzero cells as "(row,col,value)" tuples with 8 decimals for the values
     * parameter of write_matrix.sql; the result is true when the script's return value is
     * non-negative.
     */
    public static boolean writeMatrix(Odps odps, String table, double[][] matrix) throws IOException {

        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < matrix.length; ++row) {
            for (int col = 0; col < matrix[0].length; ++col) {
                double value = matrix[row][col];
                if (value == 0.0) continue;
                sb.append('(').append(row).append(',').append(col).append(',').append(String.format("%.8f", value)).append("),\n");
            }
        }
        // Drops the trailing ",\n" after the last tuple.
        sb.setLength(sb.length() - 2);

        Map<String, String> params = new HashMap<>();
        params.put("values", sb.toString());
        params.put("output_table", table);
        // An empty col_norm leaves scores unnormalized in the script.
        params.put("col_norm", "");
        return OdpsUtil.runSqlFromFile(odps, "write_matrix.sql", params) >= 0;
    }

    /**
     * Draws numEntries cells at random with values in [0, 1). Positions can repeat, so the list
     * may hold the same (row, col) more than once.
     */
    public static boolean genRandomMatrix(Odps odps, String table, int numRows, int numCols, int numEntries, boolean norm) throws IOException {

        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numEntries; ++i) {
            int row = random.nextInt(numRows);
            int col = random.nextInt(numCols);
            double value = random.nextDouble();
            sb.append('(').append(row).append(',').append(col).append(',').append(String.format("%.8f", value)).append("),\n");
        }
        sb.setLength(sb.length() - 2);

        Map<String, String> params = new HashMap<>();
        params.put("values", sb.toString());
        params.put("output_table", table);
        if (norm) {
            // The SQL fragment divides each score by the sum of its column's scores, so each
            // column sums to 1.
            params.put("col_norm", "/sum(score) over(partition by col_idx) as score");
        } else {
            params.put("col_norm", "");
        }
        return OdpsUtil.runSqlFromFile(odps, "write_matrix.sql", params) >= 0;
    }

    /**
     * Checks AᵀA computed by MapReduce against the SQL result. Dimensions of 400 with blocks of
     * 100 give four blocks per dimension, and strategy is embedded in the output table name.
     */
    public static void testMatMulAxA(Odps odps, String matrix, int strategy, boolean resume)
            throws OdpsException, IOException {

        String matAxAbySql = "test_matrix_axa_sql";
        String matAxAbyMR = "test_matrix_axa_s" + strategy;

        OdpsUtil.dropTable(odps, matAxAbySql);
        OdpsUtil.dropTable(odps, matAxAbyMR);

        Configuration conf = new Configuration();
        conf.setBoolean("resume", resume);
        conf.setInt("RowDividedMatrixMultiply.strategy", strategy);
        conf.setBoolean("RowDividedMatrixMultiply.transpose_multiply_self", true);
        conf.setBoolean("symmetrical_result", true);
        conf.setLong("RowDividedMatrixMultiply.I", 400);
        conf.setLong("RowDividedMatrixMultiply.K", 400);
        conf.setLong("RowDividedMatrixMultiply.J", 400);
        conf.setInt("RowDividedMatrixMultiply.IB", 100);
        conf.setInt("RowDividedMatrixMultiply.KB", 100);
        conf.setInt("RowDividedMatrixMultiply.JB", 100);

        // A null B asks the SQL job for the self product, matching the null B passed to the
        // MapReduce run.
        if (!MatrixMultiplyBySql.runJob(odps, conf, matrix, null, matAxAbySql)) {
            System.err.println("matrix A x B by SQL failed");
            return;
        }

        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        // The MapReduce output table is created in advance with the row_idx, col_idx, score
        // schema.
        OdpsUtil.createTable(odps, matAxAbyMR, schema, 3);

        if (null == RowDividedMatrixMultiply.runJob(odps, conf, matrix, null, matAxAbyMR, 0, 0)) {
            System.err.println("matrix A x B by MR failed");
            return;
        }

        System.out.println("-------------- AxA prepare to check -----------------------");

        Map<String, String> params = new HashMap<>();
        params.put("matrixA", matAxAbySql);
        params.put("matrixB", matAxAbyMR);
        // The first five columns of the check result are counts. Any positive count throws
        // AssertionError explicitly, so the check works even without -ea, unlike the assert on the
        // null record.
        Record record = OdpsUtil.getFileSqlResult(odps, "check_matmul.sql", params);
        assert record != null;

        for (int i = 0; i < 5; ++i) {
            String val = record.get(i).toString();
            System.out.println(i + ": " + val);
            int cnt = Integer.parseInt(val);
            if (cnt > 0) {
                throw new AssertionError(String.format("%d count greater than 0: %d", i, cnt));
            }
        }

        System.out.println("------------ AxA test passed ---------------");

    }

    /**
     * Compares a MapReduce A×B run with the reference table that main already built. I, K and J
     * match the 400×400 and 400×300 matrices main generates.
     */
    public static void testMatMul(Odps odps, String matrixA, String matrixB, int strategy, boolean sym, boolean transA)
            throws OdpsException, IOException {

        String matAxBbySql = "test_matrix_axb_sql";
        String matAxBbyMR = "test_matrix_axb_mr" + strategy;
        if (sym) {
            matAxBbySql = matAxBbySql + "_sym";
            matAxBbyMR = matAxBbyMR + "_sym";
        }
        int I = 400;
        int K = 400;
        int J = 300;
        // The suffixes are added as "_sym" and then "_transA", which gives the reference names
        // main uses, such as test_matrix_axb_sql_transA.
        if (transA) {
            matAxBbySql = matAxBbySql + "_transA";
            matAxBbyMR = matAxBbyMR + "_transA";
        }

        OdpsUtil.dropTable(odps, matAxBbyMR);
        OdpsUtil.dropTable(odps, matAxBbyMR);

        Configuration conf = new Configuration();
        conf.setLong("RowDividedMatrixMultiply.I", I);
        conf.setLong("RowDividedMatrixMultiply.K", K);
        conf.setLong("RowDividedMatrixMultiply.J", J);
        conf.setInt("RowDividedMatrixMultiply.IB", 100);
        conf.setInt("RowDividedMatrixMultiply.KB", 100);
        conf.setInt("RowDividedMatrixMultiply.JB", 100);
        conf.setInt("RowDividedMatrixMultiply.strategy", strategy);
        if (sym)
            conf.setBoolean("symmetrical_result", true);
        if (transA)
            conf.setBoolean("MatrixMultiply.transposeA", true);

        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        OdpsUtil.createTable(odps, matAxBbyMR, schema, 3);

        // The two trailing zeros fill runJob's last two long arguments.
        if (null == RowDividedMatrixMultiply.runJob(odps, conf, matrixA, matrixB, matAxBbyMR, 0, 0)) {
            System.err.println("matrix A x B by MR failed, strategy=" + strategy);
            return;
        }

        System.out.println("-------------- strategy " + strategy + " prepare to check -----------------------");

        Map<String, String> params = new HashMap<>();
        params.put("matrixA", matAxBbySql);
        params.put("matrixB", matAxBbyMR);
        Record record = OdpsUtil.getFileSqlResult(odps, "check_matmul.sql", params);
        assert record != null;

        for (int i = 0; i < 5; ++i) {
            String val = record.get(i).toString();
            System.out.println(i + ": " + val);
            int cnt = Integer.parseInt(val);
            if (cnt > 0) {
                throw new AssertionError(String.format("%d count greater than 0: %d", i, cnt));
            }
        }

        System.out.println("------------------ strategy " + strategy + " test passed --------------------------");

    }

    /**
     * Builds the input matrices and the plain reference product. It runs the plain and AᵀA tests,
     * then builds each variant's reference just before the test that reads it.
     */
    public static void main(String[] args) throws IOException, OdpsException {

        CommandLine cmd = Argument.parseCommonCommand(args);
        Odps odps = Argument.createOdps(cmd);

        // Debug mode is on only when the option is present and its value parses as true.
        boolean debug = cmd.hasOption("debug") && Boolean.parseBoolean(cmd.getOptionValue("debug"));

        String matrixA = "test_matrix_a";
        String matrixB = "test_matrix_b";
        String matAxBbySql = "test_matrix_axb_sql";
        String matAxBbySqlSym = "test_matrix_axb_sql_sym";
        String matAxBbySqlTransA = "test_matrix_axb_sql_transA";

        if (debug) {
            // Debug mode drops the inputs and the plain reference; the variant reference tables
            // are not dropped here.
            OdpsUtil.dropTable(odps, matrixA);
            OdpsUtil.dropTable(odps, matrixB);
            OdpsUtil.dropTable(odps, matAxBbySql);
        }

        // A is 400×400 and B is 400×300, each with 6000 random entries.
        if (!genRandomMatrix(odps, matrixA, 400, 400, 6000, false)) {
            System.err.println("gen matrix A failed");
            return;
        }
        if (!genRandomMatrix(odps, matrixB, 400, 300, 6000, false)) {
            System.err.println("gen matrix B failed");
            return;
        }

        Configuration conf = new Configuration();
        if (!MatrixMultiplyBySql.runJob(odps, conf, matrixA, matrixB, matAxBbySql)) {
            System.err.println("matrix A x B by SQL failed");
            return;
        }

        testMatMul(odps, matrixA, matrixB, 4, false, false);
        // Uses B, a 400×300 matrix, so this checks the 300×300 product BᵀB.
        testMatMulAxA(odps, matrixB, 4, false);

        System.out.println("------------------- test symmetrical_result ------------------------------");

        // The same conf is mutated between reference runs, so symmetrical_result is reset to false
        // before the transposeA reference is built.
        conf.setBoolean("symmetrical_result", true);
        if (!MatrixMultiplyBySql.runJob(odps, conf, matrixA, matrixB, matAxBbySqlSym)) {
            System.err.println("symmetrical matrix A x B by SQL failed");
            return;
        }

        testMatMul(odps, matrixA, matrixB, 4, true, false);

        System.out.println("------------------- test transposeA ------------------------------");

        conf.setBoolean("symmetrical_result", false);
        conf.setBoolean("MatrixMultiply.transposeA", true);
        if (!MatrixMultiplyBySql.runJob(odps, conf, matrixA, matrixB, matAxBbySqlTransA)) {
            System.err.println("symmetrical matrix A x B by SQL failed");
            return;
        }

        testMatMul(odps, matrixA, matrixB, 4, false, true);

        System.out.println("------------------- all test passed ------------------------------");
    }
}
