-- Transition weights of weighted SimRank, one partition per direction, from the graph's edges whose
-- weight reaches the threshold:
--   node_type = 1 (q2a): row_idx = qid, col_idx = iid, score = spread(qid) * weight / item's weight sum
--   node_type = 0 (a2q): row_idx = iid, col_idx = qid, score = spread(iid) * weight / session's weight sum
-- spread(node) = exp(-variance of the node's edge weights), computed by the UDTF simrank_spread_prob
-- from each row node's edge list "col:weight:col_weight_sum,...".
INSERT OVERWRITE TABLE ${weight_matrix_table} PARTITION (node_type)
SELECT  simrank_spread_prob(node_type, row_idx, edges) AS (row_idx, col_idx, score, node_type)
FROM    (
            SELECT  CAST(1 AS BIGINT) AS node_type
                    ,qid AS row_idx
                    ,WM_CONCAT(',', CONCAT(CAST(iid AS STRING), ':', CAST(weight AS STRING), ':', CAST(col_sum AS STRING))) AS edges
            FROM    (
                        SELECT  qid
                                ,iid
                                ,weight
                                ,SUM(weight) OVER (PARTITION BY iid) AS col_sum
                        FROM    ${bipartite_graph_table}
                        WHERE   weight >= ${threshold}
                    ) q2a
            GROUP BY qid
            UNION ALL
            SELECT  CAST(0 AS BIGINT) AS node_type
                    ,iid AS row_idx
                    ,WM_CONCAT(',', CONCAT(CAST(qid AS STRING), ':', CAST(weight AS STRING), ':', CAST(col_sum AS STRING))) AS edges
            FROM    (
                        SELECT  qid
                                ,iid
                                ,weight
                                ,SUM(weight) OVER (PARTITION BY qid) AS col_sum
                        FROM    ${bipartite_graph_table}
                        WHERE   weight >= ${threshold}
                    ) a2q
            GROUP BY iid
        ) t
;
