# -*- coding: utf-8 -*-
# Python UDTF SpreadProb, registered as function simrank_spread_prob (weight_matrix.sql).
# Input: one row node of the bipartite graph with its edges, "col:weight:col_weight_sum,...".
# Output: one row per edge, the weighted SimRank transition weight
#   score = spread * weight / col_weight_sum, where spread = exp(-variance of the node's edge weights).
import math

from odps.udf import annotate
from odps.udf import BaseUDTF


@annotate('bigint,bigint,string->bigint,bigint,double,bigint')
class SpreadProb(BaseUDTF):

    def process(self, node_type, row_idx, edges):
        if row_idx is None or not edges:
            return
        cols = []
        weights = []
        sums = []
        for edge in edges.split(','):
            col, weight, col_sum = edge.split(':')
            cols.append(int(col))
            weights.append(float(weight))
            sums.append(float(col_sum))
        n = len(weights)
        mean = sum(weights) / n
        variance = sum((w - mean) * (w - mean) for w in weights) / n
        spread = math.exp(-variance)
        for col, weight, col_sum in zip(cols, weights, sums):
            if col_sum <= 0:
                continue
            self.forward(row_idx, col, spread * weight / col_sum, node_type)
