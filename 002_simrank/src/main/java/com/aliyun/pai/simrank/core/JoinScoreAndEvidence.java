/*
 * Produces the item or query score table by running join_score_and_evidence.sql over a similarity
 * table and its evidence table. Table names, id column names and a default evidence of 0.25 are
 * passed to the script as parameters, and a resuming job name keeps an existing output.
 */
package com.aliyun.pai.simrank.core;

import com.aliyun.odps.Odps;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class JoinScoreAndEvidence {

    private final static Logger logger = Logger.getLogger(JoinScoreAndEvidence.class.getName());

    public static boolean runJob(Odps odps, CommandLine cmd, String tblNamePrefix, boolean itemEvidence) throws IOException {
        String itemSimTable = tblNamePrefix + "_S_A2A";
        String querySimTable = tblNamePrefix + "_S_Q2Q";
        // The item direction uses prefix_evidence and prefix_sim_score, and the query direction
        // uses prefix_query_evidence and prefix_query_sim_score, matching the tables
        // EvidenceMatrixBuilder writes and dropTables removes.
        String query = itemEvidence ? "" : "_query";
        String evidenceTable = tblNamePrefix + query + "_evidence";
        String outputTable = tblNamePrefix + query + "_sim_score";

        logger.info("************* JoinScoreAndEvidence (" + outputTable + ") *************");

        String jobName = cmd.getOptionValue("job_name", "");
        boolean resume = jobName.equals(tblNamePrefix);

        if (OdpsUtil.isTableExist(odps, outputTable)) {
            logger.info(String.format("output table %s already exist.", outputTable));
            // "--job_name" 指定时复用已有过程表, 用于恢复任务; 否则删除重建
            if (resume) {
                return true;
            }
            logger.warning(String.format("drop table %s.", outputTable));
            OdpsUtil.dropTable(odps, outputTable);
        }

        Map<String, String> params = new HashMap<>();
        params.put("simrank_score_table", outputTable);
        params.put("similarity_table", itemEvidence ? itemSimTable : querySimTable);
        params.put("evidence_table", evidenceTable);
        // The default evidence is passed as a string and can be overridden by the default_evidence
        // option.
        params.put("default_evidence", cmd.hasOption("default_evidence") ? cmd.getOptionValue("default_evidence") : "0.25");

        if (itemEvidence) {
            params.put("id1", "iid1");
            params.put("id2", "iid2");
        } else {
            params.put("id1", "qid1");
            params.put("id2", "qid2");
        }

        // Any non-negative result from the SQL run counts as success.
        return OdpsUtil.runSqlFromFile(odps, "join_score_and_evidence.sql", params) >= 0;
    }
}
