-- Session pairs with their SimRank++ score, both ways round, mapped back to the input's session values.
INSERT OVERWRITE TABLE ${similar_query_table} ${partition}
SELECT  q1.query AS query1
        ,q2.query AS query2
        ,s.score
FROM    (
            SELECT  qid1 AS id1
                    ,qid2 AS id2
                    ,score
            FROM    ${sim_score_table}
            UNION ALL
            SELECT  qid2 AS id1
                    ,qid1 AS id2
                    ,score
            FROM    ${sim_score_table}
        ) s
JOIN    ${query_id_table} q1
ON      s.id1 = q1.qid
JOIN    ${query_id_table} q2
ON      s.id2 = q2.qid
;
