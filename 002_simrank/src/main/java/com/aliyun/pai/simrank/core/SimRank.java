/*
 * Runs an iterative SimRank computation over a bipartite query–item graph held in ODPS tables of
 * (row_idx, col_idx, score) triples. The constructor reads command-line options into one shared
 * job Configuration, derives every table name from the prefix, recreates the similarity tables and
 * can seed the item scores. runJob then alternates computeA2A and computeQ2Q, and each of them
 * chains one or two distributed matrix multiplications that read the other side's latest scores
 * and a weight matrix. Small weight matrices go to RowDividedMatrixMultiply; large ones go to
 * MatrixMultiply, which also needs the dimensions and block sizes that init computes.
 */
package com.aliyun.pai.simrank.core;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.matmul.MatrixMultiply;
import com.aliyun.pai.simrank.matmul.RowDividedMatrixMultiply;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class SimRank {

    private static final Logger logger = Logger.getLogger(SimRank.class.getName());

    private boolean debug;

    /**
     * Number of passes; runJob advances curr_iter until it reaches this value.
     */
    private int iter_times = 3;
    /**
     * Pass to start from. A value above zero, read from cur_iter, resumes a run: the tables are
     * kept instead of recreated, and pass 0's self-products are not repeated.
     */
    private int curr_iter = 0;
    private final boolean inplace = true;
    private int numQueries = 0;
    private int numAds = 0;
    /**
     * Upper bounds for the query and item block sizes handed to MatrixMultiply; init clamps them
     * to the actual counts.
     */
    private int queryBlockSize = 50000;
    private int itemBlockSize = 50000;
    private final Configuration jobConf = new Configuration();
    /**
     * Block sizes used only on the large-matrix path and set only by init: IB and JB are query
     * blocks and KB is an item block. Each compute step maps them onto MatrixMultiply's IB/KB/JB
     * keys by which dimension holds queries and which holds items.
     */
    private int IB;
    private int KB;
    private int JB;
    /**
     * Either a table name or a "table|partition" spec, depending on anti_popular.
     */
    private String q2aWeightTable;
    private String a2qWeightTable;
    private final String table_S_A2A;
    private String table_M_A2A;
    private String table_S_Q2Q;
    private String table_M_Q2Q;
    private String tblNamePrefix;
    /**
     * Output record counts per table, passed to the next multiplication as the size of its left
     * operand.
     */
    private final Map<String, Long> tableRecords = new HashMap<>();
    private final long weightMatrixRecords;
    private final boolean isSmallMatrix;

    public SimRank(Odps odps, CommandLine cmd, String tblNamePrefix, long weightMatRecords) {
        this.weightMatrixRecords = weightMatRecords;
        // Estimates 16 bytes per record and counts anything under 2 GiB as small, which means
        // fewer than 134,217,728 records. For example, 100,000,000 records give about 1.49, so the
        // matrix is small.
        this.isSmallMatrix = weightMatRecords * 16.0 / (1024 * 1024 * 1024) < 2;
        this.tblNamePrefix = tblNamePrefix;
        // getParams runs after isSmallMatrix and tblNamePrefix are assigned because it reads both.
        getParams(cmd);
        logger.info(String.format("******************** SimRank (%d/%d) *********************", curr_iter, iter_times));
        logger.info("is_small_matrix = " + isSmallMatrix);

        String jobName = cmd.getOptionValue("job_name", "");
        // A run is a resume when job_name equals the table prefix.
        boolean resume = jobName.equals(tblNamePrefix);

        this.table_S_A2A = tblNamePrefix + "_S_A2A";
        // On a resume that starts at pass 0, an existing item table means the whole job is
        // skipped: the prefix is cleared, and runJob treats that as nothing to do. Otherwise
        // createSimilarityTable below drops and recreates the table, or keeps it when curr_iter is
        // above 0.
        if (OdpsUtil.isTableExist(odps, table_S_A2A)) {
            logger.info(String.format("output table %s already exist. Skip!", table_S_A2A));
            if (resume && curr_iter == 0) {
                this.tblNamePrefix = null;  // skip the following
                return;
            }
        }

        // Defaults to true and uses two separate weight tables. Otherwise both directions are
        // partitions of one weight matrix table: node_type=1 for query-to-item and node_type=0 for
        // item-to-query.
        boolean antiPopular = Boolean.parseBoolean(cmd.getOptionValue("anti_popular", "true"));
        if (antiPopular) {
            this.q2aWeightTable = tblNamePrefix + "_q2a_weight";
            this.a2qWeightTable = tblNamePrefix + "_a2q_weight";
        } else {
            String weightMatrixTable = tblNamePrefix + "_weight_matrix";
            this.q2aWeightTable = weightMatrixTable + "|node_type=1";
            this.a2qWeightTable = weightMatrixTable + "|node_type=0";
        }
        // Sparse matrix layout shared by the four score tables.
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
        createSimilarityTable(odps, table_S_A2A, schema);
        this.table_M_A2A = tblNamePrefix + "_M_A2A";
        createSimilarityTable(odps, table_M_A2A, schema);
        this.table_S_Q2Q = tblNamePrefix + "_S_Q2Q";
        createSimilarityTable(odps, table_S_Q2Q, schema);
        this.table_M_Q2Q = tblNamePrefix + "_M_Q2Q";
        createSimilarityTable(odps, table_M_Q2Q, schema);

        // Seeding runs after the tables are recreated, so the dropped-and-recreated S_A2A does not
        // lose the seed. A failure clears the prefix so runJob does no work.
        if (!initA2A(odps, cmd)) {
            logger.severe("init item similarity score failed");
            this.tblNamePrefix = null;
        }
    }

    private void createSimilarityTable(Odps odps, String tableName, TableSchema schema) {
        // Tables from earlier passes must survive a resume above pass 0, so nothing is dropped or
        // created.
        if (curr_iter > 0) {
            return;
        }
        if (OdpsUtil.isTableExist(odps, tableName)) {
            logger.warning(String.format("table %s already exists. It will be dropped.", tableName));
            OdpsUtil.dropTable(odps, tableName);
        }
        // The process exits with -1 because every later job writes to this table.
        if (!OdpsUtil.createTable(odps, tableName, schema, 3)) {
            logger.severe(String.format("create table %s failed.", tableName));
            System.exit(-1);
        }
    }

    private void getParams(CommandLine cmd) {
        // Debug is on only when the option is given and parses as true; it keeps the intermediate
        // M tables after the run.
        this.debug = cmd.hasOption("debug") && Boolean.parseBoolean(cmd.getOptionValue("debug"));
        jobConf.setBoolean("debug", debug);
        jobConf.setBoolean("simrank", true);
        jobConf.set("table.name.prefix", tblNamePrefix);

        String project = cmd.getOptionValue("project");
        if (StringUtils.isNotEmpty(project)) {
            jobConf.set("odps.project", project);
        }

        String val = cmd.getOptionValue("quantize", "true");
        boolean quantize = Boolean.parseBoolean(val);
        jobConf.setBoolean("quantize", quantize);

        // The default split size depends on the matrix size: 256 for small, 16 for large.
        val = cmd.getOptionValue("matmul_split_size", isSmallMatrix ? "256" : "16");
        int mapSplitSize = Integer.parseInt(val);
        jobConf.setInt("odps.stage.mapper.split.size", mapSplitSize);

        // Mapper memory is applied only on the small-matrix path.
        if (isSmallMatrix && cmd.hasOption("matmul_mapper_memory")) {
            val = cmd.getOptionValue("matmul_mapper_memory");
            int mem = Integer.parseInt(val);
            jobConf.setInt("odps.stage.mapper.jvm.mem", mem);
            jobConf.setInt("odps.stage.mapper.mem", mem);
        }

        if (cmd.hasOption("iter_times")) {
            String v = cmd.getOptionValue("iter_times");
            iter_times = Integer.parseInt(v);
        }
        if (cmd.hasOption("cur_iter")) {
            String v = cmd.getOptionValue("cur_iter");
            curr_iter = Integer.parseInt(v);
        }
        // The decay key is always set, to 0.8 unless given. The compute methods rely on this to
        // restore it after they briefly force 1.0.
        if (cmd.hasOption("decay_factor")) {
            String v = cmd.getOptionValue("decay_factor", "0.8");
            float decayFactor = Float.parseFloat(v);
            jobConf.setFloat("MatrixMultiply.decay_factor", decayFactor);
        } else {
            jobConf.setFloat("MatrixMultiply.decay_factor", 0.8F);
        }
        // Similarity threshold defaults to 1.0E-5 when not given.
        if (cmd.hasOption("sim_threshold")) {
            String v = cmd.getOptionValue("sim_threshold");
            float simThreshold = Float.parseFloat(v);
            jobConf.setFloat("MatrixMultiply.threshold", simThreshold);
        } else {
            jobConf.setFloat("MatrixMultiply.threshold", 1.0E-5F);
        }
        if (cmd.hasOption("session_block_size")) {
            String v = cmd.getOptionValue("session_block_size");
            this.queryBlockSize = Integer.parseInt(v);
        }
        if (cmd.hasOption("item_block_size")) {
            String v = cmd.getOptionValue("item_block_size");
            this.itemBlockSize = Integer.parseInt(v);
        }
        if (cmd.hasOption("num_matmul_reducer")) {
            String v = cmd.getOptionValue("num_matmul_reducer");
            int R1 = Integer.parseInt(v);
            jobConf.setInt("MatrixMultiply.R1", R1);
        }
        if (cmd.hasOption("num_matmul_reducer2")) {
            String v = cmd.getOptionValue("num_matmul_reducer2");
            int R2 = Integer.parseInt(v);
            jobConf.setInt("MatrixMultiply.R2", R2);
        }
        // Values of zero or below are ignored, so the reducer memory key stays unset.
        if (cmd.hasOption("matmul_reducer_memory")) {
            String v = cmd.getOptionValue("matmul_reducer_memory");
            int reduceMemory = Integer.parseInt(v);
            if (reduceMemory > 0) {
                jobConf.setInt("MatrixMultiply.R1.memory", reduceMemory);
            }
        }
        // Priority defaults to 1; matmul_strategy below defaults to 4 and max_reducer_cnt to 2000.
        if (cmd.hasOption("priority")) {
            String v = cmd.getOptionValue("priority");
            int priority = Integer.parseInt(v);
            jobConf.setInt("priority", priority);
        } else {
            jobConf.setInt("priority", 1);
        }
        val = cmd.getOptionValue("matmul_strategy", "4");
        int strategy = Integer.parseInt(val);
        jobConf.setInt("MatrixMultiply.strategy", strategy);
        val = cmd.getOptionValue("max_reducer_cnt", "2000");
        int maxR = Integer.parseInt(val);
        jobConf.setInt("max_reducer_cnt", maxR);
    }

    /**
     * Reads each count as the largest zero-based id plus one and exits the process if a query
     * fails, then clamps the block sizes. Example: max(qid) = 79,999 gives numQueries = 80,000 and
     * IB = JB = min(80,000, 50,000) = 50,000.
     */
    private void init(Odps odps) {
        String qidTable = tblNamePrefix + "_qid";
        String iidTable = tblNamePrefix + "_iid";
        String sql = "select max(qid) from " + qidTable + ";";
        Record record = OdpsUtil.getSqlResult(odps, sql);
        if (record == null) {
            logger.severe("get max qid failed.");
            System.exit(-1);
        }
        numQueries = Integer.parseInt(record.get(0).toString()) + 1;  // index starts from 0
        logger.info("query number:" + numQueries);

        // Skipped when setNumAds already supplied a positive count.
        if (numAds <= 0) {
            sql = "select max(iid) from " + iidTable + ";";
            record = OdpsUtil.getSqlResult(odps, sql);
            if (record == null) {
                logger.severe("get max iid failed.");
                System.exit(-1);
            }
            numAds = Integer.parseInt(record.get(0).toString()) + 1;  // index starts from 0
        }
        logger.info("item number:" + numAds);

        IB = JB = Math.min(numQueries, this.queryBlockSize);
        KB = Math.min(numAds, this.itemBlockSize);
    }

    /**
     * Updates the item–item scores in table_S_A2A and returns false as soon as a job yields no
     * instance id. Pass 0 computes Wᵀ·W from the query-to-item weights. Later passes compute
     * Wᵀ·S_Q2Q·W in two jobs through table_M_A2A. It rewrites conf's transpose, symmetry and decay
     * keys, so each branch sets every one it needs.
     */
    public boolean computeA2A(Odps odps, Configuration conf) throws OdpsException {
        System.out.print("*************************************************<computing A2A score. ");
        System.out.println("Iterate " + (curr_iter + 1) + " of " + iter_times + ">**********************************");
        // Saved so the decay can be restored after the first job of a later pass, which runs with
        // 1.0.
        float decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1.0F);
        long n = this.weightMatrixRecords;
        if (0 == curr_iter) {
            conf.setBoolean("MatrixMultiply.transposeA", true);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", true);
            conf.setBoolean("symmetrical_result", true);
            String insId;
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, q2aWeightTable, null, table_S_A2A, n, n);
            } else {
                // The result is items by items, summed over queries, so the item block goes to IB
                // and JB and the query block goes to KB.
                conf.setLong("MatrixMultiply.I", numAds);
                conf.setLong("MatrixMultiply.K", numQueries);
                conf.setLong("MatrixMultiply.J", numAds);
                conf.setInt("MatrixMultiply.IB", KB);
                conf.setInt("MatrixMultiply.KB", IB);
                conf.setInt("MatrixMultiply.JB", KB);
                insId = MatrixMultiply.runJob(conf, q2aWeightTable, null, table_S_A2A, n, n);
            }
            if (insId == null) {
                return false;
            }
            // This count becomes the left-operand size when computeQ2Q next reads table_S_A2A.
            long records = OdpsUtil.getOutputTableRecords(odps, insId, table_S_A2A);
            tableRecords.put(table_S_A2A, records);
        } else {
            conf.setBoolean("MatrixMultiply.transposeA", false);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
            conf.setBoolean("symmetrical_result", false);
            // The intermediate product is left undecayed, so the decay is applied once per pass,
            // in the second job.
            conf.setFloat("MatrixMultiply.decay_factor", 1.0F);
            // When S_Q2Q's size is unknown, as on a resumed pass, this assumes 1/32 of the dense
            // size: 10,000 queries give 100,000,000 / 32 = 3,125,000. The long cast stops the
            // square from overflowing int above 46,340 queries.
            long numA = tableRecords.getOrDefault(table_S_Q2Q, ((long) numQueries * numQueries) / 32);
            String insId;
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, table_S_Q2Q, q2aWeightTable, table_M_A2A, numA, n);
            } else {
                // M_A2A = S_Q2Q (queries × queries) times W (queries × items).
                conf.setLong("MatrixMultiply.I", numQueries);
                conf.setLong("MatrixMultiply.K", numQueries);
                conf.setLong("MatrixMultiply.J", numAds);
                conf.setInt("MatrixMultiply.IB", IB);
                conf.setInt("MatrixMultiply.KB", JB);
                conf.setInt("MatrixMultiply.JB", KB);
                insId = MatrixMultiply.runJob(conf, table_S_Q2Q, q2aWeightTable, table_M_A2A, numA, n);
            }
            if (insId == null) {
                return false;
            }
            long records = OdpsUtil.getOutputTableRecords(odps, insId, table_M_A2A);
            // Second job: M_A2A transposed times W gives items × items. It is marked symmetric and
            // runs with the saved decay restored.
            conf.setBoolean("MatrixMultiply.transposeA", true);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
            conf.setBoolean("symmetrical_result", true);
            conf.setFloat("MatrixMultiply.decay_factor", decayFactor);
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, table_M_A2A, q2aWeightTable, table_S_A2A, records, n);
            } else {
                conf.setInt("MatrixMultiply.I", numAds);
                conf.setInt("MatrixMultiply.K", numQueries);
                conf.setInt("MatrixMultiply.J", numAds);
                conf.setInt("MatrixMultiply.IB", KB);
                conf.setInt("MatrixMultiply.KB", IB);
                conf.setInt("MatrixMultiply.JB", KB);
                insId = MatrixMultiply.runJob(conf, table_M_A2A, q2aWeightTable, table_S_A2A, records, n);
            }
            if (insId == null) {
                return false;
            }
            records = OdpsUtil.getOutputTableRecords(odps, insId, table_S_A2A);
            tableRecords.put(table_S_A2A, records);
        }
        return true;
    }

    /**
     * Mirror of computeA2A for the query–query scores in table_S_Q2Q, using the item-to-query
     * weights. Query and item dimensions and block sizes swap roles throughout.
     */
    public boolean computeQ2Q(Odps odps, Configuration conf) throws OdpsException {
        System.out.print("*************************************************<computing Q2Q score. ");
        System.out.println("Iterate " + (curr_iter + 1) + " of " + iter_times + ">**********************************");
        float decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1.0F);
        long n = this.weightMatrixRecords;
        // The self-product branch runs only on pass 0 when S_A2A has no recorded count, meaning
        // initA2A did not seed it. With a seed, pass 0 instead derives Q2Q from the seeded item
        // scores.
        if (0 == curr_iter && !tableRecords.containsKey(table_S_A2A)) {
            conf.setBoolean("MatrixMultiply.transposeA", true);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", true);
            conf.setBoolean("symmetrical_result", true);
            String insId;
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, a2qWeightTable, null, table_S_Q2Q, n, n);
            } else {
                conf.setLong("MatrixMultiply.I", numQueries);
                conf.setLong("MatrixMultiply.K", numAds);
                conf.setLong("MatrixMultiply.J", numQueries);
                conf.setInt("MatrixMultiply.IB", IB);
                conf.setInt("MatrixMultiply.KB", KB);
                conf.setInt("MatrixMultiply.JB", JB);
                insId = MatrixMultiply.runJob(conf, a2qWeightTable, null, table_S_Q2Q, n, n);
            }
            if (insId == null) {
                return false;
            }
            long records = OdpsUtil.getOutputTableRecords(odps, insId, table_S_Q2Q);
            tableRecords.put(table_S_Q2Q, records);
        } else {
            conf.setBoolean("MatrixMultiply.transposeA", false);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
            conf.setBoolean("symmetrical_result", false);
            conf.setFloat("MatrixMultiply.decay_factor", 1.0F);
            // Same 1/32 dense estimate, here numAds squared, used when S_A2A's size is unknown.
            long numA = tableRecords.getOrDefault(table_S_A2A, ((long) numAds * numAds) / 32);
            String insId;
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, table_S_A2A, a2qWeightTable, table_M_Q2Q, numA, n);
            } else {
                conf.setLong("MatrixMultiply.I", numAds);
                conf.setLong("MatrixMultiply.K", numAds);
                conf.setLong("MatrixMultiply.J", numQueries);
                conf.setInt("MatrixMultiply.IB", KB);
                conf.setInt("MatrixMultiply.KB", KB);
                conf.setInt("MatrixMultiply.JB", JB);
                insId = MatrixMultiply.runJob(conf, table_S_A2A, a2qWeightTable, table_M_Q2Q, numA, n);
            }
            if (insId == null) {
                return false;
            }
            long records = OdpsUtil.getOutputTableRecords(odps, insId, table_M_Q2Q);
            // Second job: M_Q2Q transposed times the item-to-query weights gives the symmetric
            // query matrix, with the decay restored.
            conf.setBoolean("MatrixMultiply.transposeA", true);
            conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
            conf.setBoolean("symmetrical_result", true);
            conf.setFloat("MatrixMultiply.decay_factor", decayFactor);
            if (isSmallMatrix) {
                insId = RowDividedMatrixMultiply.runJob(odps, conf, table_M_Q2Q, a2qWeightTable, table_S_Q2Q, records, n);
            } else {
                conf.setLong("MatrixMultiply.I", numQueries);
                conf.setLong("MatrixMultiply.K", numAds);
                conf.setLong("MatrixMultiply.J", numQueries);
                conf.setInt("MatrixMultiply.IB", IB);
                conf.setInt("MatrixMultiply.KB", KB);
                conf.setInt("MatrixMultiply.JB", JB);
                insId = MatrixMultiply.runJob(conf, table_M_Q2Q, a2qWeightTable, table_S_Q2Q, records, n);
            }
            if (insId == null) {
                return false;
            }
            records = OdpsUtil.getOutputTableRecords(odps, insId, table_S_Q2Q);
            tableRecords.put(table_S_Q2Q, records);
        }
        return true;
    }

    /**
     * Optionally seeds table_S_A2A from partition init_partition of output_table by running
     * init_item_sim_score.sql with the table names as parameters. It returns true when there is
     * nothing to seed. Otherwise it records the row count and returns false on an IOException or a
     * negative count.
     */
    private boolean initA2A (Odps odps, CommandLine cmd) {
        if (! cmd.hasOption("init_partition")) {
            return true;
        }
        String outputTable = cmd.getOptionValue("output_table");
        String pt = cmd.getOptionValue("init_partition");
        if (! OdpsUtil.isPartitionExist(odps, outputTable, pt)) {
            logger.warning("Init partition " + outputTable + "/" + pt + " doesn't exist. Skip InitItemSimScore");
            return true;
        }

        logger.info("************* InitItemSimScore (" + table_S_A2A + ") *************");

        Map<String, String> params = new HashMap<>();
        params.put("output_table", table_S_A2A);
        params.put("partition", pt);
        params.put("input_table", outputTable);
        params.put("item_id_table", tblNamePrefix + "_iid");

        long records;
        try {
            records = OdpsUtil.runSqlFromFile(odps, "init_item_sim_score.sql", params);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        tableRecords.put(table_S_A2A, records);

        return records >= 0;
    }

    /**
     * Runs the passes with jobConf and stops at the first failed compute step, returning false.
     * The intermediate M tables are dropped after the loop in either case unless debug is on.
     */
    public boolean runJob(Odps odps) throws OdpsException {

        // The constructor clears the prefix to skip the job, and the run then reports success
        // without work.
        if (null == tblNamePrefix) {
            return true;
        }

        // Dimensions and block sizes are needed only by MatrixMultiply; the small path works from
        // record counts alone.
        if (!isSmallMatrix) {
            init(odps);
        }

        boolean success = true;
        // Each pass updates A2A from the previous Q2Q, then Q2Q from the new A2A. The last pass
        // skips Q2Q because nothing reads it. With iter_times = 3, pass 0 runs Q2Q, pass 1 runs
        // A2A and Q2Q, and pass 2 runs A2A only. With iter_times = 1 the only pass runs A2A.
        while (curr_iter < iter_times) {
            // Stores the current pass in the shared configuration before any job of that pass is
            // launched.
            this.jobConf.setInt("simrank.cur_iter", this.curr_iter);

            if (curr_iter > 0 || iter_times == 1) {
                if (!computeA2A(odps, this.jobConf)) {
                    success = false;
                    break;
                }
            }

            if (curr_iter < iter_times - 1) {
                if (!computeQ2Q(odps, this.jobConf)) {
                    success = false;
                    break;
                }
            }

            ++curr_iter;
        }

        // Only the M tables are dropped; the S tables hold the results.
        if (!debug) {
            OdpsUtil.dropTable(odps, table_M_A2A);
            OdpsUtil.dropTable(odps, table_M_Q2Q);
        }

        return success;
    }

    /**
     * Supplies the item count ahead of time so init skips the max(iid) query. It takes effect only
     * if called before runJob and only on the large-matrix path.
     */
    public void setNumAds(int numAds) {
        this.numAds = numAds;
    }
}
