/*
 * Runs a matrix product as a SQL script on the platform. runJob turns the input names into SQL
 * table text and then drops or keeps an existing output table. It fills a parameter map and a hint
 * map from the configuration and hands both to a script file. With no second matrix it runs a
 * script that multiplies A by its own transpose. Otherwise it runs the general product script,
 * picking index columns, a triangle filter and an extra union branch from the flags.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.Odps;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.utils.CommonUtils;
import com.aliyun.odps.utils.StringUtils;
import com.aliyun.pai.simrank.utility.OdpsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MatrixMultiplyBySql {

    private static final Logger logger = Logger.getLogger(MatrixMultiplyBySql.class.getName());

    /**
     * Turns "table|partspec" into "table WHERE k=v" for SQL text, e.g. "t|ds=1" gives "t WHERE
     * ds=1" and "t|ds=1/hr=2" gives "t WHERE ds=1 AND hr=2". A blank input gives the string
     * "null", and more than one '|' ends the process.
     */
    public static String convertToTableInfo(String table) {
        if (StringUtils.isBlank(table)) {
            return "null";
        }
        String[] ss = table.split("\\|");
        if (ss.length == 1) {
            return table;
        } else if (ss.length == 2) {
            // The iteration order of the returned LinkedHashMap sets the order of the AND
            // conditions.
            LinkedHashMap<String, String> map = CommonUtils.convertPartSpecToMap(ss[1]);
            StringBuilder where = new StringBuilder(ss[0] + " WHERE");
            // The separator starts as a single space and switches to " AND " after the first key,
            // so the text never begins with a stray AND.
            String separator = " ";
            for(Map.Entry<String, String> entry : map.entrySet()){
                where.append(separator);
                separator = " AND ";
                where.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return where.toString();
        } else {
            System.err.println("Style of input: " + table + " is not right");
            System.exit(1);
        }
        return null;
    }

    /**
     * Returns true at once when resume is on and the output table exists. Otherwise it returns
     * whether the script run gave a non-negative value.
     */
    public static boolean runJob(Odps odps, Configuration conf,
                                 String matrixA, String matrixB, String matrixC) throws IOException {
        logger.info("************* MatrixMultiply (" + matrixC + ") *************");
        System.out.println("   matrixA = " + matrixA);
        System.out.println("   matrixB = " + matrixB);
        System.out.println("   matrixC = " + matrixC);
        // Only A is converted here. B is converted later, and only when it is not blank, and
        // matrixC stays a plain table name.
        matrixA = convertToTableInfo(matrixA);

        boolean resume = conf.getBoolean("resume", false);
        if (OdpsUtil.isTableExist(odps, matrixC)) {
            logger.info(String.format("output table %s already exist.", matrixC));
            // With resume on, an existing output counts as finished work and nothing runs. Without
            // resume the table is dropped, so the script writes a fresh one.
            if (resume) {
                return true;
            } else {
                logger.warning(String.format("drop table %s.", matrixC));
                OdpsUtil.dropTable(odps, matrixC);
            }
        }

        int R1 = conf.getInt("MatrixMultiply.R1", -1);
        int R2 = conf.getInt("MatrixMultiply.R2", -1);
        Map<String, String> hints = new HashMap<>();
        // When R1 or R2 is unset, the hint text is "-1".
        hints.put("odps.sql.joiner.instances", String.valueOf(R1));
        hints.put("odps.sql.reducer.instances", String.valueOf(R2));

        String splitSize = conf.get("odps.sql.mapper.split.size");
        if (StringUtils.isNotBlank(splitSize)) {
            hints.put("odps.sql.mapper.split.size", splitSize);
        }
        System.out.println("hints:" + hints);

        boolean simrank = conf.getBoolean("simrank", false);
        String threshold = conf.get("MatrixMultiply.threshold", "0");
        String decayFactor = conf.get("MatrixMultiply.decay_factor", "1.0");

        Map<String, String> params = new HashMap<>();
        params.put("threshold", threshold);
        params.put("decay_factor", decayFactor);
        params.put("matrixA", matrixA);
        params.put("output_table", matrixC);
        // The diag placeholder becomes either the constant 1.0 for SimRank or the score column
        // itself.
        if (simrank) {
            params.put("diag", "1.0");
        } else {
            params.put("diag", "score");
        }

        if (StringUtils.isBlank(matrixB)) {  // A*A^T
            int strategy = conf.getInt("MatrixMultiply.strategy", 3);
            // The filter keeps one triangle of the result. Strategy 2 keeps A.i <= B.j, and any
            // other value, including the default 3, keeps A.i >= B.j.
            if (strategy == 2) {
                params.put("WHERE", "AND A.i <= B.j");
            } else {
                params.put("WHERE", "AND A.i >= B.j");
            }

            return OdpsUtil.runSqlFromFile(odps, "matrix_transpose_and_multiply_self.sql", params, hints) >= 0;
        }

        params.put("matrixB", convertToTableInfo(matrixB));

        boolean transposeA = conf.getBoolean("MatrixMultiply.transposeA", false);
        // A is transposed by swapping the column names put in for row_idx and col_idx. For
        // example, with the flag on, row_idx resolves to col_idx.
        if (transposeA) {  // transpose A first
            params.put("row_idx", "col_idx");
            params.put("col_idx", "row_idx");
        } else {
            params.put("row_idx", "row_idx");
            params.put("col_idx", "col_idx");
        }

        boolean symmetrical_result = conf.getBoolean("symmetrical_result", false);
        // A symmetrical result uses the triangle filter and adds no mirrored branch.
        if (symmetrical_result) {
            int strategy = conf.getInt("MatrixMultiply.strategy", 3);
            if (strategy == 2) {
                params.put("WHERE", "AND A.i <= B.j");
            } else {
                params.put("WHERE", "AND A.i >= B.j");
            }
            params.put("transpose", "");
        } else if (simrank) {
            String str = " UNION ALL\n";
            str += "        SELECT col_idx AS i, row_idx AS j, score\n";
            str += "        FROM ${matrixA}\n";
            params.put("transpose", str);
            params.put("WHERE", "");
        } else {
            params.put("transpose", "");
            params.put("WHERE", "");
        }

        // Any non-negative return from the script run counts as success.
        return OdpsUtil.runSqlFromFile(odps, "matrix_multiply.sql", params, hints) >= 0;

    }
}
