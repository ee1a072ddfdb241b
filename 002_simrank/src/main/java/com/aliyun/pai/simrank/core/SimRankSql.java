/*
 * Runs an iterative SimRank-style scoring over a two-partition weight matrix by chaining SQL
 * matrix multiplies. Each pass builds A2A and Q2Q score tables named by prefix, kind and pass
 * index. The constructor turns command-line options into the shared job Configuration and the loop
 * bounds. runJob then calls computeA2A and computeQ2Q in an order set by the in-place flag,
 * stopping at the first failed multiply. Both compute methods rewrite the same Configuration flags
 * before each multiply and read curr_iter to pick their input and output tables, so curr_iter must
 * already hold the pass being built. On success, the intermediate tables are dropped unless debug
 * is on, and the final A2A table is renamed.
 */
package com.aliyun.pai.simrank.core;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.pai.simrank.matmul.MatrixMultiplyBySql;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class SimRankSql {
  /**
   * Shared by every multiply; the compute methods overwrite its transpose, symmetry and decay keys
   * before each call, so settings carry over between calls.
   */
  private final Configuration jobConf;
  private int iter_times;
  /**
   * Index of the pass being built, which goes straight into table names; the cur_iter option lets
   * a run start above zero and reuse the tables of earlier passes.
   */
  private int curr_iter;
  private final boolean inplace;
  private final String tblNamePrefix;
  private final String a2qWeightTable;
  private final String q2aWeightTable;
  private final boolean debug;

  public SimRankSql(CommandLine cmd, String tblNamePrefix) {
    this.jobConf = new Configuration();
    this.iter_times = 3;
    this.curr_iter = 0;
    this.tblNamePrefix = tblNamePrefix;
    String weightMatrixTable = tblNamePrefix + "_weight_matrix";
    // A partition spec is appended after '|': node_type=1 feeds computeA2A and node_type=0 feeds
    // computeQ2Q.
    this.q2aWeightTable = weightMatrixTable + "|node_type=1";
    this.a2qWeightTable = weightMatrixTable + "|node_type=0";
    this.jobConf.setBoolean("simrank", true);
    // True only when the option is present and its value parses as true; any other value gives
    // false.
    this.debug = cmd.hasOption("debug") && Boolean.parseBoolean(
        cmd.getOptionValue("debug"));

    // Defaults to in-place; any value other than "true" (ignoring case) selects the Q2Q-then-A2A
    // order.
    this.inplace = Boolean.parseBoolean(cmd.getOptionValue("inplace", "true"));
    if (cmd.hasOption("iter_times")) {
      String v = cmd.getOptionValue("iter_times");
      this.iter_times = Integer.parseInt(v);
    }
    if (cmd.hasOption("cur_iter")) {
      String v = cmd.getOptionValue("cur_iter");
      this.curr_iter = Integer.parseInt(v);
    }
    if (cmd.hasOption("decay_factor")) {
      // The "0.6" default here is used only when the option is given with no value; when the
      // option is absent, the else branch sets the same 0.6.
      String v = cmd.getOptionValue("decay_factor", "0.6");
      float decayFactor = Float.parseFloat(v);
      this.jobConf.setFloat("MatrixMultiply.decay_factor", decayFactor);
    } else {
      this.jobConf.setFloat("MatrixMultiply.decay_factor", 0.6f);
    }

    if (cmd.hasOption("sim_threshold")) {
      // Same pattern as decay_factor: 1e-5 applies whether the option is absent or given with no
      // value.
      String v = cmd.getOptionValue("sim_threshold", "0.00001");
      float simThreshold = Float.parseFloat(v);
      this.jobConf.setFloat("MatrixMultiply.threshold", simThreshold);
    } else {
      this.jobConf.setFloat("MatrixMultiply.threshold", 1e-5f);
    }

    // matmul options
    if (cmd.hasOption("matmul_split_size")) {
      String v = cmd.getOptionValue("matmul_split_size");
      int mapSplitSize = Integer.parseInt(v);
      this.jobConf.setInt("odps.sql.mapper.split.size", mapSplitSize);
    }
    if (cmd.hasOption("num_matmul_reducer1")) {
      String v = cmd.getOptionValue("num_matmul_reducer1");
      int R1 = Integer.parseInt(v);
      this.jobConf.setInt("MatrixMultiply.R1", R1);
    }
    if (cmd.hasOption("num_matmul_reducer2")) {
      String v = cmd.getOptionValue("num_matmul_reducer2");
      int R2 = Integer.parseInt(v);
      this.jobConf.setInt("MatrixMultiply.R2", R2);
    }
  }

  public boolean runJob(Odps odps) throws OdpsException, IOException {

    while (curr_iter < iter_times) {
      boolean success;
      if (inplace) {
        // In-place mode skips A2A on the first pass and Q2Q on the last, and Q2Q reads the A2A
        // table of the same pass. With iter_times 3, pass 0 builds S_Q2Q_0, pass 1 builds S_A2A_1
        // and S_Q2Q_1, and pass 2 builds only S_A2A_2. With iter_times 1 the only pass builds
        // S_A2A_0.
        success = (curr_iter <= 0 && iter_times > 1 || computeA2A(odps, jobConf)) &&
            (curr_iter >= iter_times - 1 || computeQ2Q(odps, jobConf));
      } else {
        // Q2Q runs first, so at pass i>0 it reads S_A2A_{i-1}, and A2A then reads S_Q2Q_{i-1}; &&
        // skips A2A when Q2Q fails.
        success = computeQ2Q(odps, jobConf) && computeA2A(odps, jobConf);
      }
      if (!success) {
        break;
      }
      curr_iter++;
    }
    // A start pass above iter_times skips the loop and reports failure; a start pass equal to
    // iter_times reports success without running anything.
    boolean success = curr_iter == iter_times;

    // drop intermediate tables and keep the last A2A score table
    if (success && !debug) {
      // Drops by name for every index from 0, not only from the start pass; with iter_times 3 it
      // removes S_A2A_0 and S_A2A_1 and keeps S_A2A_2 for the rename.
      for (int iter = 0; iter < iter_times; iter++) {
        OdpsUtil.dropTable(odps, tblNamePrefix + "_M_Q2Q_" + iter);
        OdpsUtil.dropTable(odps, tblNamePrefix + "_S_Q2Q_" + iter);
        OdpsUtil.dropTable(odps, tblNamePrefix + "_M_A2A_" + iter);
        if (iter < iter_times - 1) {
          OdpsUtil.dropTable(odps, tblNamePrefix + "_S_A2A_" + iter);
        }
      }
      String rename = "ALTER TABLE " + tblNamePrefix + "_S_A2A_"
          + (iter_times - 1) + " RENAME TO " + tblNamePrefix + "_S_A2A";
      OdpsUtil.runSql(odps, rename);
    }
    return success;
  }


  /*
   * A2A = Q2A * (cQ2Q * A2Q)
   */
  public boolean computeA2A(Odps odps, Configuration conf) throws IOException {
    System.out.print("*************************************************");
    System.out.print("<computing A2A score. ");
    System.out.println("Iterate " + (curr_iter + 1) + " of " + iter_times + ">**********************************");

    // Saved before the temporary override below so it can be put back for the second multiply and
    // for later calls that read it from conf.
    float decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1.0f);

    // The first pass flags a transposed self product of the node_type=1 partition with no second
    // input and marks the result symmetrical.
    if (0 == curr_iter) { // S_A2A_0 = A2Q*Q2A
      conf.setBoolean("MatrixMultiply.transposeA", true);
      conf.setBoolean("MatrixMultiply.transpose_multiply_self", true);
      conf.setBoolean("symmetrical_result", true);
      String table_S_A2A = tblNamePrefix + "_S_A2A_0";
      return MatrixMultiplyBySql.runJob(odps, conf, q2aWeightTable, null,
          table_S_A2A);
    }

    conf.setBoolean("MatrixMultiply.transposeA", false);
    conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
    conf.setBoolean("symmetrical_result", false);

    // decay factor is set to 1.0 temporally
    conf.setFloat("MatrixMultiply.decay_factor", 1.0f);

    // M_A2A = S_Q2Q * A2Q
    int pre_iter = curr_iter - 1;
    String table_S_Q2Q = tblNamePrefix + "_S_Q2Q_" + pre_iter;
    String table_M_A2A = tblNamePrefix + "_M_A2A_" + curr_iter;
    boolean success = MatrixMultiplyBySql.runJob(odps, conf, table_S_Q2Q,
        q2aWeightTable, table_M_A2A);
    if (!success) {
      return false;
    }

    // S_A2A = cA2Q * M_A2A
    conf.setBoolean("MatrixMultiply.transposeA", true);
    conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
    conf.setBoolean("symmetrical_result", true);
    // Putting the saved factor back applies the decay only to this second product and leaves it
    // set for the next compute call.
    conf.setFloat("MatrixMultiply.decay_factor", decayFactor);

    String table_S_A2A = tblNamePrefix + "_S_A2A_" + curr_iter;
    success = MatrixMultiplyBySql.runJob(odps, conf, table_M_A2A, q2aWeightTable,
        table_S_A2A);

    return success;
  }

  /*
   * Q2Q = A2Q * (cA2A * Q2A)
   */
  public boolean computeQ2Q(Odps odps, Configuration conf) throws IOException {
    System.out.print("*************************************************");
    System.out.print("<computing Q2Q score. ");
    System.out.println("Iterate " + (curr_iter + 1) + " of " + iter_times + ">**********************************");

    float decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1.0f);

    // Mirrors computeA2A's first pass, but on the node_type=0 partition.
    if (0 == curr_iter) { // S_Q2Q_0 = A2Q*Q2A
      conf.setBoolean("MatrixMultiply.transposeA", true);
      conf.setBoolean("MatrixMultiply.transpose_multiply_self", true);
      conf.setBoolean("symmetrical_result", true);
      String table_S_Q2Q = tblNamePrefix + "_S_Q2Q_0";
      return MatrixMultiplyBySql.runJob(odps, conf, a2qWeightTable, null,
          table_S_Q2Q);
    }

    conf.setBoolean("MatrixMultiply.transposeA", false);
    conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
    conf.setBoolean("symmetrical_result", false);

    // decay factor is set to 1.0 temporally
    conf.setFloat("MatrixMultiply.decay_factor", 1.0f);
    // In in-place mode A2A runs first in the same pass, so pass 1 reads S_A2A_1; otherwise Q2Q
    // runs first and pass 1 reads S_A2A_0.
    int iter = this.inplace ? curr_iter : curr_iter - 1;
    // M_Q2Q = S_A2A * Q2A
    String table_S_A2A = tblNamePrefix + "_S_A2A_" + iter;
    String table_M_Q2Q = tblNamePrefix + "_M_Q2Q_" + curr_iter;
    boolean success = MatrixMultiplyBySql.runJob(odps, conf, table_S_A2A,
        a2qWeightTable, table_M_Q2Q);
    if (!success) {
      return false;
    }

    // S_Q2Q = cQ2A * M_Q2Q
    conf.setBoolean("MatrixMultiply.transposeA", true);
    conf.setBoolean("MatrixMultiply.transpose_multiply_self", false);
    conf.setBoolean("symmetrical_result", true);
    // Restored here for the same reason as in computeA2A: only the second product is decayed.
    conf.setFloat("MatrixMultiply.decay_factor", decayFactor);

    String table_S_Q2Q = tblNamePrefix + "_S_Q2Q_" + curr_iter;
    success = MatrixMultiplyBySql.runJob(odps, conf, table_M_Q2Q,
        a2qWeightTable, table_S_Q2Q);

    return success;
  }
}
