-- Categorifying, step 1: the input behaviour table becomes one row per (session, item) pair, keeping
-- the input's own column names and types. The weight is the sum of the normalizer expression over
-- the pair's rows; rows with a NULL session, item or category are left out, and so are pairs whose
-- weight stays below the threshold. A table that already exists (a resumed job) is kept as it is.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  ${query_column}
        ,${item_column}
        ,CAST(SUM(${weight_column}) AS DOUBLE) AS weight
        ${cate_column}
FROM    ${input_table}
WHERE   ${query_column} IS NOT NULL
AND     ${item_column} IS NOT NULL
${cate_not_null}
${pt}
GROUP BY ${query_column}
         ,${item_column}
         ${cate_column}
HAVING  SUM(${weight_column}) >= ${threshold}
;
