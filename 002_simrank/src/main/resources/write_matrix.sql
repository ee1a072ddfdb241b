-- A sparse matrix table (row_idx, col_idx, score) from literal (row, col, value) tuples; a cell given
-- more than once holds the sum of its values. The optional column normalization is appended to score.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  row_idx
        ,col_idx
        ,score${col_norm}
FROM    (
            SELECT  CAST(row_idx AS BIGINT) AS row_idx
                    ,CAST(col_idx AS BIGINT) AS col_idx
                    ,CAST(SUM(score) AS DOUBLE) AS score
            FROM    VALUES ${values} t(row_idx, col_idx, score)
            GROUP BY row_idx, col_idx
        ) m
;
