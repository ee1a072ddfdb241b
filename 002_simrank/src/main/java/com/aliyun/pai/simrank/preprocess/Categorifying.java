/*
 * Prepares the pipeline input as a chain of four SQL scripts. The first filters the input into a
 * cleaned table, the next two map session and item values to id tables, and the last builds the
 * bipartite graph table, all named from tablePrefix. Every step shares one growing parameter map,
 * so later scripts also see earlier keys such as bhv_table. A negative result stops the chain and
 * is returned; otherwise the graph step's result is returned. When job_name equals tablePrefix the
 * run is a resume and existing tables are kept; otherwise each is dropped before its step.
 */
package com.aliyun.pai.simrank.preprocess;

import com.aliyun.odps.Odps;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class Categorifying {
  private static final Logger logger = Logger.getLogger(Categorifying.class.getName());

  public static long runJob(Odps odps, CommandLine cmd, String tablePrefix) throws IOException {
    String inputTable = cmd.getOptionValue("input_table");

    String queryColumn = cmd.getOptionValue("session_column", "user_id");
    // A missing column is only logged and the job continues.
    if (!OdpsUtil.hasColumn(odps, inputTable, queryColumn)) {
      logger.severe("Column " + queryColumn + " doesn't exists in input table. Please set by `query_column`");
    }
    String itemColumn = cmd.getOptionValue("item_column", "item_id");
    if (!OdpsUtil.hasColumn(odps, inputTable, itemColumn)) {
      logger.severe("Column " + itemColumn + " doesn't exists in input table. Please set by `item_column`");
    }
    String jobName = cmd.getOptionValue("job_name", "");
    // On resume, existing tables are kept, but every script still runs.
    boolean resume = jobName.equals(tablePrefix);
    String cleanTable = tablePrefix + "_input";

    logger.info("************* Building Input (" + cleanTable + ") *************");
    if (OdpsUtil.isTableExist(odps, cleanTable)) {
      logger.warning(String.format("output table %s already exist.", cleanTable));
      if (!resume) {
        logger.warning(String.format("drop table %s.", cleanTable));
        OdpsUtil.dropTable(odps, cleanTable);
      }
    }

    // The weight column name defaults to "weight" and reaches the script as weight_column.
    String normalizer = "weight";
    if (cmd.hasOption("input_weight_normalizer")) {
      normalizer = cmd.getOptionValue("input_weight_normalizer");
    }
    Map<String, String> params = new HashMap<>();
    params.put("input_table", inputTable);
    params.put("output_table", cleanTable);
    params.put("query_column", queryColumn);
    params.put("item_column", itemColumn);
    params.put("weight_column", normalizer);
    params.put("threshold", cmd.getOptionValue("weight_threshold", "1e-6"));
    String pt = "";
    if (cmd.hasOption("input_table_partition")) {
      // The option is appended after "AND", so it must be a predicate such as region = 'east'
      // rather than a comma list.
      pt = "AND " + cmd.getOptionValue("input_table_partition");
    }
    params.put("pt", pt);
    if (cmd.hasOption("category_column")) {
      String cate = cmd.getOptionValue("category_column");
      // With category_column "cat", the script gets ", cat" for its column list and "AND cat IS
      // NOT NULL" for its filter. Without the option, both are empty.
      params.put("cate_column", ", " + cate);
      params.put("cate_not_null", "AND " + cate + " IS NOT NULL");
    } else {
      params.put("cate_column", "");
      params.put("cate_not_null", "");
    }

    long records = OdpsUtil.runSqlFromFile(odps, "clean_input.sql", params);
    if (records < 0) {
      logger.severe("Run Building Input (clean_input) failed");
      return records;
    }

    //we need to categorify (query, item) field to (qid, iid)
    String qidTable = tablePrefix + "_qid";

    logger.info("************* Categorifying (" + qidTable + ") *************");
    if (OdpsUtil.isTableExist(odps, qidTable)) {
      logger.warning(String.format("output table %s already exist.", qidTable));
      if (!resume) {
        logger.warning(String.format("drop table %s.", qidTable));
        OdpsUtil.dropTable(odps, qidTable);
      }
    }
    // bhv_table points the id scripts at the cleaned table built above, so this step must follow
    // clean_input.
    params.put("bhv_table", cleanTable);
    params.put("query_id_table", qidTable);
    records = OdpsUtil.runSqlFromFile(odps, "query_to_id.sql", params);
    if (records < 0) {
      logger.severe("Run Categorifying (query_to_id) failed");
      return records;
    }

    String iidTable = tablePrefix + "_iid";

    logger.info("************* Categorifying (" + iidTable + ") *************");
    if (OdpsUtil.isTableExist(odps, iidTable)) {
      logger.warning(String.format("output table %s already exist.", iidTable));
      // Unlike the other steps, the drop runs before its warning is logged.
      if (!resume) {
        OdpsUtil.dropTable(odps, iidTable);
        logger.warning(String.format("drop table %s.", iidTable));
      }
    }
    params.put("item_id_table", iidTable);
    records = OdpsUtil.runSqlFromFile(odps, "item_to_id.sql", params);
    if (records < 0) {
      logger.severe("Run Categorifying (item_to_id) failed");
      return records;
    }

    String graphTable = tablePrefix + "_bi_graph";

    logger.info("************* Categorifying (" + graphTable + ") *************");
    if (OdpsUtil.isTableExist(odps, graphTable)) {
      logger.warning(String.format("output table %s already exist.", graphTable));
      if (!resume) {
        logger.warning(String.format("drop table %s.", graphTable));
        OdpsUtil.dropTable(odps, graphTable);
      }
    }
    params.put("bipartite_graph_table", graphTable);
    if (cmd.hasOption("category_column")) {
      // Here the category is aliased: "cat" becomes ",cat AS category".
      params.put("category", "," + cmd.getOptionValue("category_column") + " AS category");
    } else {
      params.put("category", "");
    }

    // The graph step's count, or its negative failure code, is returned unchanged.
    return OdpsUtil.runSqlFromFile(odps, "bipartite_graph.sql", params);
  }
}
