-- Incremental start: the item similarity scores of an earlier output partition, mapped to today's
-- item ids, seed the item score matrix. Like the score tables the multiplies write, it holds the
-- lower triangle (row_idx > col_idx) and the diagonal of 1.0 for every item.
INSERT OVERWRITE TABLE ${output_table}
SELECT  row_idx
        ,col_idx
        ,score
FROM    (
            SELECT  i1.iid AS row_idx
                    ,i2.iid AS col_idx
                    ,s.score
            FROM    (
                        SELECT  item1
                                ,item2
                                ,score
                        FROM    ${input_table}
                        WHERE   ${partition}
                    ) s
            JOIN    ${item_id_table} i1
            ON      s.item1 = i1.item
            JOIN    ${item_id_table} i2
            ON      s.item2 = i2.item
            WHERE   i1.iid > i2.iid
            UNION ALL
            SELECT  iid AS row_idx
                    ,iid AS col_idx
                    ,CAST(1.0 AS DOUBLE) AS score
            FROM    ${item_id_table}
        ) t
;
