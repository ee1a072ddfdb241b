package com.aliyun.pai;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import standin.MaxComputeStandIn;

/**
 * Main's map-only FG job (FgMapper over FgModel) run by the SDK's local runner on tables of the
 * stand-in's warehouse, as the console's local mode runs it.
 */
public class MainTest {

    private static final String FEATURES = "{'feature_type':'id_feature','feature_name':'cate','expression':'item:cate',"
            + "'vocab_list':['a','b'],'default_value':'b'},"
            + "{'feature_type':'raw_feature','feature_name':'price','expression':'item:price','boundaries':['1','2']},"
            + "{'sequence_name':'click','features':[{'feature_type':'raw_feature','feature_name':'ts','expression':'ts'}]}";
    private static final String INPUT = "uid:STRING,cate:STRING,price:DOUBLE,click__ts:STRING";

    @Test
    public void jobWritesReservesAndFeaturesJoinedInConfigOrder() throws Exception {
        resource("fg_job.json", "{'reserves':['uid'],'features':[" + FEATURES + "]}");
        table("fg_job_in", INPUT, null, "u1,a,2.5,3;7", "u2,\\N,0.5,5");
        table("fg_job_in_p", INPUT, "ds=1", "u3,b,1.5,4");
        table("fg_job_out", "uid:STRING,features:STRING", "ds=1");

        Main.main(new String[] {"-i", "fg_job_in", "-i", "fg_job_in_p/ds=1", "-o", "fg_job_out/ds=1", "-f", "fg_job.json"});

        // A null cate gives the feature's default_value.
        assertEquals(Arrays.asList("u1,a\u00022.5\u00023;7", "u2,b\u00020.5\u00025", "u3,b\u00021.5\u00024"),
                rows("fg_job_out/ds=1"));
    }

    @Test
    public void columnsPerFeatureBucketizedAndNoReservesWithoutThem() throws Exception {
        resource("fg_cols.json", "{'features':[" + FEATURES + "]}");
        table("fg_cols_in", INPUT, null, "u1,a,2.5,3;7");
        table("fg_cols_out", "uid:STRING,cate:STRING,price:BIGINT,click__ts:STRING", null);

        Main.main(new String[] {"-i", "fg_cols_in", "-o", "fg_cols_out", "-f", "fg_cols.json", "-s", "false", "-b", "true"});

        // uid is left null; cate and price are bucket ids, the sequence has no boundaries.
        assertEquals(Collections.singletonList("\\N,0,2,3;7"), rows("fg_cols_out"));
    }

    private static Path project() {
        return MaxComputeStandIn.get().warehouse().resolve(MaxComputeStandIn.PROJECT);
    }

    private static void resource(String name, String json) throws IOException {
        Files.createDirectories(project().resolve("__resources__"));
        Files.write(project().resolve("__resources__").resolve(name), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** A table in the local runner's layout, with the rows as the data file of the partition. */
    private static void table(String name, String columns, String partition, String... rows) throws IOException {
        Path dir = project().resolve("__tables__").resolve(name);
        Files.createDirectories(dir);
        Files.write(dir.resolve("__schema__"), Arrays.asList("project=" + MaxComputeStandIn.PROJECT, "table=" + name,
                "columns=" + columns, partition == null ? "" : "partitions=ds:STRING"));
        Path data = partition == null ? dir : dir.resolve(partition);
        Files.createDirectories(data);
        Files.write(data.resolve("data"), Arrays.asList(rows));
    }

    private static List<String> rows(String table) throws IOException {
        List<String> rows = new ArrayList<>();
        try (Stream<Path> files = Files.list(project().resolve("__tables__").resolve(table))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(f) && !f.endsWith("__schema__")) {
                    rows.addAll(Files.readAllLines(f, StandardCharsets.UTF_8));
                }
            }
        }
        Collections.sort(rows);
        return rows;
    }
}
