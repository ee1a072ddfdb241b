/*
 * Runs the SimRank pipeline as a fixed sequence of ODPS jobs that pass data to each other through
 * intermediate tables named from one shared prefix. Each stage reads tables written by earlier
 * stages, so the order in main matters: categorify the bipartite graph, optionally compute item
 * popularity and revise weights, build and optionally revise the weight matrix, run SimRank, then
 * build item evidence, join it with scores and extract similar items. The evidence, join and
 * extraction stages repeat for queries only when session_output_table is given. A failing stage
 * drops the intermediate tables and exits with status 1, and a finished run drops them at the end
 * unless debug is true.
 */
package com.aliyun.pai.simrank;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.pai.simrank.core.EvidenceMatrixBuilder;
import com.aliyun.pai.simrank.core.JoinScoreAndEvidence;
import com.aliyun.pai.simrank.core.SimRank;
import com.aliyun.pai.simrank.core.WeightMatrixBuilder;
import com.aliyun.pai.simrank.postprocess.SimilarItems;
import com.aliyun.pai.simrank.postprocess.SimilarQueries;
import com.aliyun.pai.simrank.preprocess.Categorifying;
import com.aliyun.pai.simrank.preprocess.ItemPopularity;
import com.aliyun.pai.simrank.preprocess.ReviseWeight;
import com.aliyun.pai.simrank.utility.Argument;
import com.aliyun.pai.simrank.utility.OdpsUtil;
import com.aliyun.pai.simrank.utility.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

import sun.misc.Signal;

public class SimRankDriver {

    private final static Logger logger;

    static {
        // Loads the logging configuration from the classpath before the logger below is created,
        // so its levels and handlers apply to it; an IOException only prints the trace and leaves
        // the default configuration in place.
        InputStream in = SimRankDriver.class.getClassLoader().getResourceAsStream("logging.properties");
        try {
            LogManager.getLogManager().readConfiguration(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        logger = Logger.getLogger(SimRankDriver.class.getName());
    }

    public static void main(String[] args) throws OdpsException, IOException {
        // 注册 TERM 信号处理, 收到 kill 时退出
        Signal sg= new Signal("TERM");
        // Exiting through System.exit runs the registered shutdown hooks, including the one
        // EvidenceMatrixBuilder adds to kill its running ODPS instance.
        Signal.handle(sg,(signal -> {
            System.out.println("signal handle: " + signal.getName());
            System.exit(-1);
        }));

        CommandLine cmd = Argument.parseCommandLine(args);
        Odps odps = Argument.createOdps(cmd);
        // Drops the first five digits of the millisecond clock and keeps the fast-changing tail,
        // so together with the short id each run gets a different prefix.
        String timestamp = String.valueOf(System.currentTimeMillis()).substring(5);
        String tblNamePrefix = "simrank_" + Utils.generateShortUuid() + timestamp;
        // A given job_name replaces the generated prefix; stages compare job_name with the prefix
        // and, when they are equal, reuse an existing output table instead of rebuilding it, which
        // lets a stopped run resume.
        tblNamePrefix = cmd.getOptionValue("job_name", tblNamePrefix);

        // The returned bipartite graph record count is negative on failure; the count is passed on
        // to EvidenceMatrixBuilder to size its input splits.
        long biGraphRecords = Categorifying.runJob(odps, cmd, tblNamePrefix);
        if (biGraphRecords < 0) {
            logger.severe("Run Categorifying Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        // anti_popular defaults to true; when it is false numItems stays 0, and setNumAds is then
        // not called on SimRank.
        boolean antiPopular = Boolean.parseBoolean(cmd.getOptionValue("anti_popular", "true"));
        long numItems = 0L;
        if (antiPopular) {
            numItems = ItemPopularity.runJob(odps, cmd, tblNamePrefix);
            if (numItems < 0) {
                logger.severe("Run ItemPopularity Job Failed");
                dropTables(odps, cmd, tblNamePrefix);
                System.exit(1);
            }
        }

        // Short-circuiting runs the category revision only when category_column is given.
        if (cmd.hasOption("category_column") && !ReviseWeight.runJob(odps, cmd, tblNamePrefix)) {
            logger.severe("Run ReviseWeight Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        long records = WeightMatrixBuilder.runJob(odps, cmd, tblNamePrefix);
        // Unlike the earlier stages, an empty weight matrix (zero records) counts as a failure,
        // not only a negative count.
        if (records <= 0) {
            logger.severe("Run WeightMatrixBuilder Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        // The weight matrix is revised only in anti-popular mode, the same mode that produced
        // numItems.
        if (antiPopular && WeightMatrixBuilder.revise(odps, cmd, tblNamePrefix) < 0) {
            logger.severe("Run ReviseWeightMatrix Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        SimRank simRank = new SimRank(odps, cmd, tblNamePrefix, records);
        // The item count is narrowed to int for SimRank.
        if (numItems > 0) simRank.setNumAds((int) numItems);
        if (!simRank.runJob(odps)) {
            logger.severe("Run SimRank Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        // true selects item evidence, built from the same bipartite graph and sized by the record
        // count from Categorifying.
        if (!EvidenceMatrixBuilder.runJob(odps, cmd, tblNamePrefix, biGraphRecords, true)) {
            logger.severe("Run Item EvidenceMatrix Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        if (!JoinScoreAndEvidence.runJob(odps, cmd, tblNamePrefix, true)) {
            logger.severe("Run Item JoinScoreAndEvidence Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        if (!SimilarItems.runJob(odps, cmd, tblNamePrefix)) {
            logger.severe("Run SimilarItems Job Failed");
            dropTables(odps, cmd, tblNamePrefix);
            System.exit(1);
        }

        // session_output_table 为空则不计算 Query SimRank
        if (cmd.hasOption("session_output_table")) {
            // false selects query evidence, which is written to the _query_evidence table and
            // joined into _query_sim_score.
            if (!EvidenceMatrixBuilder.runJob(odps, cmd, tblNamePrefix, biGraphRecords, false)) {
                logger.severe("Run Query EvidenceMatrix Job Failed");
                dropTables(odps, cmd, tblNamePrefix);
                System.exit(1);
            }

            if (!JoinScoreAndEvidence.runJob(odps, cmd, tblNamePrefix, false)) {
                logger.severe("Run Query JoinScoreAndEvidence Job Failed");
                dropTables(odps, cmd, tblNamePrefix);
                System.exit(1);
            }

            if (!SimilarQueries.runJob(odps, cmd, tblNamePrefix)) {
                logger.severe("Run SimilarQueries Job Failed");
                dropTables(odps, cmd, tblNamePrefix);
                System.exit(1);
            }
        }

        // Removes the intermediate tables after a full run, just as the failure paths do.
        dropTables(odps, cmd, tblNamePrefix);
    }

    /**
     * Drops every intermediate table the pipeline can create for this prefix, so the suffixes here
     * must match the names the stages use. Conditional tables are dropped only under the options
     * that create them, reading anti_popular with the same default of true as main.
     */
    public static void dropTables(Odps odps, CommandLine cmd, String tblNamePrefix) {
        // Tables are kept only when debug is present and parses as true; any other value drops
        // them.
        boolean debug = cmd.hasOption("debug") && Boolean.parseBoolean(cmd.getOptionValue("debug"));
        if (!debug) {
            String qidTable = tblNamePrefix + "_qid";
            OdpsUtil.dropTable(odps, qidTable);

            String iidTable = tblNamePrefix + "_iid";
            OdpsUtil.dropTable(odps, iidTable);

            String biGraphTable = tblNamePrefix + "_bi_graph";
            OdpsUtil.dropTable(odps, biGraphTable);

            String evidenceTable = tblNamePrefix + "_evidence";
            OdpsUtil.dropTable(odps, evidenceTable);

            String weightMatrixTable = tblNamePrefix + "_weight_matrix";
            OdpsUtil.dropTable(odps, weightMatrixTable);

            String itemSimTable = tblNamePrefix + "_S_A2A";
            OdpsUtil.dropTable(odps, itemSimTable);

            String querySimTable = tblNamePrefix + "_S_Q2Q";
            OdpsUtil.dropTable(odps, querySimTable);

            String simScoreTable = tblNamePrefix + "_sim_score";
            OdpsUtil.dropTable(odps, simScoreTable);

            boolean antiPopular = Boolean.parseBoolean(cmd.getOptionValue("anti_popular", "true"));
            if (antiPopular) {
                String popularTable = tblNamePrefix + "_popularity";
                OdpsUtil.dropTable(odps, popularTable);

                String q2aTable = tblNamePrefix + "_q2a_weight";
                OdpsUtil.dropTable(odps, q2aTable);

                String a2qTable = tblNamePrefix + "_a2q_weight";
                OdpsUtil.dropTable(odps, a2qTable);
            }

            if (cmd.hasOption("category_column")) {
                biGraphTable = tblNamePrefix + "_revised_bi_graph";
                OdpsUtil.dropTable(odps, biGraphTable);
            }

            if (cmd.hasOption("session_output_table")) {
                simScoreTable = tblNamePrefix + "_query_sim_score";
                OdpsUtil.dropTable(odps, simScoreTable);

                evidenceTable = tblNamePrefix + "_query_evidence";
                OdpsUtil.dropTable(odps, evidenceTable);
            }
        }
    }
}
