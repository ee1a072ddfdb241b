/*
 * Builds a table of evidence for unordered pairs of items (or of queries) from the bipartite
 * graph, using one ODPS pipeline made of a mapper and two reducers. The mapper keys each edge by
 * query, or by item for query evidence. The first reducer emits each pair of neighbours that share
 * that key once, with a count of 1. The second reducer sums the counts per pair and maps the total
 * n to amplifier × (1 − e^(−0.3n)), using the amplifier itself once n reaches 20. runJob creates
 * the output table, passes direction, pair order and amplifier through the job configuration,
 * sizes splits and reducer counts, then waits for the job while a shutdown hook stands ready to
 * kill it.
 */
package com.aliyun.pai.simrank.core;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.pipeline.Pipeline;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.matmul.MatrixMultiply;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class EvidenceMatrixBuilder {

    private final static Logger logger = Logger.getLogger(EvidenceMatrixBuilder.class.getName());

    /**
     * Reads the first two bigint columns of the bipartite graph as qid and iid and swaps them for
     * query evidence, so the same reducers pair items sharing a query or queries sharing an item.
     */
    public static class AggregateMapper extends MapperBase {

        private Record key;
        private Record value;
        private boolean itemEvidence = true;

        @Override
        public void setup(Mapper.TaskContext context) throws IOException {
            key = context.createMapOutputKeyRecord();
            value = context.createMapOutputValueRecord();
            JobConf conf = context.getJobConf();
            // runJob sets this flag; it defaults to item evidence when unset.
            itemEvidence = conf.getBoolean("compute.item.evidence", itemEvidence);
            System.err.println("Compute item evidence=" + itemEvidence);
        }

        @Override
        public void map(long no, Record record, Mapper.TaskContext context) throws IOException {
            // columns: "qid:bigint,iid:bigint,..."
            if (itemEvidence) {
                key.set(0, record.getBigint(0));
                value.set(0, record.getBigint(1));
            } else {
                key.set(0, record.getBigint(1));
                value.set(0, record.getBigint(0));
            }
            // 按分区分发给 ItemPairReducer
            // key: qid, value: iid (query evidence 时两者互换)
            context.write(key, value);
        }
    }

    public static class ItemPairReducer extends ReducerBase {
        private Record key;
        private Record value;
        private Set<Long> items;

        @Override
        public void setup(Reducer.TaskContext context) throws IOException {
            JobConf conf = context.getJobConf();
            // The order of the set decides which id lands in which key column. Ascending puts the
            // larger id in column 0 (lower triangle), and descending puts the smaller one there
            // (upper triangle). runJob chooses descending only when MatrixMultiply reports
            // strategy 2.
            boolean lowerTriangular = conf.getBoolean("output.lower.triangular.matrix", true);
            if (lowerTriangular) {
                items = new TreeSet<>();  // --> 左下三角
                System.out.println("output.lower.triangular.matrix=true");
            } else {
                items = new TreeSet<>((o1, o2) -> Long.compare(o2, o1)); // 降序 --> 右上三角
                System.out.println("output.lower.triangular.matrix=false");
            }

            key = context.createOutputKeyRecord();
            value = context.createOutputValueRecord();
            // The value is fixed once: every emitted pair stands for one shared neighbour, and
            // EvidenceReducer sums these ones.
            value.setBigint(0, 1L);
        }

        @Override
        public void reduce(Record query, Iterator<Record> values, Reducer.TaskContext context) throws IOException {
            // The set is reused across reduce calls, so it must be cleared, or neighbours of
            // earlier keys would leak into this key's pairs; the set also collapses duplicate
            // edges under the same key.
            items.clear();
            while (values.hasNext()) {
                Record record = values.next();
                // columns: "iid:bigint"
                items.add(record.getBigint(0));
            }

            // 通过排序使每对 (iid1, iid2) 只输出一次, 避免重复计算
            // 输出 key 为 "(iid1, iid2)"; value 为中间结果, 即对同一 query, (iid1, iid2) 出现的次数
            // 备注: 可以在 Mapper 阶段过滤掉 #item 较大的 query，降低求解复杂度
            int length = items.size();
            // A key with fewer than two distinct neighbours forms no pair.
            if (length < 2) {
                return;
            }
            // Emits n(n−1)/2 pairs: for ascending neighbours [3, 7, 9] the keys are (7,3), (9,3)
            // and (9,7), with column 0 always holding the later element.
            Long[] is = items.toArray(new Long[0]);
            for (int i = 0; i < length - 1; i++) {
                // Column 1 is set once per outer element and column 0 once per inner element, and
                // the same key record is overwritten and written each time.
                key.setBigint(1, is[i]);
                for (int j = i + 1; j < length; j++) {
                    key.setBigint(0, is[j]);
                    context.write(key, value);
                }
            }
        }
    }


    /**
     * Caches the evidence value per total count in memory for this reducer task, since many pairs
     * share the same small count.
     */
    public static class EvidenceReducer extends ReducerBase {
        private final Map<Integer, Double> evidence = new HashMap<>(32);
        private Record result;
        private double amplifier = 1.0;

        @Override
        public void setup(Reducer.TaskContext context) throws IOException {
            result = context.createOutputRecord();
            Configuration conf = context.getJobConf();
            amplifier = conf.getFloat("evidence.amplifier", 1.0f);
        }

        private double getEvidence(int size, double factor) {
            // With the default amplifier 1.25 (decay 0.8), size 1 gives 1.25 × (1 − e^−0.3) ≈
            // 0.324 and size 5 gives 1.25 × (1 − e^−1.5) ≈ 0.971.
            return factor * (1.0 - Math.exp(-0.3 * size));
        }

        @Override
        public void reduce(Record pair, Iterator<Record> values, Reducer.TaskContext context) throws IOException {
            //pair：item1--->item2 列:"iid1:bigint,iid2:bigint"
            //value:出现次数 列:"num_neighbor:bigint"

            int size = 0;
            while (values.hasNext()) {
                // Each value counts one shared neighbour, so the sum is the number of distinct
                // keys the pair co-occurs under.
                size += values.next().getBigint(0).intValue();
            }

            result.setBigint(0, pair.getBigint(0));
            result.setBigint(1, pair.getBigint(1));

            // At 20 the curve is already within about 0.25% of the amplifier (e^−6 ≈ 0.0025), so
            // larger counts write the amplifier directly and the cache only holds counts below 20.
            if (size >= 20) {
                // Evidence saturates at the amplifier
                result.setDouble(2, amplifier);
                context.write(result);
                return;
            }

            if (evidence.containsKey(size)) {
                result.setDouble(2, evidence.get(size));
            } else {
                double e = getEvidence(size, amplifier);
                evidence.put(size, e);
                result.setDouble(2, e);
            }
            context.write(result);
        }
    }

    // 两次 MR, 输出: "(iid1, iid2, evidence)"
    public static boolean runJob(Odps odps, CommandLine cmd, String tblNamePrefix, long inputRecords, boolean itemEvidence) throws OdpsException {
        // Reads prefix_bi_graph and writes prefix_evidence, or prefix_query_evidence for query
        // evidence, with two id columns plus evidence. Returns true when the job succeeds, or when
        // a resumed run finds the output already present.
        String biGraphTable = tblNamePrefix + "_bi_graph";
        // temp table of evidence
        String evidenceTable = tblNamePrefix + "_evidence";
        if (!itemEvidence) {
            evidenceTable = tblNamePrefix + "_query_evidence";
        }

        logger.info("************* EvidenceMatrixBuilder (" + evidenceTable + ") *************");
        String jobName = cmd.getOptionValue("job_name", "");
        // Resuming means job_name was given and became the prefix; otherwise an existing output is
        // dropped and rebuilt.
        boolean resume = jobName.equals(tblNamePrefix);

        if (OdpsUtil.isTableExist(odps, evidenceTable)) {
            logger.info(String.format("output table %s already exist.", evidenceTable));
            // "--job_name" 指定时复用已有过程表, 用于恢复任务; 否则删除重建
            if (resume) {
                return true;
            }
            logger.warning(String.format("drop table %s.", evidenceTable));
            OdpsUtil.dropTable(odps, evidenceTable);
        }

        TableInfo bipartiteGraph = new TableInfo.TableInfoBuilder()
                .projectName(odps.getDefaultProject())
                .tableName(biGraphTable)
                .build();

        TableInfo outputTable = new TableInfo.TableInfoBuilder()
                .projectName(odps.getDefaultProject())
                .tableName(evidenceTable)
                .build();

        TableSchema outputSchema = new TableSchema();
        if (itemEvidence) {
            outputSchema.addColumn(new Column("iid1", TypeInfoFactory.BIGINT));
            outputSchema.addColumn(new Column("iid2", TypeInfoFactory.BIGINT));
        } else {
            outputSchema.addColumn(new Column("qid1", TypeInfoFactory.BIGINT));
            outputSchema.addColumn(new Column("qid2", TypeInfoFactory.BIGINT));
        }
        outputSchema.addColumn(new Column("evidence", TypeInfoFactory.DOUBLE));
        if (!OdpsUtil.createTable(odps, evidenceTable, outputSchema, 3L)) {
            logger.severe(String.format("create output table %s failed", evidenceTable));
            return false;
        }

        Job job = new Job();
        job.setBoolean("compute.item.evidence", itemEvidence);

        // get strategy
        int strategy = MatrixMultiply.getStrategy();
        // Strategy 2 switches ItemPairReducer to descending order; any other strategy keeps its
        // lower-triangular default.
        if (strategy == 2) {
            job.setBoolean("output.lower.triangular.matrix", false);
        }
        //aggregateMapper实例数 = InputSize/splitSize
        String v = cmd.getOptionValue("evidence_split_size", "16");
        int splitSize = Integer.parseInt(v);
        // Estimates the input size as ten times the record count divided by 1024 twice, then
        // doubles the split size until fewer than 100000 splits would result. For example, 200
        // billion records give 1907348, and 1907348 / 16 = 119209 forces a doubling to 32.
        long maxM = inputRecords * 10 / 1024 / 1024;
        while (maxM / splitSize >= 10_0000) splitSize *= 2;
        logger.info("Split Size=" + splitSize);

        job.setSplitSize(splitSize);

        String maxReducer = cmd.getOptionValue("max_reducer_cnt", "2000");
        int maxR = Integer.parseInt(maxReducer);

        float amplifier;
        if (cmd.hasOption("evidence_amplifier")) {
            v = cmd.getOptionValue("evidence_amplifier");
            amplifier = Float.parseFloat(v);
        } else {
            // Without an explicit evidence_amplifier the amplifier is the reciprocal of the decay
            // factor, 1 / 0.8 = 1.25 by default.
            v = cmd.getOptionValue("decay_factor", "0.8");
            float decayFactor = Float.parseFloat(v);
            amplifier = 1.0f / decayFactor;
        }
        job.setFloat("evidence.amplifier", amplifier);


        //ItemPairReducer:同一qid下iid1和iid2记1次
        //EvidenceReducer:统计相同iid1,iid2
        Pipeline.Builder pipeline = Pipeline.builder()
                .addMapper(AggregateMapper.class)
                .setOutputKeySchema(SchemaUtils.fromString("qid:bigint"))
                .setOutputValueSchema(SchemaUtils.fromString("iid:bigint"))
                .addReducer(ItemPairReducer.class) // qid 分区
                .setOutputValueSchema(SchemaUtils.fromString("num_neighbor:bigint")); //相同item<iid1,iid2>次数:num_neighbor
        // This key schema belongs to ItemPairReducer's output; only the column names change with
        // direction.
        if (itemEvidence) {
            pipeline.setOutputKeySchema(SchemaUtils.fromString("iid1:bigint,iid2:bigint"));
        } else {
            pipeline.setOutputKeySchema(SchemaUtils.fromString("qid1:bigint,qid2:bigint"));
        }

        // A given count is clamped to max_reducer_cnt (default 2000); without it the first reducer
        // uses at most 1000 tasks.
        if (cmd.hasOption("num_evidence_reducer1")) {
            String numReducer = cmd.getOptionValue("num_evidence_reducer1");
            int numR1 = Integer.parseInt(numReducer);
            if (numR1 > maxR) {
                numR1 = maxR;
            }
            if (numR1 > 0) {
                pipeline.setNumTasks(numR1);
            } else {
                logger.severe("num_evidence_reducer1 should be greater than 0");
            }
        } else {
            int numR1 = Math.min(maxR, 1000);
            pipeline.setNumTasks(numR1);  // local reducer#1
            logger.info("num_evidence_reducer1 not set, use " + numR1);
        }

        //ItemPairReducer 对同一 qid 下的每对 item 只输出一次
        //EvidenceReducer:汇总每对 item 的出现次数并计算 evidence
        pipeline.addReducer(EvidenceReducer.class);

        // Same clamping for the summing reducer, which defaults to at most 200 tasks.
        if (cmd.hasOption("num_evidence_reducer2")) {
            String numReducer = cmd.getOptionValue("num_evidence_reducer2");
            int numR2 = Integer.parseInt(numReducer);
            if (numR2 > maxR) {
                numR2 = maxR;
            }
            if (numR2 > 0) {
                pipeline.setNumTasks(numR2);
            } else {
                logger.severe("num_evidence_reducer2 should be greater than 0");
            }
        } else {
            int numR2 = Math.min(maxR, 200);
            pipeline.setNumTasks(numR2);  // local reducer#2
            logger.info("num_evidence_reducer2 not set, use " + numR2);
        }

        job.setPipeline(pipeline.createPipeline());

        job.addInput(bipartiteGraph);

        job.addOutput(outputTable);

        job.submit();

        // If the JVM exits while the job runs, for example through the TERM handler in the driver,
        // the hook kills the ODPS instance. It is removed after completion so that a later exit
        // does not try to kill a finished job.
        final Thread stopHook = new Thread(() -> {
            String instanceId = job.getInstanceID();
            System.out.println("kill " + instanceId + ";");
            job.killJob();
        });
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(stopHook);
        boolean success = job.waitForCompletion();
        runtime.removeShutdownHook(stopHook);
        return success;
    }
}
