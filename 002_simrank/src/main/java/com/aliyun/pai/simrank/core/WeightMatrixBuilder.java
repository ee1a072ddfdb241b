/*
 * Prepares the weight-matrix and revised weight tables that the scoring passes read, running SQL
 * through OdpsUtil against table names built from a prefix. runJob creates a three-column table
 * partitioned by node_type and registers a Python UDTF and its resource when they are missing. It
 * then fills the table from a SQL file over the bipartite graph and rejects the result when too
 * many zero scores appear. revise builds the q2a and a2q tables from the weight matrix and a
 * popularity table. Both methods treat a job_name equal to the prefix as a resume: existing
 * outputs are reused, and otherwise they are dropped and rebuilt.
 */
package com.aliyun.pai.simrank.core;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.type.TypeInfoFactory;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

/**
 * Builds the weight matrix of the bipartite graph (partitioned by node_type)
 * and its revised q2a/a2q weight tables.
 */
public class WeightMatrixBuilder {
  private final static Logger logger = Logger.getLogger(WeightMatrixBuilder.class.getName());

  public static long runJob(Odps odps,
                            CommandLine cmd, String tablePrefix)
      throws IOException, OdpsException {
    String weightMatrixTable = tablePrefix + "_weight_matrix";
    logger.info("************* WeightMatrixBuilder (" + weightMatrixTable + ") *************");

    String jobName = cmd.getOptionValue("job_name", "");
    // Resume applies only when job_name matches the prefix exactly.
    boolean resume = jobName.equals(tablePrefix);
    if (OdpsUtil.isTableExist(odps, weightMatrixTable)) {
      logger.warning(String.format("output table %s already exist.", weightMatrixTable));
      if (resume) {
        // On resume the existing table is not rebuilt or re-checked for zero scores; its
        // node_type=0 row count is returned as the result.
        String sql = "select count(1) from " + weightMatrixTable + " where node_type=0;";
        Record record = OdpsUtil.getSqlResult(odps, sql);
        // With assertions disabled, a null record fails at the next line with a
        // NullPointerException instead.
        assert record != null;
        String val = record.get(0).toString();
        return Long.parseLong(val);
      } else {
        logger.warning(String.format("drop table %s.", weightMatrixTable));
        OdpsUtil.dropTable(odps, weightMatrixTable);
      }
    }

    TableSchema schema = new TableSchema();
    schema.addColumn(new Column("row_idx", TypeInfoFactory.BIGINT));
    schema.addColumn(new Column("col_idx", TypeInfoFactory.BIGINT));
    schema.addColumn(new Column("score", TypeInfoFactory.DOUBLE));
    schema.addPartitionColumn(new Column("node_type", TypeInfoFactory.BIGINT));
    // Every failure in this method returns -1, while success returns the SQL run's result.
    if (!OdpsUtil.createTable(odps, weightMatrixTable, schema, 3L)) {
      logger.severe(String.format("create table %s failed", weightMatrixTable));
      return -1;
    }

    String resource = "simrank_spread_prob.py";
    if (!OdpsUtil.isResourceExist(odps, resource)) {
      if (!OdpsUtil.addPyResource(odps, resource)) {
        logger.severe("add py resource " + resource + " failed");
        return -1;
      }
      logger.info("add py resource " + resource + " success");
    }

    String udtf = "simrank_spread_prob";
    // Created only when absent, so an existing function with this name is used as it is, with no
    // check of its class or resources.
    if (!OdpsUtil.isFunctionExist(odps, udtf)) {
      String classPath = "simrank_spread_prob.SpreadProb";
      List<String> resources = Collections.singletonList(resource);
      OdpsUtil.createFunction(odps, udtf, classPath, resources);
      logger.info("create function " + udtf + " success");
    }
    String graphTable = tablePrefix + "_bi_graph";
    // When category_column is given, the revised graph table is read in place of the plain one.
    if (cmd.hasOption("category_column")) {
      graphTable = tablePrefix + "_revised_bi_graph";
    }

    Map<String, String> params = new HashMap<>();
    params.put("weight_matrix_table", weightMatrixTable);
    params.put("bipartite_graph_table", graphTable);
    // Passed as text into the SQL parameters; the value is not parsed here.
    String threshold = cmd.getOptionValue("weight_threshold", "1e-6");
    params.put("threshold", threshold);

    long records = OdpsUtil.runSqlFromFile(odps, "weight_matrix.sql", params);

    // Counts zero scores over both partitions after the build; with the default limit of 100, 99
    // zeros pass and 100 fail.
    String sql = "select COUNT_IF(score=0.0) from " + weightMatrixTable
        + " where node_type in (0, 1);";
    Record record = OdpsUtil.getSqlResult(odps, sql);
    assert record != null;
    long zero = Long.parseLong(record.get(0).toString());
    logger.warning("zero spread weight count = " + zero);
    threshold = cmd.getOptionValue("zero_spread_weight_cnt", "100");
    long thresh = Long.parseLong(threshold);
    // The filled table is left in place, so a later resume run returns its count without repeating
    // this check.
    if (zero >= thresh) {
      logger.severe("there are too many zero spread weight, please check "
          + "the variance of input weight");
      return -1;
    }

    return records;
  }

  /**
   * Builds the anti-popular q2a and a2q weight tables from the weight matrix
   * and the popularity table.
   */
  public static long revise(Odps odps, CommandLine cmd, String tablePrefix)
      throws IOException {
    // Returns 0 when an existing a2q table is reused on resume, -1 when the q2a SQL fails, and
    // otherwise the a2q SQL's own result.
    String q2aTable = tablePrefix + "_q2a_weight";
    String a2qTable = tablePrefix + "_a2q_weight";

    logger.info("************* ReviseWeightMatrix (" + q2aTable + ") *************");

    String jobName = cmd.getOptionValue("job_name", "");
    boolean resume = jobName.equals(tablePrefix);
    // Set when the q2a build is skipped, so ret becomes 0 and passes the failure check.
    boolean q2aReused = false;
    if (OdpsUtil.isTableExist(odps, q2aTable)) {
      logger.warning(String.format("output table %s already exist.", q2aTable));
      // An existing q2a table is reused on resume; a2q is still checked and built below.
      if (resume) {
        q2aReused = true;
      } else {
        logger.warning(String.format("drop table %s.", q2aTable));
        OdpsUtil.dropTable(odps, q2aTable);
      }
    }

    String weightMatrixTable = tablePrefix + "_weight_matrix";
    String popularTable = tablePrefix + "_popularity";
    Map<String, String> params = new HashMap<>();
    // The same map is reused for the a2q file, with only output_table replaced.
    params.put("weight_matrix", weightMatrixTable);
    params.put("item_popularity", popularTable);
    params.put("output_table", q2aTable);

    // A negative result from the SQL run counts as failure; zero and above go on to the a2q step.
    long ret = q2aReused ? 0 : OdpsUtil.runSqlFromFile(odps, "anti_popular_q2a_weight.sql", params);
    if (ret < 0) {
      logger.severe("anti_popular_q2a_weight failed");
      return -1;
    }

    logger.info("************* ReviseWeightMatrix (" + a2qTable + ") *************");
    if (OdpsUtil.isTableExist(odps, a2qTable)) {
      logger.warning(String.format("output table %s already exist.", a2qTable));
      // On resume an existing a2q table is kept and 0 is returned, even when q2a was just rebuilt.
      if (resume) {
        return 0;
      } else {
        logger.warning(String.format("drop table %s.", a2qTable));
        OdpsUtil.dropTable(odps, a2qTable);
      }
    }
    params.put("output_table", a2qTable);
    return OdpsUtil.runSqlFromFile(odps, "anti_popular_a2q_weight.sql", params);
  }
}
