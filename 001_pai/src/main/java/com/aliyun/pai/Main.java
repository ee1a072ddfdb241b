/*
 * Runs a map-only MaxCompute MapReduce job that applies the feature-generation config to one or
 * more input tables and writes one output table. main parses command-line options, copies them
 * into JobConf keys that FgMapper reads, and registers the tables through convertToTableInfo. It
 * then submits the job and blocks until it finishes. A shutdown hook kills the remote instance if
 * the JVM stops early, and a failed job exits with status 1.
 */
package com.aliyun.pai;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.utils.CommonUtils;
import com.aliyun.odps.utils.StringUtils;

import java.util.LinkedHashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {

  /**
   * Parses "[project.]table[/partition spec]" into a TableInfo and returns null for a blank
   * string. For example, "proj.tbl/pt=a" gives project "proj", table "tbl" and partition {pt=a},
   * while "tbl" gives only a table name.
   */
  public static TableInfo convertToTableInfo(String table) {
    if (StringUtils.isBlank(table)) {
      return null;
    }
    TableInfo.TableInfoBuilder builder = TableInfo.builder();
    // Supported format:
    // <input|output> ::= [<project>.]<table_name>[/<pt_spec>]
    String[] ss = table.split("/", 2);
    // Only the part before the first slash is checked for a dot, so dots inside the partition spec
    // do not change the project or table name.
    if (ss[0].contains(".")) {
      String[] kv = ss[0].split("\\.");
      builder.projectName(kv[0]);
      builder.tableName(kv[1]);
    } else {
      builder.tableName(ss[0]);
    }
    // split with limit 2 returns one element when there is no slash and two elements otherwise.
    if (ss.length == 1) {
      return builder.build();
    } else if (ss.length == 2) {
      LinkedHashMap<String, String> map = CommonUtils.convertPartSpecToMap(ss[1]);
      return builder.partSpec(map).build();
    } else {
      System.err.println("Style of input: " + table + " is not right");
      System.exit(1);
      return null;
    }
  }

  /**
   * The i, o and f options are required, and a parse failure prints the usage text and exits with
   * status 1. The m value must parse as an int, or Integer.parseInt throws NumberFormatException.
   */
  public static void main(String[] args) throws OdpsException {

    Options options = new Options();
    Option options_in_table =
        new Option("i", "in_table", true, "input table");
    options_in_table.setRequired(true);
    options.addOption(options_in_table);
    Option options_out_table =
        new Option("o", "out_table", true, "output table");
    options_out_table.setRequired(true);
    options.addOption(options_out_table);
    Option fgPathOpt = new Option("f", "fg_path", true, "fg.json path");
    fgPathOpt.setRequired(true);
    options.addOption(fgPathOpt);

    Option outputFeatureBucketOpt = new Option("b", "bucketize", true, "whether to do bucketize");
    options.addOption(outputFeatureBucketOpt);

    Option splitSizeOpt = new Option("m", "memory", true, "mapper split size");
    options.addOption(splitSizeOpt);

    Option mergeIntoStrOpt = new Option("s", "merge_into_str", true,
                                        "whether need to merge features into a big string");
    options.addOption(mergeIntoStrOpt);

    CommandLineParser parser = new DefaultParser();
    CommandLine cmd = null;
    try {
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("usage", options);
      System.exit(1);
    }

    String fgPath = cmd.getOptionValue("f");

    // getOptionValues returns every value given for in_table, so the option can be repeated to
    // read several input tables.
    String[] inputTables = cmd.getOptionValues("in_table");
    String outputTable = cmd.getOptionValue("out_table");

    JobConf job = new JobConf();

    job.set("fg.config.path", fgPath);
    // The b and s values pass through as strings, with defaults "false" and "true" when the flags
    // are absent.
    job.set("do.bucketize", cmd.getOptionValue("b", "false"));
    job.set("output.feature.string", cmd.getOptionValue("s", "true"));
    if (cmd.hasOption("m")) {
      String memory = cmd.getOptionValue("m");
      System.out.println("split size: " + memory);
      int mem = Integer.parseInt(memory);
      // A split size of zero or less is reported and ignored, so the job keeps its default split
      // size.
      if (mem > 0) {
        job.setSplitSize(mem);
      } else {
        System.err.println("-m `split_size` must be > 0, got: " + mem);
      }
    }

    job.setMapperClass(FgMapper.class);
    // With zero reducers, the mapper output goes straight to the output table.
    job.setNumReduceTasks(0);
    for (String inputTable : inputTables) {
      TableInfo input = convertToTableInfo(inputTable);
      // Blank table strings produce null and are skipped rather than passed to InputUtils.
      if (input != null) {
        InputUtils.addTable(input, job);
      }
    }

    TableInfo output = convertToTableInfo(outputTable);
    OutputUtils.addTable(output, job);

    // submitJob returns without waiting, so the hook below can stop the remote instance if the JVM
    // is interrupted during waitForCompletion.
    RunningJob runningJob = JobClient.submitJob(job);

    // on shutdown, print the kill command and kill the running job
    Thread stopHook = new Thread(() -> {
      String instanceId = runningJob.getInstanceID();
      System.out.println("kill " + instanceId + ";");
      runningJob.killJob();
    });
    Runtime runtime = Runtime.getRuntime();
    runtime.addShutdownHook(stopHook);

    runningJob.waitForCompletion();
    // The hook is removed after completion so a normal exit does not kill a job that has already
    // finished.
    runtime.removeShutdownHook(stopHook);
    if (runningJob.isSuccessful()) {
      System.out.println("done");
    } else {
      System.out.println("failed");
      System.exit(1);
    }
  }
}
