/*
 * Computes an item popularity table from the bipartite graph table named after tablePrefix. It
 * runs one SQL script into a freshly created table with a BIGINT iid column and a DOUBLE
 * popularity column. Returns the script's result, -1 if the table cannot be created, or 0 when a
 * resumed run finds the table already present.
 */
package com.aliyun.pai.simrank.preprocess;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class ItemPopularity {
  private static final Logger logger = Logger.getLogger(ItemPopularity.class.getName());

  public static long runJob(Odps odps, CommandLine cmd, String tablePrefix) throws IOException {
    String popularTable = tablePrefix + "_popularity";

    logger.info("************* ItemPopularity (" + popularTable + ") *************");
    String jobName = cmd.getOptionValue("job_name", "");
    boolean resume = jobName.equals(tablePrefix);

    if (OdpsUtil.isTableExist(odps, popularTable)) {
      logger.warning(String.format("output table %s already exist.", popularTable));
      // Resume skips the whole step. An existing table from any other run is dropped and rebuilt.
      if (resume) {
        return 0L;
      }
      logger.warning(String.format("drop table %s.", popularTable));
      OdpsUtil.dropTable(odps, popularTable);
    }

    TableSchema schema = new TableSchema();
    schema.addColumn(new Column("iid", TypeInfoFactory.BIGINT));
    schema.addColumn(new Column("popularity", TypeInfoFactory.DOUBLE));

    // Lifecycle is fixed at 3 here rather than read from options.
    if (!OdpsUtil.createTable(odps, popularTable, schema, 3L)) {
      logger.severe(String.format("create output table %s failed.", popularTable));
      return -1;
    }

    // The graph table comes from Categorifying's last step under the same prefix.
    String graphTable = tablePrefix + "_bi_graph";

    Map<String, String> params = new HashMap<>();
    params.put("bipartite_graph_table", graphTable);
    params.put("item_popularity", popularTable);

    return OdpsUtil.runSqlFromFile(odps, "item_popularity.sql", params);
  }
}
