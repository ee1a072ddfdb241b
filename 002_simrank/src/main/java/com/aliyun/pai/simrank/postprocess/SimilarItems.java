/*
 * Builds the similar-item output table for one run and fills it by running a SQL script with named
 * parameters. runJob first creates the output table when it is absent, typing item1 and item2
 * after the input table's item column. It then hands the script the score table and item id table
 * named from tablePrefix. The init_partition option picks a cumulative script over the plain one,
 * and any non-negative result from the script runner counts as success.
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

public class SimilarItems {
  private static final Logger logger = Logger.getLogger(SimilarItems.class.getName());

  /**
   * Returns false on a malformed partition spec or a failed table creation. An output table that
   * already exists is reused without checking its schema.
   */
  public static boolean runJob(Odps odps, CommandLine cmd, String tablePrefix) throws IOException, OdpsException {
    String inputTable = cmd.getOptionValue("input_table");
    String outputTable = cmd.getOptionValue("output_table");
    logger.info("************* SimilarItems (" + outputTable + ") *************");

    if (!OdpsUtil.isTableExist(odps, outputTable)) {
      TableSchema schema = new TableSchema();
      String itemCol = cmd.hasOption("item_column") ? cmd.getOptionValue("item_column") : "item_id";
      Column itemColumn = OdpsUtil.getColumn(odps, inputTable, itemCol);
      schema.addColumn(new Column("item1", itemColumn.getTypeInfo()));
      schema.addColumn(new Column("item2", itemColumn.getTypeInfo()));
      schema.addColumn(new Column("cumulative_score", TypeInfoFactory.DOUBLE));
      schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));

      if (cmd.hasOption("output_table_partition")) {
        String pt = cmd.getOptionValue("output_table_partition");
        // Only keys become partition columns, all STRING, and values are dropped here. For
        // "region=east,kind=a" the columns are region and kind. "a=" splits to one element and
        // "a=b=c" to three, so both are rejected.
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

      // Long.parseLong throws NumberFormatException on a non-numeric lifecycle instead of
      // returning false.
      String ttl = cmd.getOptionValue("output_table_lifecycle", "7");
      long lifeCycle = Long.parseLong(ttl);
      if (!OdpsUtil.createTable(odps, outputTable, schema, lifeCycle)) {
        logger.severe(String.format("create output table %s failed", outputTable));
        return false;
      }
    }

    Map<String, String> params = new HashMap<>();
    String simScoreTable = tablePrefix + "_sim_score";

    params.put("sim_score_table", simScoreTable);
    params.put("item_id_table", tablePrefix + "_iid");
    params.put("similar_item_table", outputTable);
    // The raw option value is passed, not wrapped in PARTITION(...), and it is null when the
    // option is absent.
    params.put("partition", cmd.getOptionValue("output_table_partition"));
    params.put("sim_score_threshold", cmd.getOptionValue("sim_threshold", "1e-5"));
    params.put("discount", cmd.getOptionValue("discount_factor", "0.95"));

    // Only this branch sets init_partition, so the plain script never receives that key.
    if (cmd.hasOption("init_partition")) {
      params.put("init_partition", cmd.getOptionValue("init_partition"));
      return OdpsUtil.runSqlFromFile(odps, "cumulative_similar_items.sql", params) >= 0;
    }

    return OdpsUtil.runSqlFromFile(odps, "similar_items.sql", params) >= 0;
  }
}
