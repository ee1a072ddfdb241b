-- Incremental output: cumulative_score = today's score + discount * the cumulative score of the
-- pair in the initial partition. Pairs missing today keep their discounted cumulative score with a
-- score of 0; pairs whose cumulative score falls below the threshold are left out.
INSERT OVERWRITE TABLE ${similar_item_table} PARTITION (${partition})
SELECT  COALESCE(c.item1, p.item1) AS item1
        ,COALESCE(c.item2, p.item2) AS item2
        ,COALESCE(c.score, 0.0) + ${discount} * COALESCE(p.cumulative_score, 0.0) AS cumulative_score
        ,COALESCE(c.score, 0.0) AS score
FROM    (
            SELECT  i1.item AS item1
                    ,i2.item AS item2
                    ,s.score
            FROM    (
                        SELECT  iid1 AS id1
                                ,iid2 AS id2
                                ,score
                        FROM    ${sim_score_table}
                        UNION ALL
                        SELECT  iid2 AS id1
                                ,iid1 AS id2
                                ,score
                        FROM    ${sim_score_table}
                    ) s
            JOIN    ${item_id_table} i1
            ON      s.id1 = i1.iid
            JOIN    ${item_id_table} i2
            ON      s.id2 = i2.iid
        ) c
FULL OUTER JOIN (
            SELECT  item1
                    ,item2
                    ,cumulative_score
            FROM    ${similar_item_table}
            WHERE   ${init_partition}
        ) p
ON      c.item1 = p.item1
AND     c.item2 = p.item2
WHERE   COALESCE(c.score, 0.0) + ${discount} * COALESCE(p.cumulative_score, 0.0) >= ${sim_score_threshold}
;
