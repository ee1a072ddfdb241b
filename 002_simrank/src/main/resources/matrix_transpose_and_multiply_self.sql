-- C = A^T * A on a sparse (row_idx, col_idx, score) table; an extra join condition may keep one
-- triangle of C. Sums are scaled by the decay factor; the diagonal takes the given value and is kept
-- whatever the threshold.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  row_idx
        ,col_idx
        ,CASE WHEN row_idx = col_idx THEN ${diag} ELSE score END AS score
FROM    (
            SELECT  A.i AS row_idx
                    ,B.j AS col_idx
                    ,SUM(A.score * B.score) * ${decay_factor} AS score
            FROM    (
                        SELECT  col_idx AS i, row_idx AS j, score
                        FROM    ${matrixA}
                    ) A
            JOIN    (
                        SELECT  row_idx AS i, col_idx AS j, score
                        FROM    ${matrixA}
                    ) B
            ON      A.j = B.i ${WHERE}
            GROUP BY A.i, B.j
        ) C
WHERE   row_idx = col_idx OR score >= ${threshold}
;
