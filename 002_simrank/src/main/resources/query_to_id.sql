-- Categorifying, step 2: every distinct session value gets a dense id qid = 0, 1, ..., in the order of
-- the values, so the number of sessions is max(qid) + 1.
CREATE TABLE IF NOT EXISTS ${query_id_table} LIFECYCLE 3 AS
SELECT  query
        ,CAST(ROW_NUMBER() OVER (ORDER BY query) - 1 AS BIGINT) AS qid
FROM    (
            SELECT  DISTINCT ${query_column} AS query
            FROM    ${bhv_table}
        ) t
;
