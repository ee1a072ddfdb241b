-- One row per item of the graph: its popularity is the number of sessions linked to it.
INSERT OVERWRITE TABLE ${item_popularity}
SELECT  iid
        ,CAST(COUNT(1) AS DOUBLE) AS popularity
FROM    ${bipartite_graph_table}
GROUP BY iid
;
