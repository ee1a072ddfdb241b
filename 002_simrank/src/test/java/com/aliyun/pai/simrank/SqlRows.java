package com.aliyun.pai.simrank;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.task.SQLTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads query results of the SimRank tests: every row of a SELECT whose last column is a score,
 * keyed by its other columns joined with ','.
 */
public class SqlRows {

    public static Map<String, Double> scores(Odps odps, String sql) throws OdpsException {
        Instance i = SQLTask.run(odps, sql);
        i.waitForSuccess();
        Map<String, Double> scores = new HashMap<>();
        for (Record r : SQLTask.getResult(i)) {
            StringBuilder key = new StringBuilder();
            for (int c = 0; c < r.getColumnCount() - 1; c++) {
                key.append(c > 0 ? "," : "").append(r.get(c));
            }
            scores.put(key.toString(), Double.parseDouble(r.get(r.getColumnCount() - 1).toString()));
        }
        return scores;
    }
}
