/*
 * Multiplies matrix A by matrix B as a MapReduce job in which each reducer loads all of B from a
 * table resource. runJob registers B as a resource whose name comes from a prefix kept in the
 * configuration. When B is absent it registers A instead, and A is then read transposed. runJob
 * then sizes splits and reducers, submits the job and drops the resource afterwards. The mapper
 * keys each A entry by its output row, so one reduce call sees a whole row of A, multiplies it
 * against B's rows held in memory and writes that row of the product. The reducers find the
 * resource through the prefix runJob stores before it builds the job configuration.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.utils.CommonUtils;
import com.aliyun.odps.utils.StringUtils;
import com.aliyun.pai.simrank.utility.IntDoublePair;
import com.aliyun.pai.simrank.utility.OdpsUtil;
import com.aliyun.pai.simrank.utility.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matrix Multiplication
 *
 */
public class RowDividedMatrixMultiply {

    /**
     * Writes each A entry (row, col, value) keyed by the product row it feeds, with the inner
     * index and the value as the map output value.
     */
    public static class Mapper extends MapperBase {

        private Record outputKey;
        private Record outputValue;
        private boolean transposeA;
        private boolean mirrorA;

        @Override
        public void setup(TaskContext context) throws IOException {
            outputKey = context.createMapOutputKeyRecord();
            outputValue = context.createMapOutputValueRecord();

            Configuration conf = context.getJobConf();
            transposeA = conf.getBoolean("MatrixMultiply.transposeA", false);
            // SimRank score tables hold one triangle of a symmetric matrix, so a product that reads
            // one as A without a symmetrical result also needs its mirrored entries.
            mirrorA = conf.getBoolean("simrank", false) && !conf.getBoolean("symmetrical_result", false);
            System.out.println("transposeA=" + transposeA);
        }

        @Override
        public void map(long key, Record record, TaskContext context) throws IOException {
            Long row = record.getBigint(0);
            Long col = record.getBigint(1);
            Double value = record.getDouble(2);

            // With transposeA, A^T is read. For example, entry (2, 5, 0.3) goes to key 5 with
            // inner index 2.
            outputKey.setBigint(0, transposeA ? col : row);
            outputValue.setBigint(0, transposeA ? row : col);
            outputValue.setDouble(1, value);
            context.write(outputKey, outputValue);
            // The diagonal is written once and not mirrored. The key and value records are reused,
            // so both are reset before the second write.
            if (mirrorA && !row.equals(col)) {
                outputKey.setBigint(0, transposeA ? row : col);
                outputValue.setBigint(0, transposeA ? col : row);
                context.write(outputKey, outputValue);
            }
        }
    }

    /**
     * Builds one row of C per reduce call. For each incoming (k, a_ik) it walks row k of B and
     * adds a_ik*b_kj*decay into a sparse accumulator keyed by j.
     */
    public static class Reducer extends ReducerBase {

        private enum ReduceCounter {
            SimScoreFilter,
            NullMatrixBValue,
        }

        private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        private Record result = null;
        private double threshold;
        private boolean setDiag;
        private boolean isSymResult;
        private double decayFactor;
        /**
         * Maps a row index to that row's (column, value) list of B. It is filled once in setup and
         * shared by every reduce call on this task.
         */
        private Map<Integer, List<IntDoublePair>> matrixB;
        /**
         * Accumulator for the current row, cleared at the start of each reduce call.
         */
        private Map<Integer, Double> matrixC;
        private int processed = 0;

        @Override
        public void setup(TaskContext context) throws IOException {
            result = context.createOutputRecord();

            Configuration conf = context.getJobConf();

            threshold = conf.getFloat("MatrixMultiply.threshold", 0);
            setDiag = conf.getBoolean("simrank", false);
            isSymResult = conf.getBoolean("symmetrical_result", false);
            decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1);
            System.out.println("threshold=" + threshold);
            System.out.println("setDiag=" + setDiag);
            System.out.println("decay_factor=" + decayFactor);
            System.out.println("symmetrical_result=" + isSymResult);

            // K only sets the starting capacity of the map.
            int K = conf.getInt("MatrixMultiply.K", 0);
            matrixB = new HashMap<>(K);
            String tblNamePrefix = conf.get("table.name.prefix");
            // This name must match the resource runJob registered, so both build it from
            // table.name.prefix.
            String matrixBRes = tblNamePrefix + "_matrix_b";
            String time = "[" + sdf.format(new Date()) + "] ";
            System.out.println(time + "begin to load resource table: " + matrixBRes);
            int cnt = 0;
            Iterator<Record> iter = context.readResourceTable(matrixBRes);
            while (iter.hasNext()) {
                Record record = iter.next();
                int row = (int)(long) record.getBigint(0);
                int col = (int)(long) record.getBigint(1);
                Double value = record.getDouble(2);
                if (value == null) {
                    context.getCounter(ReduceCounter.NullMatrixBValue).increment(1);
                } else {
                    List<IntDoublePair> rowData = matrixB.computeIfAbsent(row, (key) -> new ArrayList<>());
                    rowData.add(new IntDoublePair(col, value));
                    cnt++;
                }
            }
            time = "[" + sdf.format(new Date()) + "] ";
            System.out.println(time + "loaded from resource table: " + cnt + ", rows: " + matrixB.size());
            matrixC = new HashMap<>(matrixB.size());
        }

        @Override
        public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
            Long row = key.getBigint(0);
            int i = row.intValue();
            matrixC.clear();
            while (values.hasNext()) {
                Record record = values.next();
                int k = (int)(long) record.getBigint(0);
                Double va = record.getDouble(1);

                List<IntDoublePair> rowOfMatB = matrixB.get(k);
                // An A entry with a null value is skipped, as a null B value is at setup.
                if (null == rowOfMatB || null == va) {
                    continue;
                }
                for (IntDoublePair pair : rowOfMatB) {
                    int j = pair.key;
                    // A symmetrical result keeps only j <= i, which is the lower triangle
                    // including the diagonal.
                    if (isSymResult && i < j) {
                        continue;
                    }
                    // Simrank forces the diagonal of a symmetrical result to exactly 1.0. Only put is
                    // used for i == j, so no products are added to it.
                    if (setDiag && isSymResult && i == j) {
                        matrixC.put(j, 1.0);
                    } else {
                        // Example: a_ik = 0.5, b_kj = 0.4 and decay 0.8 give 0.16, which is summed
                        // with the terms for the same j from other k.
                        double value = va * pair.value;
                        if (decayFactor != 1.0) {
                            value *= decayFactor;
                        }
                        matrixC.merge(j, value, Double::sum);
                    }
                }
            }

            result.setBigint(0, row);
            for(Map.Entry<Integer, Double> entry : matrixC.entrySet()) {
                Double value = entry.getValue();
                // Entries strictly below the threshold are dropped and counted. With the default
                // of 0, only negative sums are dropped.
                if (value < threshold) {
                    context.getCounter(ReduceCounter.SimScoreFilter).increment(1);
                } else {
                    result.setBigint(1, (long) entry.getKey());
                    result.setDouble(2, value);
                    context.write(result);
                }
            }

            processed++;
            if (processed % 1000 == 0) {
                String time = "[" + sdf.format(new Date()) + "] ";
                System.out.println(time + processed + " rows has been processed");
            }
        }
    }

    /**
     * Formats a TableInfo as project.table/partition:label for logs. The project is left out when
     * null, the partition when empty and the label when it is __default__.
     */
    public static String getTableInfo(TableInfo info) {
        if (null == info) {
            return "null";
        }
        String table = info.getTableName();
        if (info.getProjectName() != null) {
            table = info.getProjectName() + "." + table;
        }
        PartitionSpec pt = info.getPartitionSpec();
        if (!pt.isEmpty()) {
            table = table + "/" + pt;
        }
        String label = info.getLabel();
        if (!label.equals("__default__")) {
            table = table + ":" + label;
        }
        return table;
    }

    /**
     * Parses "table" or "table|partspec" into a TableInfo in the given project. A null input gives
     * null, which runJob reads as B being absent, and more than one '|' ends the process.
     */
    public static TableInfo convertToTableInfo(String table, String project) {
        if (null == table) {
            return null;
        }
        String[] ss = table.split("\\|");
        if (ss.length == 1) {
            return TableInfo.builder().projectName(project).tableName(ss[0]).build();
        } else if (ss.length == 2) {
            LinkedHashMap<String, String> map = CommonUtils.convertPartSpecToMap(ss[1]);
            return TableInfo.builder().projectName(project).tableName(ss[0]).partSpec(map).build();
        } else {
            System.err.println("Style of input: " + table + " is not right");
            System.exit(1);
        }
        return null;
    }

    /**
     * Returns the instance ID on success, or null if the resource could not be added or the job
     * failed.
     */
    public static String runJob(Odps odps, Configuration conf,
                                String matrixA, String matrixB, String matrixC,
                                long numA, long numB) throws OdpsException {

        System.out.println("************* MatrixMultiply (" + matrixC + ") " + numA + " x " + numB + " *************");

        String project = conf.get("odps.project");
        TableInfo inputA = convertToTableInfo(matrixA, project);
        TableInfo output = convertToTableInfo(matrixC, project);
        System.out.println("input matrixA: " + getTableInfo(inputA));
        String tblNamePrefix = conf.get("table.name.prefix");
        // The prefix is a short UUID plus the current milliseconds with the first five digits
        // dropped. It is stored in conf, so the reducers, which read the same key, find the
        // resource, and later calls with this conf reuse it.
        if (null == tblNamePrefix) {
            String timestamp = String.valueOf(System.currentTimeMillis()).substring(5);
            tblNamePrefix = Utils.generateShortUuid() + timestamp;
            conf.set("table.name.prefix", tblNamePrefix);
        }
        String resourceName = tblNamePrefix + "_matrix_b";
        TableInfo inputB = convertToTableInfo(matrixB, project);
        // With no B, A serves as B and the mapper reads A transposed, so the job computes A^T
        // times A. The flag is set before JobConf copies conf.
        if (null == inputB) {
            inputB = inputA;
            conf.setBoolean("MatrixMultiply.transposeA", true);
        }
        System.out.println("add resource " + resourceName + ": " + getTableInfo(inputB));
        PartitionSpec pt = inputB.getPartitionSpec();
        if (!OdpsUtil.updateTableResource(odps, inputB.getTableName(), pt.isEmpty() ? null : pt, resourceName)) {
            System.err.println("add table resource failed:" + resourceName);
            return null;
        }

        // The split size starts at 256 by default and doubles while numA*10/1024/1024 divided by
        // it is 100000 or more. For example, numA = 2e10 gives maxM 190734, and 190734/256 = 745,
        // so 256 stays.
        int splitSize = conf.getInt("odps.stage.mapper.split.size", 256);  // M
        long maxM = numA * 10L / 1024 / 1024;
        while (maxM / splitSize >= 100000) {
            splitSize *= 2;
        }
        System.out.println("SplitSize = " + splitSize);

        int R1 = conf.getInt("MatrixMultiply.R1", -1);
        int maxR = conf.getInt("max_reducer_cnt", 99999);
        // R1 is capped by max_reducer_cnt. A value of 0 or less leaves the reducer count unset.
        if (R1 > maxR) {
            R1 = maxR;
        }
        JobConf job = new JobConf(conf);
        InputUtils.addTable(inputA, job);
        OutputUtils.addTable(output, job);
        String[] resources = job.getResources();
        String res = StringUtils.join(resources, ',');
        // The B resource is added after any resources already configured.
        job.setResources(res + ',' + resourceName);
        job.setSplitSize(splitSize);
        job.setMapperClass(Mapper.class);
        // no need for combiner
        job.setReducerClass(Reducer.class);
        job.setMapOutputKeySchema(SchemaUtils.fromString("row:bigint"));
        job.setMapOutputValueSchema(SchemaUtils.fromString("col:bigint,value:double"));
        if (R1 > 0 ) {
            job.setNumReduceTasks(R1);
        }

        // priority
        int priority = conf.getInt("priority", -1);
        if (priority >= 0) {
            job.setInstancePriority(priority);
        }

        // odps.stage.mem
        int reducerMemory = conf.getInt("MatrixMultiply.R1.memory", 3 * 1024);
        job.setMemoryForReducerJVM(reducerMemory);

        RunningJob runningJob = JobClient.submitJob(job);
        // If the process exits while waiting, the hook kills the instance and drops the resource.
        // The hook is removed once the job ends, so normal completion kills nothing, and the
        // resource is dropped on the next lines instead.
        Thread stopHook = new Thread(() -> {
            String instanceId = runningJob.getInstanceID();
            System.out.println("kill " + instanceId + ";");
            runningJob.killJob();
            OdpsUtil.dropResource(odps, resourceName);
        });
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(stopHook);
        runningJob.waitForCompletion();
        runtime.removeShutdownHook(stopHook);
        OdpsUtil.dropResource(odps, resourceName);

        return runningJob.isSuccessful() ? runningJob.getInstanceID() : null;
    }
}
