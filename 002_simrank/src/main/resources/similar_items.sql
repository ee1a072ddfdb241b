-- Item pairs scoring at least the threshold, both ways round, mapped back to the input's item values.
-- Without an initial partition the cumulative score is the score itself.
INSERT OVERWRITE TABLE ${similar_item_table} PARTITION (${partition})
SELECT  i1.item AS item1
        ,i2.item AS item2
        ,s.score AS cumulative_score
        ,s.score
FROM    (
            SELECT  iid1 AS id1
                    ,iid2 AS id2
                    ,score
            FROM    ${sim_score_table}
            WHERE   score >= ${sim_score_threshold}
            UNION ALL
            SELECT  iid2 AS id1
                    ,iid1 AS id2
                    ,score
            FROM    ${sim_score_table}
            WHERE   score >= ${sim_score_threshold}
        ) s
JOIN    ${item_id_table} i1
ON      s.id1 = i1.iid
JOIN    ${item_id_table} i2
ON      s.id2 = i2.iid
;
