/*
 * Holds a pair of long matrix indices and copies them from or into the first two bigint columns of
 * a record, in the same order.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.data.Record;

/**
 * Index of Element in Matrix
 *
 */
public class IndexPair {
	
	public long index1, index2;
	
	public IndexPair() {
	}
	
	public IndexPair(long i1, long i2) {
		this.index1 = i1;
		this.index2 = i2;
	}
	
	public IndexPair(Record row) {
		this.index1 = row.getBigint(0);
		this.index2 = row.getBigint(1);
	}
	
	public Record convertToRecord(Record row) {
		row.setBigint(0, index1);
		row.setBigint(1, index2);
		return row;
	}
}
