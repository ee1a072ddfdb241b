/*
 * Multiplies two sparse matrices, stored as (row, col, value) table rows, as a blocked MapReduce
 * job, with options to transpose A, to form Xᵀ·X from one table, and to apply SimRank handling of
 * diagonals and symmetry. runJob reads the sizes and block sizes from the configuration, picks one
 * of three block strategies, writes that choice back into the configuration and submits a job
 * whose tasks each reload the static settings through init. Job1Mapper gives each entry a block
 * key and copies it to every block product that needs it. Job1Partitioner sends all keys of one
 * block pair to one reducer, and Job1Reducer builds one sorted block, multiplies the other
 * operand's entries against it and writes the results. Strategies 2 and 3 write per-k-block
 * partial products that DoubleSumReducer sums, while strategy 4 sums across k-blocks inside
 * Job1Reducer and writes the final table directly.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.Partitioner;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.pipeline.Pipeline;
import com.aliyun.odps.utils.CommonUtils;
import com.aliyun.pai.simrank.matrix.DOKMatrix;
import com.aliyun.pai.simrank.matrix.DOKQuantizeMatrix;
import com.aliyun.pai.simrank.matrix.DOKShortQuantizeMatrix;
import com.aliyun.pai.simrank.matrix.DenseMatrix;
import com.aliyun.pai.simrank.matrix.SparseMatrix;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MatrixMultiply {
  /**
   * Block layout in use: 2 keys by (ib, kb, jb), 3 by (kb, jb, ib), 4 by (ib, jb, kb, m); mappers
   * and reducers throw on any other value.
   */
  private static int strategy;
  
  private static long I;
  private static long K;
  private static long J;
  
  private static int IB;
  private static int KB;
  private static int JB;
  
  private static int NIB;
  private static int NKB;
  private static int NJB;
  
  /**
   * threshold drops off-diagonal results below it in emit and sums below it in DoubleSumReducer;
   * decay_factor scales each product only when it is below 1.
   */
  private static double decay_factor;
  private static double threshold;
  private static boolean transpose_multiply_self;
  private static boolean transposeA;
  private static boolean symmetrical_result;
  private static boolean simrank;
  private static boolean quantize;
  
  /**
   * Fills the shared static settings from a job configuration; every mapper and reducer calls it
   * in setup, so each task sees the values runJob wrote. Block counts are ceilings, e.g. I=50000
   * and IB=20000 give (49999/20000)+1 = 3.
   */
  private static void init(Configuration conf) {
    strategy = conf.getInt("MatrixMultiply.strategy", 3);
    I = conf.getLong("MatrixMultiply.I", 0L);
    K = conf.getLong("MatrixMultiply.K", 0L);
    J = conf.getLong("MatrixMultiply.J", 0L);
    IB = conf.getInt("MatrixMultiply.IB", 20000);
    KB = conf.getInt("MatrixMultiply.KB", 20000);
    JB = conf.getInt("MatrixMultiply.JB", 20000);
    threshold = conf.getFloat("MatrixMultiply.threshold", 0);
    decay_factor = conf.getFloat("MatrixMultiply.decay_factor", 1.0f);
    transpose_multiply_self = conf.getBoolean("MatrixMultiply.transpose_multiply_self", false);
    transposeA = conf.getBoolean("MatrixMultiply.transposeA", false);
    symmetrical_result = conf.getBoolean("symmetrical_result", false);
    simrank = conf.getBoolean("simrank", false);
    quantize = conf.getBoolean("quantize", false);
    
    NIB = (int)((I - 1) / IB + 1);
    NKB = (int)((K - 1) / KB + 1);
    NJB = (int)((J - 1) / JB + 1);
    
    System.out.println("   strategy = " + strategy);
    
    System.out.println("   simrank = " + simrank);
    System.out.println("   quantize = " + quantize);
    
    System.out.println("   I = " + I);
    System.out.println("   K = " + K);
    System.out.println("   J = " + J);

    System.out.println("   IB = " + IB);
    System.out.println("   KB = " + KB);
    System.out.println("   JB = " + JB);
    
    System.out.println("   NIB = " + NIB);
    System.out.println("   NKB = " + NKB);
    System.out.println("   NJB = " + NJB);

    System.out.println("   transA = " + transposeA);
    System.out.println("   transpose_myself = " + transpose_multiply_self);
    System.out.println("   symm_result  = " + symmetrical_result);
    System.out.println("   threshold = " + threshold);
    System.out.println("   decay factor = " + decay_factor);
  }

  /**
   * One matrix entry, held as offsets inside its block rather than as global indices so both fit
   * in int; compareTo orders by row, then column, then value, which is the row-major order build
   * needs for a B block.
   */
  private static class Value implements Comparable<Value> {
    public int rowIndex;
    public int colIndex;
    public double v;

    public Value() {}
    
    /**
     * Reads columns 0, 1 and 2 of a map output value record, the layout that convertToRecord
     * writes.
     */
    public Value(Record record) {
    	rowIndex = (int)record.getBigint(0).longValue();
    	colIndex = (int)record.getBigint(1).longValue();
    	v = record.getDouble(2);
    }

    public void convertToRecord(Record record) {
    	record.setBigint(0, (long)rowIndex);
    	record.setBigint(1, (long)colIndex);
    	record.setDouble(2, v);
    }
    
    public int compareTo(Value o) {
      if (rowIndex != o.rowIndex) {
        return rowIndex < o.rowIndex ? -1 : 1;
      }
      if (colIndex != o.colIndex) {
        return colIndex < o.colIndex ? -1 : 1;
      }
      return Double.compare(v, o.v);
    }
  }

  /**
   * Turns each input entry into one or more (block key, Value) pairs, copying an entry to every
   * output block that needs it, so that a reducer receives both operands of each block product it
   * owns.
   */
  private static class Job1Mapper extends MapperBase {
    private boolean matrixA;
    private Record key;
    private Record value;

    public void setup(TaskContext context) throws IOException {
      Configuration conf = context.getJobConf();
      init(conf);
      TableInfo inputTbl = context.getInputTableInfo();
      String inputLabel = inputTbl.getLabel();
      // convertToTableInfo labels only the A input "matrixA"; every other input is treated as B.
      matrixA = inputLabel.equalsIgnoreCase("matrixA");
      
      key = context.createMapOutputKeyRecord();
      value = context.createMapOutputValueRecord();
    }

    private void badIndex(long index, long dim, String msg) throws IOException {
      String strMsg = "Invalid " + msg + ": " + index + " , max dim is " + dim;
      System.err.println(strMsg);
      throw new IOException(strMsg);
    }

    /**
     * Strategy 2: an A entry goes once under (ib, kb, -1), and a B entry is copied under (ib, kb,
     * jb) for every ib. The -1 marker sorts ahead of every real jb, so the reducer builds the A
     * block of (ib, kb) before the B blocks it multiplies. Each reducer result is C(ib, jb)
     * restricted to one kb.
     */
    private void emitWithStrategy2(TaskContext ctx, long i, long k, long j, double v) throws IOException {
      Value val = new Value();
      val.v = v;
      if (matrixA) {
        key.setBigint(0, i / IB);
        key.setBigint(1, k / KB);
        key.setBigint(2, -1L);
        val.rowIndex = (int)(i % IB);
        val.colIndex = (int)(k % KB);
        
        val.convertToRecord(value);
        ctx.write(key, value);
      } else {
        key.setBigint(1, k / KB);
        key.setBigint(2, j / JB);

        val.rowIndex = (int)(k % KB);
        val.colIndex = (int)(j % JB);
        val.convertToRecord(value);
        
        for (int ib = 0; ib < NIB; ++ib) {
          key.setBigint(0, (long)ib);
          ctx.write(key, value);
        }
      }
    }

    /**
     * Strategy 3 mirrors strategy 2 with keys (kb, jb, ib): A entries are copied to every jb, and
     * the B block carries the -1 marker, so the B block of (kb, jb) is built first and each A
     * block is multiplied against it.
     */
    private void emitWithStrategy3(TaskContext ctx, long i, long k, long j, double v) throws IOException {
      Value val = new Value();
      val.v = v;
      if (matrixA) {
        key.setBigint(0,  k / KB);
        key.setBigint(2,  i / IB);
        val.rowIndex = (int)(i % IB);
        val.colIndex = (int)(k % KB);

        for (int jb = 0; jb < NJB; ++jb) {
        	key.setBigint(1, (long)jb);
        	val.convertToRecord(value);
        	ctx.write(key, value);
        }
      } else {
    	key.setBigint(0, k / KB);
    	key.setBigint(1, j / JB);
    	key.setBigint(2, -1L);
    	val.rowIndex = (int)(k % KB);
    	val.colIndex = (int)(j % JB);

    	val.convertToRecord(value);
        ctx.write(key, value);
      }
    }

    /**
     * Strategy 4 uses the key (ib, jb, kb, m), with m=0 for B and 1 for A. A is copied across all
     * jb and B across all ib, so one reducer holds every kb of an (ib, jb) pair and can sum the
     * full product itself. With m=0, each B block sorts before the A block that has the same kb.
     */
    private void emitWithStrategy4(TaskContext ctx, long i, long k, long j, double v) throws IOException {
      Value val = new Value();
      val.v = v;
      if (matrixA) {
    	key.setBigint(3, 1L);
    	key.setBigint(0, i / IB);
    	key.setBigint(2, k / KB);
    	val.rowIndex = (int)(i % IB);
    	val.colIndex = (int)(k % KB);
        val.convertToRecord(value);

        for (int jb = 0; jb < NJB; ++jb) {
        	key.setBigint(1, (long)jb);
        	ctx.write(key, value);
        }
      } else {
    	key.setBigint(3, 0L);
	    key.setBigint(1, j / JB);
        key.setBigint(2, k / KB);

        val.rowIndex = (int)(k % KB);
        val.colIndex = (int)(j % JB);
        val.convertToRecord(value);

        for (int ib = 0; ib < NIB; ++ib) {
        	key.setBigint(0, (long)ib);
        	ctx.write(key, value);
        }
      }
    }

    /**
     * Computes Xᵀ·X from a single table. Each input entry (r, c) is emitted once as the A entry
     * (c, r) and once as the B entry (r, c), using the same key layouts as the strategy methods,
     * so no second table is read.
     */
    public void map_transpose_multiply_self(IndexPair indexPair, 
                                             double v, TaskContext ctx) throws IOException {
      long i = indexPair.index2;
      if (i < 0 || i >= I) {
        badIndex(i, I, "A row index");
      }

      long k = indexPair.index1;
      if (k < 0 || k >= K) {
        badIndex(k, K, "A column index");
      }

      // k2 and j repeat the index fields without swapping them, which makes the second emission
      // the untransposed copy of the entry.
      long k2 = indexPair.index1;
      long j = indexPair.index2;

      Value val = new Value();
      val.v = v;
      switch (strategy) {
      case 2: {
        key.setBigint(0, i / IB);
        key.setBigint(1, k / KB);
        key.setBigint(2, -1L);
        val.rowIndex = (int)(i % IB);
        val.colIndex = (int)(k % KB);
        
        val.convertToRecord(value);
        ctx.write(key, value);

        key.setBigint(1, k2 / KB);
        key.setBigint(2, j / JB);
        val.rowIndex = (int)(k2 % KB);
        val.colIndex = (int)(j % JB);

        val.convertToRecord(value);
        for (int ib = 0; ib < NIB; ++ib) {
          key.setBigint(0, (long)ib);
          ctx.write(key, value);
        }
      }
        break;
      case 3:
    	key.setBigint(0, k / KB);
    	key.setBigint(2, i / IB);
        val.rowIndex = (int)(i % IB);
        val.colIndex = (int)(k % KB);
        
        val.convertToRecord(value);
        for (int jb = 0; jb < NJB; ++jb) {
        	key.setBigint(1, (long)jb);
        	ctx.write(key, value);
        }
        key.setBigint(0, k2 / KB);
        key.setBigint(1, j / JB);
      	key.setBigint(2, -1L);

      	val.rowIndex = (int)(k2 % KB);
      	val.colIndex = (int)(j % JB);
        val.convertToRecord(value);
        ctx.write(key, value);
        break;
      case 4: {
        key.setBigint(0, i / IB);
      	key.setBigint(2, k / KB);
      	key.setBigint(3, 1L);

      	val.rowIndex = (int)(i % IB);
      	val.colIndex = (int)(k % KB);
	    val.convertToRecord(value);
        for (int jb = 0; jb < NJB; ++jb) {
        	key.setBigint(1, (long)jb);
        	ctx.write(key, value);
        }

        key.setBigint(1, j / JB);
        key.setBigint(2, k2 / KB);
        key.setBigint(3, 0L);
        val.rowIndex = (int)(k2 % KB);
        val.colIndex = (int)(j % JB);
        val.convertToRecord(value);

        for (int ib = 0; ib < NIB; ++ib) {
          key.setBigint(0, (long)ib);
          ctx.write(key, value);
        }
      }
        break;
      default:
    	System.err.println("Invalid strategy = " + strategy);
        throw new IOException("invalid strategy: " + strategy);
      }
    }

    /**
     * Reads the index pair and the value in column 2, orients the entry as A or B, checks each
     * index against its dimension (badIndex throws, which fails the task), then emits keys by
     * strategy.
     */
    public void map(long key, Record record, TaskContext context) throws IOException {
      IndexPair indexPair = new IndexPair(record);
      double value = record.getDouble(2);

      if (transpose_multiply_self) {
        map_transpose_multiply_self(indexPair, value, context);
        return;
      }
      
      long i = 0, j = 0, k = 0;
      if (matrixA) {
        // With transposeA, the stored (index1, index2) is read as (k, i), so the table holds Aᵀ.
        if (transposeA) {
          i = indexPair.index2;
          k = indexPair.index1;
        } else {
          i = indexPair.index1;
          k = indexPair.index2;
        }
        if (i < 0 || i >= I) {
          badIndex(i, I, "A row index");
        }
        if (k < 0 || k >= K) {
          badIndex(k, K, "A column index");
        }
      } else {
    	k = indexPair.index1;
        if (k < 0 || k >= K) {
          badIndex(k, K, "B row index");
        }
        j = indexPair.index2;
        if (j < 0 || j >= J) {
          badIndex(j, J, "B column index");
        }
      }

      switch (strategy) {
      case 2:
        emitWithStrategy2(context, i, k, j, value);
        break;
      case 3:
        emitWithStrategy3(context, i, k, j, value);
        break;
      case 4:
        emitWithStrategy4(context, i, k, j, value);
        break;
      default:
        System.err.println("Invalid strategy = " + strategy);
        throw new IOException("invalid strategy: " + strategy);
      }

      // For simrank without a symmetrical result, each off-diagonal A entry is emitted a second
      // time with i and k swapped, which adds the mirrored entry (k, i), transposed or not.
      if (simrank && matrixA && !symmetrical_result) {
        if (i != k) {
          long t = i;
          i = k;
          k = t;
          switch (strategy) {
          case 2:
            emitWithStrategy2(context, i, k, j, value);
            break;
          case 3:
            emitWithStrategy3(context, i, k, j, value);
            break;
          case 4:
            emitWithStrategy4(context, i, k, j, value);
            break;
          default:
            System.err.println("Invalid strategy = " + strategy);
            throw new IOException("invalid strategy: " + strategy);
          }
        }
      }
    }
  }

  /**
   * Sends every key that shares the strategy's grouping pair to one reducer: (ib, kb) for 2, (kb,
   * jb) for 3 and (ib, jb) for 4. This is what lets a reducer keep a built block for the keys that
   * follow. For example, strategy 2 with NKB=3, ib=1 and kb=2 gives 5 mod numPartitions.
   */
  private static class Job1Partitioner extends Partitioner {
    public int getPartition(Record key, Record value, int numPartitions) {
      switch (strategy) {
	    case 2: {
	      int ib = (int)key.getBigint(0).longValue(); 
	      int kb = (int)key.getBigint(1).longValue();
	      return (ib * NKB + kb) % numPartitions;
	    }
	    case 3: {
	      int kb = (int)key.getBigint(0).longValue(); 
	      int jb = (int)key.getBigint(1).longValue();
	      return (jb * NKB + kb) % numPartitions;
	    }
	    case 4: {
	      int ib = (int)key.getBigint(0).longValue(); 
	      int jb = (int)key.getBigint(1).longValue(); 
	      return (ib * NJB + jb) % numPartitions;
	    }
	    default:
	      return 0;
	    }
    }
  }

  /**
   * Keeps one sorted block (earlyMatrix) with a table of run starts (indices), multiplies each
   * following block of the other operand into resultMatrix in local block coordinates, and
   * converts to global indices on emit.
   */
  public static class Job1Reducer extends ReducerBase {
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    private List<Value> earlyMatrix;
    /**
     * indices[x] is the position in earlyMatrix of the first entry with k-offset x, and
     * indices[x+1] ends that run, so KB+1 slots cover offsets 0 to KB-1.
     */
    private int[] indices;  // [0, earlyMatrix.size()]
    private SparseMatrix resultMatrix;
    /**
     * Block indices of the block held in earlyMatrix (strategies 2 and 3) or of the (ib, jb) pair
     * being accumulated (strategy 4); -1 means none yet.
     */
    private long sib = -1, skb = -1, sjb = -1;
    private Record outputKey;
    private Record outputValue;

    public void setup(TaskContext context) throws IOException {
      Configuration conf = context.getJobConf();
      init(conf);
      // The dense test computes 4*IB*JB/2^30 and needs it below 11; IB=JB=20000 gives
      // 1.6e9/1073741824 ≈ 1.49, so a DenseMatrix is used. Otherwise quantized or plain DOK
      // matrices are used, the short variant only when both block edges are at most 65536.
      if (simrank && 4. * IB * JB / (1L << 30) < 11) {
        resultMatrix = new DenseMatrix(IB, JB);
        System.out.println("   use DenseMatrix");
      } else if (simrank && quantize) {
        if (IB <= 65536 && JB <= 65536) { // use short 
          resultMatrix = new DOKShortQuantizeMatrix(1000 * IB);
          System.out.println("   use DOKShortQuantizeMatrix");
        } else {
          resultMatrix = new DOKQuantizeMatrix(1000 * IB);
          System.out.println("   use DOKQuantizeMatrix");
        }
      } else {
        resultMatrix = new DOKMatrix(1000 * IB);
        System.out.println("   use DOKMatrix");
      }

      if (strategy == 2) {
        earlyMatrix = new ArrayList<Value>(3 * IB);
      } else {
        earlyMatrix = new ArrayList<Value>(3 * KB);
      }
      indices = new int[KB + 1];
      // Strategy 4 has no summing stage after this reducer, so it writes whole output rows; the
      // other strategies write key and value records that the pipeline passes on to
      // DoubleSumReducer.
      if (strategy == 4) {
    	outputKey = context.createOutputRecord(); 
      } else {
        outputKey = context.createOutputKeyRecord();
      }
      outputValue = context.createOutputValueRecord();
    }

    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
      long ib, kb, jb;
      switch (strategy) {
      case 2:
    	ib = key.getBigint(0); 
    	kb = key.getBigint(1); 
    	jb = key.getBigint(2);
        // A negative jb marks the A block: its (ib, kb) is stored and A is built column-sorted, so
        // each B entry can find the A column that matches its row.
        if (jb < 0) {
          sib = ib; skb = kb;
          build(values, false);
        } else {
          // B is copied to every ib, so a B block whose (ib, kb) differs from the last built A
          // block had no A entries for that pair; its products would all be zero, so it is
          // skipped.
          if (ib != sib || kb != skb) {
            String last = String.format("(%d,%d)", sib, skb);
            String cur = String.format("(%d,%d,%d)", ib, kb, jb);
            System.out.println("(strategy=2) Invalid block index: " + cur + ", last block index:" + last);
            System.out.flush();
            return;
          }
          multiplyAndEmit(context, values, ib, jb, false);
        }
        break;
      case 3:
    	kb = key.getBigint(0);
        jb = key.getBigint(1);
        ib = key.getBigint(2);
        // A negative ib marks the B block of (kb, jb); it is built row-sorted, so each A entry
        // finds the B row that matches its column.
        if (ib < 0) {
          skb = kb; sjb = jb;
          build(values, true);
          System.out.println("build block: <" + skb + "," + sjb + ">");
          System.out.flush();
        } else {
          // A is copied to every jb, so an A block with no matching built B block could only
          // produce zeros and is skipped.
          if (kb != skb || jb != sjb) {
            String last = String.format("(%d,%d)", skb, sjb);
            String cur = String.format("(%d,%d,%d)", ib, kb, jb);
            System.out.println("(strategy=3) Invalid block index: " + cur + ", last block index:" + last);
            return;
          }
          multiplyAndEmit(context, values, ib, jb, true);
        }
        break;
      case 4: {
        ib = key.getBigint(0);
        jb = key.getBigint(1);
        kb = key.getBigint(2);
        int isMatA = key.getBigint(3).intValue();

        // A new (ib, jb) pair means the previous pair has seen all its kb blocks, so its
        // accumulated result is written first. Setting skb to -1 keeps an A block from being
        // multiplied against the previous pair's B block.
        if (ib != sib || jb != sjb) {
          if (sib != -1) {
            emit(context, sib, sjb);
          }
          sib = ib;
          sjb = jb;
          skb = -1;
        }

        String block = String.format("<%d,%d,%d>", ib, jb, kb);
        // m=0 marks the B block of this kb; A blocks (m=1) with no B block for the same kb are
        // skipped, as their products are zero.
        if (isMatA == 0) {
          skb = kb;
          build(values, true);
          String time = "[" + sdf.format(new Date()) + "] ";
          System.out.println(time + "build block matrix " + block + " with " + earlyMatrix.size() + " entries");
        } else {
          if (kb != skb) {
            return;
          }
          // multiplyAndSum adds into resultMatrix without clearing it, so the products from every
          // kb block of this (ib, jb) accumulate until emit.
          long cnt = multiplyAndSum(context, values, ib, jb, true);
          String time = "[" + sdf.format(new Date()) + "] ";
          System.out.println(time + "multiply block matrix " + block + " with " + cnt + " values");
        }
        System.out.flush();
        context.progress();
      }
      break;
      default:
        throw new IOException("invalid strategy: " + strategy);
      }
    }

    /**
     * In strategy 4, the last (ib, jb) pair has no following key to trigger its emit, so it is
     * written here.
     */
    public void cleanup(TaskContext context) throws IOException {
      if (strategy == 4 && sib != -1) {
        emit(context, sib, sjb);
      }
    }

    /**
     * Loads one block into earlyMatrix and sorts it so that entries sharing a k-offset are
     * contiguous: row-major for B, column-major for A. It then fills indices with where each
     * k-offset's run starts.
     */
    private void build(Iterator<Record> valueList, boolean isMatB) {
      if (!valueList.hasNext()) {
        System.out.println("Error in build: <no value in valueList>");
        System.out.flush();
        return;
      }
      earlyMatrix.clear();
      while (valueList.hasNext()) {
        Value value = new Value(valueList.next());
        earlyMatrix.add(value);
      }

      if (isMatB) {
        Collections.sort(earlyMatrix);
      } else {
    	// sort by column first, then by row
        earlyMatrix.sort((Value o1, Value o2) -> {
          if (o1.colIndex != o2.colIndex) {
            return o1.colIndex < o2.colIndex ? -1 : 1;
          }
          if (o1.rowIndex != o2.rowIndex) {
            return o1.rowIndex < o2.rowIndex ? -1 : 1;
          }
          return Double.compare(o1.v, o2.v);
        });
      }

      // build indices for earlyMatrix
      // indices[i] = j means earlyMatrix[j] stores the first
      // element in the i-th col(isMatB is false) / row(isMatB is true)
      int lastPos = 0;
      // Example with KB=4 and sorted k-offsets 0,0,2,2,2: indices becomes [0,2,2,5,5]. Offset 0
      // spans positions 0–1, offset 1 is empty (2 to 2), offset 2 spans 2–4 and offset 3 is empty.
      // The loops give skipped offsets the current position, which marks them as empty.
      int lastIndex = 0;
      Value value = earlyMatrix.get(0);
      int curIndex = (isMatB) ? value.rowIndex : value.colIndex;
      for (int i = lastIndex; i <= curIndex; ++i) {
        indices[i] = lastPos;
      }
      ++lastPos;
      lastIndex = curIndex;
      int size = earlyMatrix.size();
      for (int v = 1; v < size; ++v) {
        value = earlyMatrix.get(v);
        curIndex = (isMatB) ? value.rowIndex : value.colIndex;
        if (lastIndex == curIndex) {
          ++lastPos;
        } else {
          for (int i = lastIndex + 1; i <= curIndex; ++i) {
            indices[i] = lastPos;
          }
          ++lastPos;
          lastIndex = curIndex;
        }
      }
      // Gives every offset after the last one present, including indices[KB], the entry count, so
      // a lookup of offset KB-1 always has a valid end.
      for (int i = lastIndex + 1; i <= KB; ++i) {
        indices[i] = lastPos;
      }
    }

    /**
     * Converts each stored block cell to global indices (ib=2, IB=20000 and local row 7 give row
     * 40007). It drops off-diagonal values below threshold, writes the rest, and clears
     * resultMatrix for the next block.
     */
    private void emit(TaskContext context, long ib, long jb) throws IOException {
      long retCnt = 0;
      long filterCnt = 0;
      long ibase = ib * IB;
      long jbase = jb * JB;
      
      Iterator<SparseMatrix.Element> iterator = resultMatrix.iterator();
      while (iterator.hasNext()) {
        SparseMatrix.Element element = iterator.next();
        int blockRowIdx = element.rowId;
        int blockColIdx = element.colId;
        long rowIdx = ibase + blockRowIdx;
        long colIdx = jbase + blockColIdx;
        double value = element.value;

        if (!(rowIdx == colIdx) && value < threshold) {
          context.getCounter("MatMul", "filter_by_threshold").increment(1);
          ++filterCnt;
          continue;
        }

        outputKey.set(0, rowIdx);
        outputKey.set(1, colIdx);

        // For a symmetric SimRank result the diagonal is written as 1.0, whatever was summed.
        if (simrank && symmetrical_result && rowIdx == colIdx) {
          value = 1.0;
        }
        if (strategy == 4) {
          outputKey.set(2, value);
          context.write(outputKey);
        } else {
          outputValue.set(0, value);
          context.write(outputKey, outputValue);
        }
        ++retCnt;
      }
      resultMatrix.clear();
      String time = "[" + sdf.format(new Date()) + "] ";
      String block = String.format("<%d,%d>", sib, sjb);
      System.out.println(time + "emit block matrix " + block + " with " + retCnt + " values, filter " + filterCnt);
      System.out.flush();
    }
    
    /**
     * For each incoming entry, takes its k-offset (column for A, row for B) and finds the run of
     * matching earlyMatrix entries through indices. It multiplies the value pairs, scales each by
     * decay_factor when that is below 1, and adds nonzero products to resultMatrix. It returns how
     * many products were added.
     */
    private long multiplyAndSum(TaskContext ctx, Iterator<Record> values, long ib, long jb, boolean isMatA) {
      long resultCnt = 0;
      long ibase = ib * IB;
      long jbase = jb * JB;
      while (values.hasNext()) {
        Record record = values.next();
        Value tuple = new Value(record);
        int curIndex = isMatA ? tuple.colIndex : tuple.rowIndex;
        int start = indices[curIndex];
        int last = indices[curIndex + 1];
        for (int i = start; i < last; ++i) {
          Value another = earlyMatrix.get(i);
          
          int blockRowIdx, blockColIdx;
          if (isMatA) {
            blockRowIdx = tuple.rowIndex;
            blockColIdx = another.colIndex;
          } else {
            blockRowIdx = another.rowIndex;
            blockColIdx = tuple.colIndex;
          }
          long rowIdx = ibase + blockRowIdx;
          long colIdx = jbase + blockColIdx;
          
          // exploit result symmetric
          if (symmetrical_result && 
              (( isMatA && rowIdx < colIdx )
               || (!isMatA && rowIdx > colIdx))) {
            // The break relies on build's sort: for A tuples the B row is sorted by column, and
            // for B tuples the A column is sorted by row, so once one product lies past the
            // diagonal all later ones do. For example, global row 5 against B columns 3, 5 and 7
            // adds (5,3) and (5,5), then stops. Only one triangle is computed: col ≤ row for A
            // tuples and row ≤ col for B tuples.
            break;
          }
          
          double value = tuple.v * another.v;
          if (decay_factor < 1.0) {
            value *= decay_factor;
          }
          if (value != 0) {
            if (value > 1.0) {
              ctx.getCounter("MatMul", "value_greater_than_1").increment(1);
            }
            ++resultCnt;
            resultMatrix.add(blockRowIdx, blockColIdx, value);
          }
        }
      }
      return resultCnt;
    }

    /**
     * Used by strategies 2 and 3, where each reducer call completes one block product. That
     * product is emitted at once as a partial sum for DoubleSumReducer, and the work is skipped if
     * either side is empty.
     */
    private void multiplyAndEmit(TaskContext ctx, Iterator<Record> values, 
                                 long ib, long jb, boolean isMatA) throws IOException {
      if (earlyMatrix.isEmpty()) {
        System.out.println("early matrix is empty");
        System.out.flush();
        return;
      }

      if (!values.hasNext()) {
        System.out.println("current matrix is empty");
        System.out.flush();
        return;
      }

      multiplyAndSum(ctx, values, ib, jb, isMatA);
      emit(ctx, ib, jb);
    }
  }
  
  /**
   * Second pipeline stage for strategies 2 and 3: it sums the partial products of one (row, col)
   * from all k-blocks, reading column 0 of Job1Reducer's value record, and keeps the sum only when
   * it reaches threshold.
   */
  public static class DoubleSumReducer extends ReducerBase {
    private Record result;

    public void setup(TaskContext context) throws IOException {
      Configuration conf = context.getJobConf();
      init(conf);
      result = context.createOutputRecord();
    }
    
    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws java.io.IOException {
      IndexPair indexPair = new IndexPair(key);
      indexPair.convertToRecord(result);
      // Simrank diagonals of a symmetrical result are written as 1.0 whatever the partial sums are.
      if (simrank && symmetrical_result && indexPair.index1 == indexPair.index2) {
        result.set(2, 1.0);
        context.write(result);
        return;
      }
      double sum = 0;
      while (values.hasNext()) {
        sum += values.next().getDouble(0);
      }
      if (sum >= threshold) {
        result.set(2, sum);
        context.write(result);
      }
    }
  }

  /**
   * Formats a table as project.table/partition:label for logging, leaving out the project when
   * absent, the partition when empty and the label when it is "__default__".
   */
  public static String getTableInfo(TableInfo info) {
    if (null == info) {
      return "null";
    }

    String table = info.getTableName();
    if (info.getProjectName() != null) {
      table = info.getProjectName() + "." + table;
    }
    PartitionSpec pt = info.getPartitionSpec();
    if (!pt.isEmpty()) {
      table = table + "/" + pt;
    }
    String label = info.getLabel();
    if (!label.equals("__default__")) {
      table = table + ":" + label;
    }
    return table;
  }

  /**
   * Parses "table" or "table|partition spec" and gives the A input the label "matrixA", which
   * Job1Mapper checks to tell the inputs apart. A null name yields null (an absent B), and more
   * than one '|' ends the process.
   */
  public static TableInfo convertToTableInfo(String project, String table, boolean isMatA) {
    if (null == table) {
      return null;
    }
    String label = isMatA ? "matrixA" : "__default__";
    String[] ss = table.split("\\|");
    if (ss.length == 1) {
      return TableInfo.builder().projectName(project).tableName(ss[0]).label(label).build();
    } else if (ss.length == 2) {
      LinkedHashMap<String, String> map = CommonUtils.convertPartSpecToMap(ss[1]);
      return TableInfo.builder().projectName(project).tableName(ss[0])
          .partSpec(map).label(label).build();
    } else {
      System.err.println("Style of input: " + table + " is not right");
      System.exit(1);
    }
    return null;
  }

  public static int getStrategy() {
    return strategy;
  }

  /**
   * Validates the sizes, picks the strategy and reducer counts, builds and submits the job, then
   * blocks until it ends; it returns the instance ID on success and null on failure.
   */
  public static String runJob(Configuration conf, String matrixA, String matrixB,
                              String matrixC, long numA, long numB) throws OdpsException {
    System.out.println("************* MatrixMultiply (" + matrixC + ") "+ numA + " x " + numB + " *************");
      
    String project = conf.get("odps.project");
    TableInfo inputA = convertToTableInfo(project, matrixA, true);
    TableInfo inputB = convertToTableInfo(project, matrixB, false);
    TableInfo output = convertToTableInfo(project, matrixC, false);
    
    int R1 = conf.getInt("MatrixMultiply.R1", -1);

    // These static values serve only planning and logging in this process, since tasks reread them
    // in init. Block sizes default to 0 here, so an unset one fails the checks below.
    I = conf.getLong("MatrixMultiply.I", 0L);
    K = conf.getLong("MatrixMultiply.K", 0L);
    J = conf.getLong("MatrixMultiply.J", 0L);
    IB = conf.getInt("MatrixMultiply.IB", 0);
    KB = conf.getInt("MatrixMultiply.KB", 0);
    JB = conf.getInt("MatrixMultiply.JB", 0);

    // A block size below 1 leaves its count at 0 for the check below to report.
    NIB = IB < 1 ? 0 : (int)((I - 1) / IB + 1);
    NKB = KB < 1 ? 0 : (int)((K - 1) / KB + 1);
    NJB = JB < 1 ? 0 : (int)((J - 1) / JB + 1);

    strategy = conf.getInt("MatrixMultiply.strategy", -1);

    // MR is the number of distinct grouping pairs the partitioner can produce, which is the most
    // reducers that can receive work.
    int MR = 0;
    if (strategy == 2) {
      MR = NIB * NKB;
    } else if (strategy == 3) {
      MR = NKB * NJB;
    } else if (strategy == 4) {
      MR = NIB * NJB;
    } else {
      // When no strategy is set, this compares replication volume: strategy 3 copies every A entry
      // NJB times, and strategy 2 copies every B entry NIB times. For example, NJB=2 and NIB=5
      // with equal entry counts give 2·numA ≤ 5·numB, so strategy 3 is chosen.
      if ((long)NJB * numA <= (long)NIB * numB) {
        strategy = 3;
        MR = NKB * NJB;
      } else {
        strategy = 2;
        MR = NIB * NKB;
      }
    }
    // An unset or too large R1 becomes MR; then both reducer counts are capped by max_reducer_cnt.
    if (R1 <= 0 || R1 > MR) {
      R1 = MR;
    }

    int maxR = conf.getInt("max_reducer_cnt", 99999);
    if (R1 > maxR) {
      R1 = maxR;
    }
    int R2 = conf.getInt("MatrixMultiply.R2", -1);
    if (R2 > maxR) {
      R2 = maxR;
    }
    
    // Tasks read the strategy from the configuration, where init would otherwise default to 3, so
    // the chosen value must be written back.
    conf.setInt("MatrixMultiply.strategy", strategy);
      
    String tableA = getTableInfo(inputA);
    String tableB = getTableInfo(inputB);
    String tableC = getTableInfo(output);
    System.out.println("   matrixA = " + tableA);
    System.out.println("   matrixB = " + tableB);
    System.out.println("   matrixC = " + tableC);
      
    System.out.println("   strategy = " + strategy);
    System.out.println("   I = " + I);
    System.out.println("   K = " + K);
    System.out.println("   J = " + J);

    System.out.println("   IB = " + IB);
    System.out.println("   KB = " + KB);
    System.out.println("   JB = " + JB);
    System.out.println("   NIB = " + NIB);
    System.out.println("   NKB = " + NKB);
    System.out.println("   NJB = " + NJB);
    // === check
    if (R1 < -1) {
      throw new OdpsException("R1 must be >= -1");
    }
    if (R2 < -1) {
      throw new OdpsException("R2 must be >= -1");
    }
    if (I < 1) {
      throw new OdpsException("I must be >= 1");
    }
    if (K < 1) {
      throw new OdpsException("K must be >= 1");
    }
    if (J < 1) {
      throw new OdpsException("J must be >= 1");
    }

    if (IB < 1 || IB > I) {
      throw new OdpsException("IB must be >= 1 and <= I");
    }
    if (KB < 1 || KB > K) {
      throw new OdpsException("KB must be >= 1 and <= K");
    }
    if (JB < 1 || JB > J) {
      throw new OdpsException("JB must be >= 1 and <= J");
    }

    boolean transMulSelf = conf.getBoolean("MatrixMultiply.transpose_multiply_self", false);
    if (inputB == null && !transMulSelf) {
      throw new OdpsException("matrix B is empty. Do you want to set transpose_multiply_self?");
    }
    boolean symmResult = conf.getBoolean("symmetrical_result", false);
    if (transMulSelf && !symmResult) {
      System.out.println("[WARNING] transpose_multiply_self is set, but symmetrical_result is not");
    }

    // Scales the larger entry count by 10 and divides it by 2^20, then doubles splitSize until
    // that figure divided by splitSize is below 100000. For example, 1e10 entries give about
    // 95367, which divided by 64 is about 1490, so 64 stays.
    int splitSize = conf.getInt("odps.stage.mapper.split.size", 64);
    long maxM = Math.max(numA, numB) * 10 / 1024 / 1024;
    while (maxM/splitSize >= 100000) {
      splitSize *= 2;
    }
    System.out.println("   SplitSize = " + splitSize);
    
    Job job = new Job(conf);
    job.setSplitSize(splitSize); 

    int priority = conf.getInt("priority", -1);
    if (priority >= 0) {
      job.setInstancePriority(priority);
    }

    int reducerMemory = conf.getInt("MatrixMultiply.R1.memory", 12288);
    job.setMemoryForReducerJVM(reducerMemory);

    // Strategies 2 and 3 run the mapper, then Job1Reducer with R1 tasks, then DoubleSumReducer
    // (with R2 tasks when R2 > 0); the first reducer's output key (row, col) becomes the grouping
    // key of the summing stage.
    if (strategy == 2 || strategy == 3) {
      Pipeline.Builder pipeline = Pipeline.builder()
          .addMapper(Job1Mapper.class)
          .setOutputKeySchema(SchemaUtils.fromString("i1:bigint,i2:bigint,i3:bigint"))
          .setOutputValueSchema(SchemaUtils.fromString("row:bigint,col:bigint,val:double"))
          .setPartitionerClass(Job1Partitioner.class)
          .addReducer(Job1Reducer.class)
          .setNumTasks(R1)
          .setMemoryForTask(reducerMemory)
          .setOutputKeySchema(SchemaUtils.fromString("row:bigint,col:bigint"))
          .setOutputValueSchema(SchemaUtils.fromString("value:double"))
          .addReducer(DoubleSumReducer.class);
      if (R2 > 0) {
        pipeline.setNumTasks(R2);
      }

      job.setPipeline(pipeline.createPipeline());
    } else if (strategy == 4) {
		job.setFunctionTimeout(60 * 60); // 1 hour

      // Strategy 4 needs a single reduce stage, since Job1Reducer sums across k-blocks itself and
      // writes the output table.
      job.setMapperClass(Job1Mapper.class);
      job.setMapOutputKeySchema(SchemaUtils.fromString("i1:bigint,i2:bigint,i3:bigint,m:bigint"));
      job.setMapOutputValueSchema(SchemaUtils.fromString("row:bigint,col:bigint,val:double"));

      job.setPartitionerClass(Job1Partitioner.class);
      job.setReducerClass(Job1Reducer.class);
      job.setNumReduceTasks(R1);
    } else {
      throw new OdpsException("Invalid strategy: " + strategy);
    }

    job.addInput(inputA);
    if (inputB != null) {
      job.addInput(inputB);
    }
    job.addOutput(output);

    job.submit();

    // If the process is stopped while waiting, the hook kills the submitted instance; it is
    // removed once the job finishes, so a normal exit kills nothing.
    Thread stopHook = new Thread(() -> {
          String instanceId = job.getInstanceID();
          System.out.println("kill " + instanceId + ";");
          job.killJob();
        });
    Runtime runtime = Runtime.getRuntime();
    runtime.addShutdownHook(stopHook);

    boolean success = job.waitForCompletion();

    runtime.removeShutdownHook(stopHook);

    return success ? job.getInstanceID() : null;
  }
}
