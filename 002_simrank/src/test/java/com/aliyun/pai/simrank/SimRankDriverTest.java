package com.aliyun.pai.simrank;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import standin.MaxComputeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SimRankDriver end to end on the MaxCompute stand-in. Six sessions visit six items in two groups,
 * {i1, i2, i3} (category a) and {i4, i5, i6} (category b), with one weak visit of u6 to i1 across.
 * The expected scores are weighted SimRank++ (transition weight spread * weight / weight sum,
 * spread = exp(-variance of the node's weights), decay 0.8, three iterations, evidence
 * 1.25 * (1 - exp(-0.3 * common neighbours)) or 0.25 without one), computed apart from this code.
 */
public class SimRankDriverTest {

    private static final String INPUT = "sr_behaviour";
    private static final String OUTPUT = "sr_similar_items";
    private static final double EPS = 1e-12;

    private static Odps odps;

    @BeforeClass
    public static void prepare() throws Exception {
        odps = MaxComputeStandIn.get().odps();
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("user_id", TypeInfoFactory.STRING));
        schema.addColumn(new Column("item_id", TypeInfoFactory.STRING));
        schema.addColumn(new Column("weight", TypeInfoFactory.DOUBLE));
        schema.addColumn(new Column("cate", TypeInfoFactory.STRING));
        schema.addPartitionColumn(new Column("ds", TypeInfoFactory.STRING));
        assertTrue(OdpsUtil.createTable(odps, INPUT, schema, 7L));
        assertTrue(OdpsUtil.runSql(odps, "INSERT INTO TABLE " + INPUT + " PARTITION (ds='1') VALUES "
                + "('u1','i1',1.0,'a'),('u1','i2',1.0,'a'),('u2','i1',1.0,'a'),('u2','i2',0.25,'a'),"
                + "('u2','i3',0.5,'a'),('u3','i2',1.0,'a'),('u3','i3',1.0,'a'),('u4','i4',1.0,'b'),"
                + "('u4','i5',1.0,'b'),('u5','i4',0.5,'b'),('u5','i5',1.0,'b'),('u5','i6',1.0,'b'),"
                + "('u6','i5',1.0,'b'),('u6','i6',0.5,'b'),('u6','i1',0.2,'a'),"
                // cleaning sums a pair's rows, and drops a NULL item and a pair below the weight threshold
                + "('u2','i2',0.25,'a'),('u1',NULL,1.0,'a'),('u2','i4',0.0,'b');"));
        // The partition -input_table_partition leaves out.
        assertTrue(OdpsUtil.runSql(odps, "INSERT INTO TABLE " + INPUT + " PARTITION (ds='0') VALUES ('u1','i6',1.0,'b');"));
        // This base run is job 1; the incremental test starts from its partition.
        SimRankDriver.main(args("-job_name", "sr_base", "-output_table_partition", "ds='base'"));
    }

    private static String[] args(String... job) {
        List<String> args = new ArrayList<>(Arrays.asList(MaxComputeStandIn.get().args()));
        args.addAll(Arrays.asList("-input_table", INPUT, "-input_table_partition", "ds='1'", "-output_table", OUTPUT));
        args.addAll(Arrays.asList(job));
        return args.toArray(new String[0]);
    }

    private static Map<String, Double> items(String column, String partition) throws Exception {
        return SqlRows.scores(odps, "SELECT item1, item2, " + column + " FROM " + OUTPUT + " WHERE ds='" + partition + "';");
    }

    @Test
    public void similarItemsMappedBackToInputValues() throws Exception {
        Map<String, Double> score = items("score", "base");
        Map<String, Double> cumulative = items("cumulative_score", "base");
        // 15 pairs of the 6 items, both ways round; the filtered rows added no item
        assertEquals(30, score.size());
        assertEquals(0.07169574649966651, score.get("i4,i5"), EPS);
        assertEquals(0.047771512212860044, score.get("i1,i2"), EPS);
        assertEquals(0.07029547134073906, score.get("i3,i2"), EPS);
        // no common session: default evidence; reached through u6's weak visit only
        assertEquals(3.0486487384679398e-05, score.get("i3,i4"), EPS);
        assertEquals(score.get("i4,i3"), score.get("i3,i4"), 0);
        assertEquals(score, cumulative);
        // without -debug the intermediate tables are dropped
        for (String t : new String[]{"_qid", "_iid", "_bi_graph", "_popularity", "_weight_matrix", "_q2a_weight",
                "_a2q_weight", "_S_A2A", "_S_Q2Q", "_evidence", "_sim_score"}) {
            assertFalse(t, OdpsUtil.isTableExist(odps, "sr_base" + t));
        }
    }

    @Test
    public void queriesWithCategoryWithoutAntiPopular() throws Exception {
        SimRankDriver.main(args("-output_table_partition", "ds='cate'", "-anti_popular", "false",
                "-category_column", "cate", "-session_output_table", "sr_similar_queries",
                "-session_output_table_partition", "ds='cate'"));
        Map<String, Double> items = items("score", "cate");
        assertEquals(30, items.size());
        assertEquals(0.264607868432904, items.get("i5,i4"), EPS);
        assertEquals(0.23007650337710348, items.get("i1,i2"), EPS);
        Map<String, Double> queries = SqlRows.scores(odps,
                "SELECT query1, query2, score FROM sr_similar_queries WHERE ds='cate';");
        assertEquals(30, queries.size());
        assertEquals(0.2554418061596205, queries.get("u5,u6"), EPS);
        assertEquals(0.19551969904349425, queries.get("u2,u1"), EPS);
        assertEquals(4.214026529477103e-05, queries.get("u3,u4"), EPS);
    }

    @Test
    public void oneIterationScoresItemsOfACommonSession() throws Exception {
        SimRankDriver.main(args("-output_table_partition", "ds='one'", "-iter_times", "1"));
        Map<String, Double> score = items("score", "one");
        // 8 pairs share a session, both ways round: 3 in each group, i1 with i5 and i6 through u6
        assertEquals(16, score.size());
        assertTrue(score.containsKey("i6,i1"));
        assertFalse(score.containsKey("i3,i4"));
    }

    @Test
    public void incrementalRunAddsDiscountedScores() throws Exception {
        SimRankDriver.main(args("-output_table_partition", "ds='next'", "-init_partition", "ds='base'"));
        Map<String, Double> before = items("cumulative_score", "base");
        Map<String, Double> score = items("score", "next");
        Map<String, Double> cumulative = items("cumulative_score", "next");
        // the base scores seed the item scores, so today's scores move a little
        assertEquals(0.07175711877885235, score.get("i4,i5"), EPS);
        assertEquals(score.keySet(), cumulative.keySet());
        for (String pair : score.keySet()) {
            assertEquals(pair, score.get(pair) + 0.95 * before.get(pair), cumulative.get(pair), EPS);
        }
    }

    @Test
    public void resumedJobReusesKeptTables() throws Exception {
        SimRankDriver.main(args("-job_name", "sr_resume", "-debug", "true", "-output_table_partition", "ds='r1'"));
        for (String t : new String[]{"_bi_graph", "_weight_matrix", "_S_A2A", "_evidence", "_sim_score"}) {
            assertTrue(t, OdpsUtil.isTableExist(odps, "sr_resume" + t));
        }
        // A rerun under the same name takes the kept tables as they are: scaled scores come out.
        assertTrue(OdpsUtil.runSql(odps, "INSERT OVERWRITE TABLE sr_resume_sim_score SELECT iid1, iid2, score * 10 FROM sr_resume_sim_score;"));
        // It builds what is missing, as after a stop between the q2a and the a2q weights.
        assertTrue(OdpsUtil.dropTable(odps, "sr_resume_a2q_weight"));
        assertTrue(OdpsUtil.dropTable(odps, "sr_resume_S_A2A"));
        SimRankDriver.main(args("-job_name", "sr_resume", "-output_table_partition", "ds='r2'"));
        Map<String, Double> first = items("score", "r1");
        Map<String, Double> second = items("score", "r2");
        assertEquals(first.keySet(), second.keySet());
        for (String pair : first.keySet()) {
            assertEquals(pair, 10 * first.get(pair), second.get(pair), EPS);
        }
        assertFalse(OdpsUtil.isTableExist(odps, "sr_resume_sim_score"));
    }

    @Test
    public void argumentErrorsStopTheDriver() throws Exception {
        String[] bad = run("-output_table_partition", "ds='x'", "-decay_factor", "2");
        assertEquals("255", bad[0]);
        assertTrue(bad[1], bad[1].contains("decay_factor should be between 0 and 1."));
        String[] missing = run();
        assertEquals("1", missing[0]);
        assertTrue(missing[1], missing[1].contains("Missing required option: output_table_partition"));
        assertTrue(missing[1], missing[1].contains("usage: usage"));
    }

    /** The driver in a JVM of its own, since argument errors end the process: exit code and output. */
    private static String[] run(String... job) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"), SimRankDriver.class.getName()));
        cmd.addAll(Arrays.asList(args(job)));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        return new String[]{String.valueOf(p.waitFor()), out.toString(StandardCharsets.UTF_8)};
    }
}
