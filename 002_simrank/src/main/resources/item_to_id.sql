-- Categorifying, step 3: every distinct item value gets a dense id iid = 0, 1, ..., in the order of
-- the values, so the number of items is max(iid) + 1.
CREATE TABLE IF NOT EXISTS ${item_id_table} LIFECYCLE 3 AS
SELECT  item
        ,CAST(ROW_NUMBER() OVER (ORDER BY item) - 1 AS BIGINT) AS iid
FROM    (
            SELECT  DISTINCT ${item_column} AS item
            FROM    ${bhv_table}
        ) t
;
