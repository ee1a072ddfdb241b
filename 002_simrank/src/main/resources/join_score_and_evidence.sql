-- SimRank++: the off-diagonal similarity scores times the pair's evidence; a pair without common
-- neighbours takes the default evidence. Score matrix and evidence table store the same triangle.
CREATE TABLE IF NOT EXISTS ${simrank_score_table} LIFECYCLE 3 AS
SELECT  s.row_idx AS ${id1}
        ,s.col_idx AS ${id2}
        ,s.score * COALESCE(e.evidence, ${default_evidence}) AS score
FROM    ${similarity_table} s
LEFT OUTER JOIN ${evidence_table} e
ON      s.row_idx = e.${id1}
AND     s.col_idx = e.${id2}
WHERE   s.row_idx <> s.col_idx
;
