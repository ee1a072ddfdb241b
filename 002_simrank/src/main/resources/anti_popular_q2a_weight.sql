-- Popular items are damped: every q2a weight (row_idx = qid, col_idx = iid) is divided by the square
-- root of its item's popularity.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  w.row_idx
        ,w.col_idx
        ,w.score / SQRT(p.popularity) AS score
FROM    ${weight_matrix} w
JOIN    ${item_popularity} p
ON      w.col_idx = p.iid
WHERE   w.node_type = 1
;
