package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.SqlRows;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import standin.MaxComputeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The MapReduce products SimRank runs, on the MaxCompute stand-in: TestMatMul's own check of the
 * row-divided job against SQL, and the block job's strategies against the row-divided job in the
 * two shapes SimRank uses: a score start C = c * W^T W (lower triangle, diagonal 1) and a step
 * M = S * W whose S is stored as one triangle of a symmetric matrix.
 */
public class MatMulTest {

    /** W: 5 sessions x 4 items. */
    private static final double[][] W = {
            {0.5, 0.2, 0, 0}, {0.3, 0, 0.4, 0}, {0, 0.6, 0.1, 0}, {0, 0, 0.5, 0.5}, {0.1, 0, 0, 0.7}};
    /** S: symmetric 5 x 5 with unit diagonal, given by its lower triangle. */
    private static final double[][] S_LOWER = {
            {1, 0, 0, 0, 0}, {0.2, 1, 0, 0, 0}, {0, 0.3, 1, 0, 0}, {0.1, 0, 0.05, 1, 0}, {0, 0.4, 0, 0.25, 1}};

    private static Odps odps;

    @BeforeClass
    public static void writeMatrices() throws Exception {
        odps = MaxComputeStandIn.get().odps();
        assertTrue(TestMatMul.writeMatrix(odps, "sr_mm_w", W));
        assertTrue(TestMatMul.writeMatrix(odps, "sr_mm_s", S_LOWER));
    }

    @Test
    public void testMatMulMainFindsNoDifference() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(MaxComputeStandIn.get().args()));
        args.addAll(Arrays.asList("-debug", "true"));
        // A difference throws AssertionError; a failed step returns early and leaves no last table.
        TestMatMul.main(args.toArray(new String[0]));
        assertTrue(OdpsUtil.isTableExist(odps, "test_matrix_axb_mr4_transA"));
        // The transposeA section multiplies A^T by B, another product than A x B.
        assertFalse(SqlRows.scores(odps, "SELECT row_idx, col_idx, score FROM test_matrix_axb_sql;")
                .equals(SqlRows.scores(odps, "SELECT row_idx, col_idx, score FROM test_matrix_axb_sql_transA;")));
    }

    @Test
    public void blockStrategiesMatchRowDivided() throws Exception {
        double decay = 0.8f;
        Map<String, Double> start = new HashMap<>();
        Map<String, Double> step = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                double c = 0;
                double m = 0;
                for (int k = 0; k < 5; k++) {
                    c += i < 4 ? W[k][i] * W[k][j] : 0;
                    m += Math.max(S_LOWER[i][k], S_LOWER[k][i]) * W[k][j];
                }
                if (i < 4 && j <= i && c != 0) {
                    start.put(i + "," + j, i == j ? 1.0 : decay * c);
                }
                if (m != 0) {
                    step.put(i + "," + j, m);
                }
            }
        }
        assertProduct(start, multiply(0, "sr_mm_w", null, true), 1e-12);
        assertProduct(step, multiply(0, "sr_mm_s", "sr_mm_w", false), 1e-12);
        for (int strategy = 2; strategy <= 4; strategy++) {
            // Strategy 2 keeps the upper triangle of a symmetrical result.
            Map<String, Double> expected = start;
            if (strategy == 2) {
                expected = new HashMap<>();
                for (Map.Entry<String, Double> e : start.entrySet()) {
                    String[] ij = e.getKey().split(",");
                    expected.put(ij[1] + "," + ij[0], e.getValue());
                }
            }
            // The block job keeps its partial sums quantized, hence the looser bound.
            assertProduct(expected, multiply(strategy, "sr_mm_w", null, true), 1e-8);
            assertProduct(step, multiply(strategy, "sr_mm_s", "sr_mm_w", false), 1e-8);
            // S read transposed is its upper triangle, mirrored into the same symmetric S.
            assertProduct(step, multiply(strategy, "sr_mm_s", "sr_mm_w", false, true), 1e-8);
        }
    }

    @Test
    public void threadedSmallProductMatchesRowDivided() throws Exception {
        // 40 x 30 with a third of the cells set, so the threaded mapper's consumers overlap.
        double[][] a = new double[40][30];
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 30; j++) {
                a[i][j] = (i + 2 * j) % 3 == 0 ? ((i * 7 + j) % 8 + 1) / 8.0 : 0;
            }
        }
        assertTrue(TestMatMul.writeMatrix(odps, "sr_mm_a", a));
        assertProduct(multiply(0, "sr_mm_a", null, true), multiply(-1, "sr_mm_a", null, true), 1e-12);
    }

    @Test
    public void rowDividedSkipsNullEntriesOfAAndSqlJoinsPartitionKeys() throws Exception {
        assertTrue(OdpsUtil.runSql(odps, "CREATE TABLE sr_mm_null (row_idx BIGINT, col_idx BIGINT, score DOUBLE);"));
        assertTrue(OdpsUtil.runSql(odps, "INSERT INTO TABLE sr_mm_null VALUES (0,0,0.5),(0,1,NULL),(1,1,2.0);"));
        Map<String, Double> expected = new HashMap<>();
        expected.put("0,0", 0.25);
        expected.put("0,1", 0.1);
        expected.put("1,0", 0.6);
        expected.put("1,2", 0.8);
        assertProduct(expected, multiply(0, "sr_mm_null", "sr_mm_w", false), 1e-12);

        assertEquals("t WHERE ds=1 AND hr=2", MatrixMultiplyBySql.convertToTableInfo("t|ds=1/hr=2"));
    }

    private static void assertProduct(Map<String, Double> expected, Map<String, Double> actual, double eps) {
        assertEquals(expected.keySet(), actual.keySet());
        for (Map.Entry<String, Double> e : expected.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), actual.get(e.getKey()), eps);
        }
    }

    /**
     * Runs one SimRank product: the start W^T W (b null) or a step A * B, with strategy 0 meaning
     * RowDividedMatrixMultiply, 2 to 4 the block MatrixMultiply and -1 SmallMatrixMultiply with
     * its threaded mapper. Returns the product's cells.
     */
    private static Map<String, Double> multiply(int strategy, String a, String b, boolean start) throws Exception {
        return multiply(strategy, a, b, start, start);
    }

    private static Map<String, Double> multiply(int strategy, String a, String b, boolean start, boolean transposeA)
            throws Exception {
        String c = "sr_mm_c" + (strategy < 0 ? "small" : strategy) + "_" + a + (start ? "_start" : transposeA ? "_step_t" : "_step");
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        assertTrue(OdpsUtil.createTable(odps, c, schema, 3L));

        Configuration conf = new Configuration();
        conf.setBoolean("simrank", true);
        conf.setFloat("MatrixMultiply.threshold", 1.0E-5F);
        conf.setBoolean("MatrixMultiply.transposeA", transposeA);
        conf.setBoolean("MatrixMultiply.transpose_multiply_self", start);
        conf.setBoolean("symmetrical_result", start);
        conf.setFloat("MatrixMultiply.decay_factor", start ? 0.8F : 1.0F);
        if (strategy == 0) {
            assertNotNull(RowDividedMatrixMultiply.runJob(odps, conf, a, b, c, 20, 20));
        } else if (strategy < 0) {
            // An input hint above 1e8 rows selects the mapper with eight consumer threads.
            assertNotNull(SmallMatrixMultiply.runJob(odps, conf, a, b, c, 200000000L, 20));
        } else {
            conf.setInt("MatrixMultiply.strategy", strategy);
            conf.setLong("MatrixMultiply.I", start ? 4 : 5);
            conf.setLong("MatrixMultiply.K", 5);
            conf.setLong("MatrixMultiply.J", 4);
            conf.setInt("MatrixMultiply.IB", 2);
            conf.setInt("MatrixMultiply.KB", 2);
            conf.setInt("MatrixMultiply.JB", 2);
            assertNotNull(MatrixMultiply.runJob(conf, a, b, c, 20, 20));
        }
        return SqlRows.scores(odps, "SELECT row_idx, col_idx, score FROM " + c + ";");
    }
}
