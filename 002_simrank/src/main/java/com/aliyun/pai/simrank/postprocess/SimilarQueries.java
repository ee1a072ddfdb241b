/*
 * Builds the similar-query table from the query score table and query id table named after
 * tablePrefix, by running one SQL script. runJob creates the output table only when it is absent.
 * Its query1 and query2 columns are typed like the input's session column (default user_id), and
 * it adds a DOUBLE score. The result is true when the script runner returns a non-negative count.
 */
package com.aliyun.pai.simrank.postprocess;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class SimilarQueries {
  private static final Logger logger = Logger.getLogger(SimilarQueries.class.getName());

  public static boolean runJob(Odps odps, CommandLine cmd, String tablePrefix) throws IOException, OdpsException {
    String inputTable = cmd.getOptionValue("input_table");
    // Table and partition come from the session_* options. The lifecycle still comes from the
    // shared output_table_lifecycle option, default 7.
    String outputTable = cmd.getOptionValue("session_output_table");
    logger.info("************* SimilarQueries (" + outputTable + ") *************");

    if (!OdpsUtil.isTableExist(odps, outputTable)) {
      TableSchema schema = new TableSchema();
      String queryCol = cmd.hasOption("session_column") ? cmd.getOptionValue("session_column") : "user_id";
      Column queryColumn = OdpsUtil.getColumn(odps, inputTable, queryCol);
      schema.addColumn(new Column("query1", queryColumn.getTypeInfo()));
      schema.addColumn(new Column("query2", queryColumn.getTypeInfo()));
      schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));

      if (cmd.hasOption("session_output_table_partition")) {
        String pt = cmd.getOptionValue("session_output_table_partition");
        // Only partition keys become STRING columns. A piece without exactly one "=" stops the job
        // with false before any table is created.
        String[] fields = pt.split(",");
        for (String field : fields) {
          String[] kv = field.split("=");
          if (kv.length != 2) {
            System.out.println("Invalid output_table_partition: " + pt);
            return false;
          }
          schema.addPartitionColumn(new Column(kv[0].trim(), TypeInfoFactory.STRING));
        }
      }

      String ttl = cmd.getOptionValue("output_table_lifecycle", "7");
      long lifeCycle = Long.parseLong(ttl);
      if (!OdpsUtil.createTable(odps, outputTable, schema, lifeCycle)) {
        logger.severe(String.format("create output table %s failed", outputTable));
        return false;
      }
    }

    Map<String, String> params = new HashMap<>();
    String simScoreTable = tablePrefix + "_query_sim_score";

    params.put("sim_score_table", simScoreTable);
    params.put("query_id_table", tablePrefix + "_qid");
    params.put("similar_query_table", outputTable);
    // The script gets the whole spec as a clause: "a=1,b=2" becomes "PARTITION(a=1,b=2)", and the
    // empty string is passed when the option is absent.
    String pt = "";
    if (cmd.hasOption("session_output_table_partition")) {
      pt = "PARTITION(" + cmd.getOptionValue("session_output_table_partition") + ")";
    }
    params.put("partition", pt);

    return OdpsUtil.runSqlFromFile(odps, "similar_queries.sql", params) >= 0;
  }
}
