/*
 * Writes a revised copy of the bipartite graph table, both named from tablePrefix, by running one
 * SQL script. Returns true on a non-negative result. A resumed run (job_name equal to tablePrefix)
 * that finds the revised table returns true at once; otherwise an existing revised table is
 * dropped first.
 */
package com.aliyun.pai.simrank.preprocess;

import com.aliyun.odps.Odps;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class ReviseWeight {
  private static final Logger logger = Logger.getLogger(ReviseWeight.class.getName());

  public static boolean runJob(Odps odps, CommandLine cmd, String tablePrefix) throws IOException {
    String revisedGraphTable = tablePrefix + "_revised_bi_graph";

    logger.info("************* ReviseWeight (" + revisedGraphTable + ") *************");
    String jobName = cmd.getOptionValue("job_name", "");
    boolean resume = jobName.equals(tablePrefix);

    if (OdpsUtil.isTableExist(odps, revisedGraphTable)) {
      logger.warning(String.format("output table %s already exist.", revisedGraphTable));
      if (resume) {
        return true;
      }
      logger.warning(String.format("drop table %s.", revisedGraphTable));
      OdpsUtil.dropTable(odps, revisedGraphTable);
    }

    String graphTable = tablePrefix + "_bi_graph";

    Map<String, String> params = new HashMap<>();
    params.put("bipartite_graph_table", graphTable);
    params.put("output_table", revisedGraphTable);

    // No table is created in Java here; the script receives only the source and output table
    // names.
    return OdpsUtil.runSqlFromFile(odps, "revise_weight.sql", params) >= 0;
  }
}
