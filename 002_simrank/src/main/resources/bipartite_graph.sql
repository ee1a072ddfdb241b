-- Categorifying, step 4: the session-item graph on ids. Columns 0 and 1 are qid and iid (the evidence
-- job reads them by position), then the weight, then the category when one is configured.
CREATE TABLE IF NOT EXISTS ${bipartite_graph_table} LIFECYCLE 3 AS
SELECT  q.qid
        ,i.iid
        ,b.weight
        ${category}
FROM    ${bhv_table} b
JOIN    ${query_id_table} q
ON      b.${query_column} = q.query
JOIN    ${item_id_table} i
ON      b.${item_column} = i.item
;
