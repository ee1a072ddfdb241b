-- With a category column: each edge weight is scaled by the share that the edge's category has in
-- its session's total weight, so a session's stray visits to other categories count less.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  qid
        ,iid
        ,weight * SUM(weight) OVER (PARTITION BY qid, category) / SUM(weight) OVER (PARTITION BY qid) AS weight
        ,category
FROM    ${bipartite_graph_table}
;
