-- Compares two sparse products cell by cell and counts, in order: cells only in the first, cells only
-- in the second, cells whose scores differ beyond rounding, cells stored twice in the first, and
-- cells stored twice in the second. Equal products give five zeros.
SELECT  COUNT_IF(nb = 0) AS only_in_a
        ,COUNT_IF(na = 0) AS only_in_b
        ,COUNT_IF(na > 0 AND nb > 0 AND ABS(sa - sb) > 1e-6 * (1.0 + ABS(sa))) AS score_differs
        ,COUNT_IF(na > 1) AS repeated_in_a
        ,COUNT_IF(nb > 1) AS repeated_in_b
FROM    (
            SELECT  row_idx
                    ,col_idx
                    ,SUM(CASE WHEN src = 'a' THEN 1 ELSE 0 END) AS na
                    ,SUM(CASE WHEN src = 'b' THEN 1 ELSE 0 END) AS nb
                    ,SUM(CASE WHEN src = 'a' THEN score ELSE 0.0 END) AS sa
                    ,SUM(CASE WHEN src = 'b' THEN score ELSE 0.0 END) AS sb
            FROM    (
                        SELECT  row_idx, col_idx, score, 'a' AS src
                        FROM    ${matrixA}
                        UNION ALL
                        SELECT  row_idx, col_idx, score, 'b' AS src
                        FROM    ${matrixB}
                    ) t
            GROUP BY row_idx, col_idx
        ) c
;
