package com.aliyun.pai.simrank.utility;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.matmul.RowDividedMatrixMultiply;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import standin.MaxComputeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class OdpsUtilTest {

    private static Odps odps;

    @BeforeClass
    public static void startStandIn() {
        odps = MaxComputeStandIn.get().odps();
    }

    /**
     * Tables, SQL, resources and functions through OdpsUtil against the MaxCompute stand-in, and a
     * MapReduce product C = A * B whose A is a table written by SQL and whose B is read from the
     * table resource that runJob registers: A = [[1,2],[0,3]], B = [[4,0],[5,6]].
     */
    @Test
    public void tablesSqlResourcesAndMatrixJob() throws Exception {
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        schema.addPartitionColumn(new Column("ds", TypeInfoFactory.STRING));
        assertTrue(OdpsUtil.createTable(odps, "util_b", schema, 3L));
        assertTrue(OdpsUtil.isTableExist(odps, "util_b"));
        // The partition column is declared as ds and is still found when asked for as DS.
        assertTrue(OdpsUtil.hasColumn(odps, "util_b", "DS"));
        assertFalse(OdpsUtil.isPartitionExist(odps, "util_b", "ds='1'"));
        assertTrue(OdpsUtil.runSql(odps, "INSERT OVERWRITE TABLE util_b PARTITION (ds='1') "
                + "SELECT * FROM VALUES (0,0,4.0),(1,0,5.0),(1,1,6.0) t(row_idx, col_idx, score);"));
        assertTrue(OdpsUtil.isPartitionExist(odps, "util_b", "ds='1'"));

        Map<String, String> params = new HashMap<>();
        params.put("output_table", "util_a");
        params.put("values", "(0,0,1.0),(0,1,2.0),(1,1,3.0)");
        params.put("col_norm", "");
        // The call returns 3, the count of tuples in values; col_norm is passed as empty.
        assertEquals(3L, OdpsUtil.runSqlFromFile(odps, "write_matrix.sql", params));

        schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        assertTrue(OdpsUtil.createTable(odps, "util_c", schema, 3L));
        // B is passed as table|partition, here partition ds=1 of util_b.
        assertNotNull(RowDividedMatrixMultiply.runJob(odps, new Configuration(), "util_a", "util_b|ds=1", "util_c", 2, 2));
        Record c = OdpsUtil.getSqlResult(odps, "SELECT COUNT(*), SUM(score), SUM(row_idx * 10 + col_idx) FROM util_c;");
        // C = [[14,12],[15,18]], which gives four cells, a score sum of 14 + 12 + 15 + 18 = 59 and
        // an index sum of 0 + 1 + 10 + 11 = 22.
        assertEquals("4 59.0 22", c.get(0) + " " + c.get(1) + " " + c.get(2));

        assertTrue(OdpsUtil.updateTableResource(odps, "util_b", new PartitionSpec("ds='1'"), "util_res"));
        // The second call uses another table with no partition and targets util_res, which already
        // exists; it must also succeed.
        assertTrue(OdpsUtil.updateTableResource(odps, "util_a", null, "util_res"));
        assertTrue(OdpsUtil.isResourceExist(odps, "util_res"));
        OdpsUtil.dropResource(odps, "util_res");
        assertFalse(OdpsUtil.isResourceExist(odps, "util_res"));

        // a SimRank run in this JVM may have registered it already
        OdpsUtil.dropResource(odps, "simrank_spread_prob.py");
        // The function created next lists this resource, so the resource has to be registered
        // first.
        assertTrue(OdpsUtil.addPyResource(odps, "simrank_spread_prob.py"));
        assertFalse(OdpsUtil.isFunctionExist(odps, "util_spread"));
        OdpsUtil.createFunction(odps, "util_spread", "simrank_spread_prob.SpreadProb",
                Collections.singletonList("simrank_spread_prob.py"));
        assertTrue(OdpsUtil.isFunctionExist(odps, "util_spread"));

        // Only util_c is dropped; util_a and util_b are left in place.
        assertTrue(OdpsUtil.dropTable(odps, "util_c"));
        assertFalse(OdpsUtil.isTableExist(odps, "util_c"));
    }
}
