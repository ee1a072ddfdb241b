/*
 * Builds the Apache Commons CLI option sets for the SimRank jobs, parses argv against them, checks
 * numeric ranges, and turns the parsed credentials into a MaxCompute Odps client.
 * createBasicOptions holds the connection options; parseCommonCommand parses against that set
 * alone, while parseCommandLine adds the table, algorithm and tuning options on top of it. Both
 * parsers call checkArguments right after parsing and end the JVM on any failure, so a CommandLine
 * they return has passed those checks. createOdps expects such a CommandLine, because it calls a
 * method on access_id without a null check.
 */
package com.aliyun.pai.simrank.utility;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.StsAccount;
import com.aliyun.odps.utils.StringUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Argument {
    /**
     * Returns a new Options instance on each call, so parseCommandLine can add its own options
     * without touching the set that parseCommonCommand uses.
     */
    public static Options createBasicOptions() {
        Options options = new Options();

        Option opt;
        opt = new Option("access_id", true, "阿里云账号 access_id");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("access_key", true, "阿里云账号 access_key");
        opt.setRequired(true);
        options.addOption(opt);

        // Optional; when present, createOdps builds an STS account instead of a plain key pair.
        opt = new Option("sts_token", true, "阿里云账号 security token");
        options.addOption(opt);

        // Help text only; when end_point is omitted, createOdps sets its own built-in endpoint.
        String desc = "MaxCompute的服务地址。MaxCompute提供了两个弹内服务地址，供用户在不同网络环境下选择。\n" +
                "如果你在办公网中使用MaxCompute，请使用 http://corp-endpoint.example/api。如果你在生产网中使用 MaxCompute，" +
                "请使用 http://prod-endpoint.example/api。此外，如果你的 Project 位于海外集群，" +
                "请咨询 Project Owner 获取 Endpoint 设置";
        opt = new Option("end_point", true, desc);
        options.addOption(opt);

        // Added first and then looked up by name to make it required, which has the same effect as
        // setRequired before adding.
        options.addOption(new Option("project", true, "default odps project"));
        options.getOption("project").setRequired(true);

        opt = new Option("debug", true, "是否开启调试模式");
        // setType only changes what getParsedOptionValue would return; this class always reads
        // values as raw strings.
        opt.setType(Boolean.class);
        options.addOption(opt);

        return options;
    }
    /**
     * Parses only the connection options, for entry points that need a client but no SimRank
     * settings.
     */
    public static CommandLine parseCommonCommand(String[] args) {

        // create the command line parser
        Options options = createBasicOptions();
        CommandLineParser parser = new DefaultParser();

        HelpFormatter formatter = new HelpFormatter();
        // Stays null only on the error path, and that path exits before the return.
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
            checkArguments(cmd);
        } catch (ParseException e) {
            // A missing required option also lands here, because MissingOptionException extends
            // ParseException; the message names it before the usage help is printed.
            System.out.println(e.getMessage());
            formatter.printHelp("usage", options);
            System.exit(1);
        }
        return cmd;
    }

    /**
     * Parses the full job option set: the basic connection options plus input and output tables,
     * SimRank parameters, block sizes and reducer and memory tuning. input_table, output_table and
     * output_table_partition are required in addition to the basic ones.
     */
    public static CommandLine parseCommandLine(String[] args) {

        Options options = createBasicOptions();
        Option opt;

        // Setting the job name fixes the prefix of the intermediate tables, which is what lets an
        // interrupted run be resumed.
        opt = new Option("job_name", true, "任务名，中间表的前缀，设置该参数可以续跑中断的任务");
        options.addOption(opt);

        opt = new Option("input_table", true, "输入table");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("input_table_partition", true, "输入table的partition");
        options.addOption(opt);

        opt = new Option("output_table", true, "输出table");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("output_table_partition", true, "输出table的partition");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("output_table_lifecycle", true, "输出table的生命周期");
        // Like the other typed options, this is parsed numerically only if some caller asks for
        // the parsed value; checkArguments reads a few of these options with its own parse calls.
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("session_output_table", true, "query相似度输出table");
        options.addOption(opt);

        opt = new Option("session_output_table_partition", true, "query相似度输出table的partition");
        options.addOption(opt);

        opt = new Option("init_partition", true, "I2I相似性分数的初始输出table的partition，用于增量计算");
        options.addOption(opt);

        opt = new Option("session_column", true, "输入table表示session的列名，如user_id,query等");
        options.addOption(opt);

        opt = new Option("item_column", true, "输入table表示item的列名");
        options.addOption(opt);

        opt = new Option("category_column", true, "输入table表示item的类目的列名");
        options.addOption(opt);

        opt = new Option("input_weight_normalizer", true, "输入权重的归一化函数");
        options.addOption(opt);

        opt = new Option("quantize", true, "是否开启矩阵乘法的量化模式，开启可节省内存");
        opt.setType(Boolean.class);
        options.addOption(opt);

        opt = new Option("decay_factor", true, "SimRank算法的衰减因子参数C");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("discount_factor", true, "相似度分数的每日衰减因子，in [0, 1)");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("default_evidence", true, "SimRank++算法使用的默认证据权重");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("evidence_amplifier", true, "证据权重放大因子，默认值 1/decay_factor");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("sim_threshold", true, "SimRank算法迭代过程中使用的相似度过滤阈值");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("weight_threshold", true, "边的权重的过滤阈值");
        opt.setType(Float.class);
        options.addOption(opt);

        opt = new Option("zero_spread_weight_cnt", true, "权重转移矩阵的零值报错阈值");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("session_block_size", true, "Session矩阵分块大小");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("item_block_size", true, "Item矩阵分块大小");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("iter_times", true, "SimRank算法的迭代次数");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("cur_iter", true, "SimRank算法的当前迭代步数");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("matmul_strategy", true, "矩阵乘法的策略");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("max_reducer_cnt", true, "系统能支持的最大reducer数量，公有云是2000");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("num_matmul_reducer", true, "矩阵乘法Job的Reducer数量");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("num_matmul_reducer2", true, "矩阵乘法Job2的Reducer数量");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("matmul_split_size", true, "矩阵乘法Mapper的切片大小");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("matmul_reducer_memory", true, "矩阵乘法Job的Reducer内存");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("matmul_mapper_memory", true, "矩阵乘法的Mapper内存");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("num_evidence_reducer1", true, "计算证据矩阵Job1的Reducer数量");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("num_evidence_reducer2", true, "计算证据矩阵Job2的Reducer数量");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("evidence_split_size", true, "计算证据矩阵Mapper的切片大小");
        opt.setType(Integer.class);
        options.addOption(opt);

        opt = new Option("anti_popular", true, "是否执行热门打压");
        opt.setType(Boolean.class);
        options.addOption(opt);

        opt = new Option("priority", true, "Job优先级");
        opt.setType(Integer.class);
        options.addOption(opt);


        // create the command line parser
        CommandLineParser parser = new DefaultParser();

        // The same error handling as parseCommonCommand: the message and usage go to stdout and
        // the process exits with status 1.
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
            checkArguments(cmd);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("usage", options);
            System.exit(1);
        }

        return cmd;
    }

    /**
     * Checks only the options that are present, so defaults are applied elsewhere. A value outside
     * its range ends the JVM with status -1, unlike the status 1 used for parse errors. Accepted
     * values of most checked options are echoed tab-indented to stdout.
     */
    public static void checkArguments(CommandLine cmd) {
        // Incremental runs that start from init_partition must also name an output partition.
        if (cmd.hasOption("init_partition")) {
            if (!cmd.hasOption("output_table_partition")) {
                System.err.println("`output_table_partition` must be set when running incrementally with `init_partition`");
                System.exit(-1);
            }
        }

        if (cmd.hasOption("decay_factor")) {
            float decay_factor = Float.parseFloat(cmd.getOptionValue("decay_factor"));
            // Accepts the half-open range (0, 1]: 1.0 passes, while 0 and 1.2 exit.
            if (decay_factor <= 0 || decay_factor > 1) {
                System.out.println("decay_factor should be between 0 and 1.");
                System.exit(-1);
            }

            System.out.println("\tdecay_factor: " + decay_factor);
        }

        if (cmd.hasOption("discount_factor")) {
            float discount_factor = Float.parseFloat(cmd.getOptionValue("discount_factor"));
            // Same (0, 1] range as decay_factor, and the same wording in the printed messages.
            if (discount_factor <= 0 || discount_factor > 1) {
                System.out.println("decay_factor should be between 0 and 1.");
                System.exit(-1);
            }

            System.out.println("\tdecay_factor: " + discount_factor);
        }

        if (cmd.hasOption("iter_times")) {
            int iter_times = Integer.parseInt(cmd.getOptionValue("iter_times"));
            // Zero passes, since only negative counts are rejected.
            if (iter_times < 0) {
                System.out.println("iterate times should larger than 0.");
                System.exit(-1);
            }

            System.out.println("\titer_times: " + iter_times);
        }

        if (cmd.hasOption("default_evidence")) {
            float defVal = Float.parseFloat(cmd.getOptionValue("default_evidence"));
            // Both ends are excluded: 0.3 passes, while 0.5 and 0 exit.
            if (defVal >= 0.5 || defVal <= 0) {
                System.err.println("defEvidenceValue is out of rang: (0, 0.5)");
                System.exit(-1);
            }

            System.out.println("\tdefault_evidence: " + defVal);
        }

        if (cmd.hasOption("evidence_amplifier")) {
            float val = Float.parseFloat(cmd.getOptionValue("evidence_amplifier"));
            // Must be strictly above 1.0, so 1.0 itself is rejected.
            if (val <= 1) {
                System.err.println("evidence_amplifier must be greater than 1.0");
                System.exit(-1);
            }

            System.out.println("\tevidence_amplifier: " + val);
        }

        if (cmd.hasOption("matmul_strategy")) {
            String v = cmd.getOptionValue("matmul_strategy");
            int strategy = Integer.parseInt(v);
            // Only strategies 2, 3 and 4 are accepted; the value is not echoed on success.
            if (strategy < 2 || strategy > 4) {
                System.err.println("Invalid matmul strategy: " + strategy);
                System.exit(-1);
            }
        }

        // The two split sizes must be positive; neither is echoed when valid.
        if (cmd.hasOption("evidence_split_size")) {
            String v = cmd.getOptionValue("evidence_split_size");
            int size = Integer.parseInt(v);
            if (size <= 0) {
                System.err.println("evidence_split_size must be > 0, got: " + size);
                System.exit(-1);
            }
        }

        if (cmd.hasOption("matmul_split_size")) {
            String v = cmd.getOptionValue("matmul_split_size");
            int size = Integer.parseInt(v);
            if (size <= 0) {
                System.err.println("matmul_split_size must be > 0, got: " + size);
                System.exit(-1);
            }
        }
    }

    /**
     * Builds the client from a CommandLine that one of the parsers above returned.
     */
    public static Odps createOdps(CommandLine cmd) {

        String accessId = cmd.getOptionValue("access_id");
        String accessKey = cmd.getOptionValue("access_key");
        // An access id that starts with "TMP." selects StsAccount even without sts_token; in that
        // case getOptionValue returns null and that null is passed as the token.
        Account account;
        // temporary credentials ("TMP." ids) or an explicit token go through STS
        if (!cmd.hasOption("sts_token") &&  !accessId.startsWith("TMP.")) {
            account = new AliyunAccount(accessId, accessKey);
        } else {
            account = new StsAccount(accessId, accessKey, cmd.getOptionValue("sts_token"));
        }

        Odps odps = new Odps(account);

        // Without end_point, a fixed default endpoint is used instead of leaving the client's
        // endpoint unset.
        if (cmd.hasOption("end_point")) {
            odps.setEndpoint(cmd.getOptionValue("end_point"));
        } else {
            odps.setEndpoint("http://prod-endpoint.example/api");
        }

        String project = cmd.getOptionValue("project");
        // A blank project value leaves the client without a default project rather than setting an
        // empty one.
        if (StringUtils.isNotBlank(project)) {
            odps.setDefaultProject(project);
        }

        return odps;
    }
}
