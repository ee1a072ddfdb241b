/*
 * Fills an output table keyed by the input's item column, plus a STRING similar_items column, by
 * running one SQL script. runJob creates the table only when it is absent. It then passes the
 * script the caller's score table, the item id table from tablePrefix, a result limit, two
 * delimiters and a partition clause. A non-negative runner result means success.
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

public class TopNSimilarItems {
  private static final Logger logger = Logger.getLogger(TopNSimilarItems.class.getName());

  /**
   * simScoreTable comes from the caller rather than being derived from tablePrefix, so the caller
   * chooses which score table is ranked.
   */
  public static boolean runJob(Odps odps, CommandLine cmd, String tablePrefix, String simScoreTable) throws IOException, OdpsException {
    String inputTable = cmd.getOptionValue("input_table");
    String outputTable = cmd.getOptionValue("output_table");
    logger.info("************* TopNSimilarItems (" + outputTable + ") *************");

    if (!OdpsUtil.isTableExist(odps, outputTable)) {
      TableSchema schema = new TableSchema();
      String itemCol = cmd.hasOption("item_column") ? cmd.getOptionValue("item_column") : "item_id";
      // The returned column is added as is, so the output keeps the input's item column name and
      // type.
      schema.addColumn(OdpsUtil.getColumn(odps, inputTable, itemCol));
      schema.addColumn(new Column("similar_items", TypeInfoFactory.STRING));

      if (cmd.hasOption("output_table_partition")) {
        String pt = cmd.getOptionValue("output_table_partition");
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

      long lifeCycle = Long.parseLong(cmd.getOptionValue("output_table_lifecycle", "7"));
      if (!OdpsUtil.createTable(odps, outputTable, schema, lifeCycle)) {
        logger.severe(String.format("create output table %s failed", outputTable));
        return false;
      }
    }

    Map<String, String> params = new HashMap<>();

    // Defaults are 500 results, ";" between items and "," between fields. All of them are passed
    // as strings without validation.
    params.put("top_n", cmd.getOptionValue("top_n", "500"));
    params.put("item_delimiter", cmd.getOptionValue("item_delimiter", ";"));
    params.put("field_delimiter", cmd.getOptionValue("field_delimiter", ","));
    params.put("sim_score_table", simScoreTable);
    params.put("item_id_table", tablePrefix + "_iid");
    params.put("final_result_table", outputTable);
    // An absent partition option yields "". Otherwise a spec such as "a=1" becomes
    // "PARTITION(a=1)".
    String partition = "";
    if (cmd.hasOption("output_table_partition")) {
      partition = "PARTITION(" + cmd.getOptionValue("output_table_partition") + ")";
    }
    params.put("partition", partition);

    return OdpsUtil.runSqlFromFile(odps, "top_n_similar_items.sql", params) >= 0;
  }
}
