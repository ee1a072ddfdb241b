-- C = A * B on sparse (row_idx, col_idx, score) tables: A's columns may come swapped (A transposed)
-- or with its mirror appended, and an extra join condition may keep one triangle of C. Sums are
-- scaled by the decay factor; the diagonal takes the given value and is kept whatever the threshold.
CREATE TABLE IF NOT EXISTS ${output_table} LIFECYCLE 3 AS
SELECT  row_idx
        ,col_idx
        ,CASE WHEN row_idx = col_idx THEN ${diag} ELSE score END AS score
FROM    (
            SELECT  A.i AS row_idx
                    ,B.j AS col_idx
                    ,SUM(A.score * B.score) * ${decay_factor} AS score
            FROM    (
                        SELECT  ${row_idx} AS i, ${col_idx} AS j, score
                        FROM    ${matrixA}${transpose}
                    ) A
            JOIN    (
                        SELECT  row_idx AS i, col_idx AS j, score
                        FROM    ${matrixB}
                    ) B
            ON      A.j = B.i ${WHERE}
            GROUP BY A.i, B.j
        ) C
WHERE   row_idx = col_idx OR score >= ${threshold}
;
