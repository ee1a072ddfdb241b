/*
 * Multiplies a sparse matrix A by a smaller matrix B with a MapReduce job, or computes AᵀA when no
 * B is given. runJob publishes B as a table resource named from "table.name.prefix" and submits
 * the job. It then waits for the job and drops the resource. Each mapper loads all of B into
 * memory in setup and joins every streamed A entry against the matching row of B, emitting one
 * partial product per (row, col) key. SumCombiner and SumReducer add those products, and the
 * reducer also applies a threshold and the simrank diagonal rule. For large inputs
 * ParallelMatMulMapper hands A entries to worker threads through a bounded queue and stops them in
 * cleanup.
 */
package com.aliyun.pai.simrank.matmul;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.Reducer;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.utils.CommonUtils;
import com.aliyun.odps.utils.StringUtils;
import com.aliyun.pai.simrank.matrix.SparseMatrix;
import com.aliyun.pai.simrank.utility.IntDoublePair;
import com.aliyun.pai.simrank.utility.OdpsUtil;
import com.aliyun.pai.simrank.utility.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SmallMatrixMultiply {

  /**
   * Setup must run before map, because it fills matrixB and the reusable output records that
   * process() writes through.
   */
  public static class MatMulMapper extends MapperBase {

    private Record outputKey;
    private Record outputValue;
    /**
     * Maps a row index of B to that row's (column, value) entries.
     */
    private Map<Integer, List<IntDoublePair>> matrixB;
    private double decayFactor;
    private boolean transposeA;
    private boolean isSymResult;
    private boolean setDiag;
    private Mapper.TaskContext context;

    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void setup(Mapper.TaskContext context) throws IOException {
      this.context = context;

      outputKey = context.createMapOutputKeyRecord();
      outputValue = context.createMapOutputValueRecord();

      Configuration conf = context.getJobConf();
      // The default of 1.0 leaves products unscaled; the value is read as a float and widened to
      // double.
      decayFactor = conf.getFloat("MatrixMultiply.decay_factor", 1.0f);
      transposeA = conf.getBoolean("MatrixMultiply.transposeA", false);
      isSymResult = conf.getBoolean("symmetrical_result", false);
      setDiag = conf.getBoolean("simrank", false);

      // K only sizes the initial HashMap; the default of 0 still works because the map grows as
      // rows are added.
      int K = conf.getInt("MatrixMultiply.K", 0);
      matrixB = new HashMap<>(K);
      String tblNamePrefix = conf.get("table.name.prefix");
      // Must match resourceName in runJob (prefix + "_matrix_b"), which registers this table as a
      // job resource.
      String matrixBRes = tblNamePrefix + "_matrix_b";
      String time = "[" + sdf.format(new Date()) + "] ";
      System.out.println(time + "begin to load resource table: " + matrixBRes);
      int cnt = 0;
      Iterator<Record> iter = context.readResourceTable(matrixBRes);
      while (iter.hasNext()) {
        Record record = iter.next();
        // Resource rows are read as bigint row, bigint col, double value, and the indices are
        // narrowed to int.
        int row = record.getBigint(0).intValue();
        int col = record.getBigint(1).intValue();
        double value = record.getDouble(2);
        // Duplicate (row, col) entries in B are all kept, so each adds its own product and the
        // sums include all of them.
        List<IntDoublePair> rowData = matrixB.computeIfAbsent(row, key -> new ArrayList<>());
        rowData.add(new IntDoublePair(col, value));
        ++cnt;
      }
      time = "[" + sdf.format(new Date()) + "] ";
      System.out.println(time + "loaded from resource table: " + cnt);

      System.out.println("decay_factor=" + decayFactor);
      System.out.println("transposeA=" + transposeA);
      System.out.println("symmetrical_result=" + isSymResult);
      System.out.println("simrank=" + setDiag);
      System.out.flush();
    }

    @Override
    public void map(long key, Record record, Mapper.TaskContext context) throws IOException {
      int row = record.getBigint(0).intValue();
      int col = record.getBigint(1).intValue();
      double value = record.getDouble(2);
      SparseMatrix.Element element = new SparseMatrix.Element(row, col, value);
      process(element);
    }

    /**
     * Emits one partial product per B entry in the matching row. With transposeA an A entry (r, c)
     * is read as A^T(c, r), so the lookup key is r and the output row is c. Synchronized, since
     * the consumer threads share the output records and the context.
     */
    public synchronized void process(SparseMatrix.Element element) throws IOException {
      int row = element.rowId;
      int col = element.colId;

      // Example without transposeA: the A entry (2, 5, 0.5) looks up B row 5, and a B pair (7,
      // 0.4) emits key (2, 7) with 0.2. With transposeA the same entry looks up B row 2 and emits
      // row 5, so the sum over r of A(r,i)·B(r,j) gives AᵀB.
      List<IntDoublePair> rowData = matrixB.get(transposeA ? row : col);
      // An A entry whose lookup row has no B entries contributes nothing.
      if (null == rowData) {
        return;
      }

      double value = element.value;
      for (IntDoublePair pair : rowData) {
        int rowIdx = transposeA ? col : row;
        int colIdx = pair.key;
        // In symmetric mode only the lower triangle including the diagonal is emitted (rowIdx >=
        // colIdx).
        if (isSymResult && rowIdx < colIdx) {
          continue;
        }

        outputKey.setBigint(0, (long) rowIdx);
        outputKey.setBigint(1, (long) colIdx);
        // In simrank mode every diagonal hit emits 1.0. The combiner may add several of these, but
        // SumReducer writes 1.0 for diagonal keys regardless of the sum.
        if (setDiag && rowIdx == colIdx) {
          outputValue.setDouble(0, 1.0);
          context.write(outputKey, outputValue);
          continue;
        }
        double v = value * pair.value;
        // Example: with decay 0.8 the product 0.2 becomes 0.16.
        if (decayFactor != 1.0) {
          v *= decayFactor;
        }
        outputValue.setDouble(0, v);
        context.write(outputKey, outputValue);
      }
    }
  } // Mapper

  /**
   * Worker thread that takes A entries from the shared queue and runs them through the mapper's
   * synchronized process().
   */
  private static class Consumer implements Runnable {

    private final BlockingQueue<SparseMatrix.Element> queue;
    private final ParallelMatMulMapper mapper;

    @Override
    public void run() {
      try {
        while (true) {
          SparseMatrix.Element element = queue.take();
          // A negative row id is the stop marker that cleanup enqueues, and each thread exits
          // after taking one.
          if (element.rowId < 0) {
            break;
          }
          // After a failed write the thread only drains the queue, so map() never blocks on it;
          // cleanup rethrows the failure.
          try {
            if (mapper.failure == null) {
              mapper.process(element);
            }
          } catch (IOException e) {
            mapper.failure = e;
          }
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before the thread ends.
        Thread.currentThread().interrupt();
        e.printStackTrace();
      }
    }

    public Consumer(BlockingQueue<SparseMatrix.Element> queue, ParallelMatMulMapper mapper) {
      this.queue = queue;
      this.mapper = mapper;
    }
  } // Consumer

  public static class ParallelMatMulMapper extends MatMulMapper {

    /**
     * The capacity of 1024 bounds memory: when the consumers fall behind, put() in map() blocks
     * until they catch up.
     */
    private final BlockingQueue<SparseMatrix.Element> queue = new LinkedBlockingQueue<>(1024);
    private Thread[] consumers;
    /**
     * Volatile, because a consumer thread writes it and the other consumers and the task thread in
     * cleanup read it.
     */
    private volatile IOException failure;

    @Override
    public void setup(Mapper.TaskContext context) throws IOException {
      super.setup(context);

      Configuration conf = context.getJobConf();
      // The setting is in hundredths of a CPU, so 800 (set by runJob for large inputs) gives 8
      // threads and the default of 100 gives 1.
      int cpu = conf.getInt("odps.sql.mapper.cpu", 100);
      cpu /= 100;
      assert cpu > 0;
      consumers = new Thread[cpu];
      for (int i = 0; i < cpu; ++i) {
        // All consumers share this mapper, so their process() calls serialize on its monitor; the
        // threads overlap reading input with emitting output.
        consumers[i] = new Thread(new Consumer(queue, this));
        consumers[i].start();
      }
      System.out.println(cpu + " threads created");
    }

    @Override
    public void map(long key, Record record, Mapper.TaskContext context) throws IOException {
      int row = record.getBigint(0).intValue();
      int col = record.getBigint(1).intValue();
      double value = record.getDouble(2);
      SparseMatrix.Element element = new SparseMatrix.Element(row, col, value);
      try {
        // Blocks while the queue is full.
        this.queue.put(element);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    /**
     * Poison goes in after every map() call, so FIFO order lets consumers drain real elements
     * first; the joins keep the task from ending before all output is written, and a write that
     * failed in a consumer fails the task.
     */
    public void cleanup(Mapper.TaskContext context) throws IOException {
      // one poison element per consumer thread stops it
      SparseMatrix.Element poison = new SparseMatrix.Element(-1, -1, -1.0);
      // A single poison object can be shared because consumers read only its rowId.
      for (int i = 0; i < consumers.length; ++i) {
        try {
          this.queue.put(poison);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Joins only after every poison element is queued, so each thread can reach its stop marker.
      for (Thread consumer : consumers) {
        try {
          consumer.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      if (failure != null) {
        throw failure;
      }
    }
  } // Mapper

  /**
   * Pre-sums partial products per (row, col) on the map side to shrink the shuffle. It writes in
   * the map-output value schema so the reducer reads combined and raw values the same way. The
   * threshold and diagonal rules wait for the reducer because a partial sum is not final.
   */
  public static class SumCombiner extends ReducerBase {

    private Record outputValue;

    public void setup(Reducer.TaskContext context) throws IOException {
      outputValue = context.createMapOutputValueRecord();
    }

    public void reduce(Record key, Iterator<Record> values, Reducer.TaskContext context)
        throws IOException {
      double sum = 0.0;
      while (values.hasNext()) {
        Record val = values.next();
        sum += val.getDouble(0);
      }
      outputValue.set(0, sum);
      context.write(key, outputValue);
    }
  }

  public static class SumReducer extends ReducerBase {

    private Record result = null;
    private double threshold;
    private boolean setDiag;

    public void setup(Reducer.TaskContext context) throws IOException {
      result = context.createOutputRecord();

      Configuration conf = context.getJobConf();
      // The default of 0.0 drops only negative sums; for example, with 0.01 a sum of 0.005 is not
      // written.
      threshold = conf.getFloat("MatrixMultiply.threshold", 0.0f);
      setDiag = conf.getBoolean("simrank", false);
      System.out.println("threshold=" + threshold);
      System.out.println("setDiag=" + setDiag);
    }

    public void reduce(Record key, Iterator<Record> values, Reducer.TaskContext context)
        throws IOException {
      Long row = key.getBigint(0);
      Long col = key.getBigint(1);
      // Objects.equals compares the boxed Long values; == would compare references and could miss
      // equal indices outside the small-value cache.
      if (setDiag && Objects.equals(row, col)) {
        result.setBigint(0, row);
        result.setBigint(1, col);
        result.setDouble(2, 1.0);
        context.write(result);
        return;
      }

      double sum = 0.0;
      while (values.hasNext()) {
        Record val = values.next();
        sum += val.getDouble(0);
      }

      if (sum < threshold) {
        return;
      }
      result.setBigint(0, row);
      result.setBigint(1, col);
      result.setDouble(2, sum);
      context.write(result);
    }
  }

  /**
   * Accepts "table" or "table|partition spec". A null input returns null, which runJob treats as
   * "multiply A by itself". More than one '|' prints an error and exits the JVM.
   */
  public static TableInfo convertToTableInfo(String table) {
    if (null == table) {
      return null;
    }
    String[] ss = table.split("\\|");
    if (ss.length == 1) {
      return TableInfo.builder().tableName(ss[0]).build();
    } else if (ss.length == 2) {
      LinkedHashMap<String, String> map = CommonUtils.convertPartSpecToMap(ss[1]);
      return TableInfo.builder().tableName(ss[0]).partSpec(map).build();
    } else {
      System.err.println("Style of input: " + table + " is not right");
      System.exit(1);
    }
    return null;
  }

  /**
   * Returns the job instance ID on success, or null if the job fails or the resource cannot be
   * registered. numA is used to size splits and choose the mapper class.
   */
  public static String runJob(Odps odps, Configuration conf,
      String matrixA, String matrixB, String matrixC,
      long numA, long numB)
      throws OdpsException {
    System.out.println(
        "************* SmallMatrixMultiply (" + matrixC + ") " + numA + " x " + numB
            + " *************");
    TableInfo inputA = convertToTableInfo(matrixA);
    TableInfo output = convertToTableInfo(matrixC);
    String tblNamePrefix = conf.get("table.name.prefix");
    if (null == tblNamePrefix) {
      // The prefix is stored back into conf so that mappers, and later calls that share this conf,
      // derive the same resource name.
      String timestamp = String.valueOf(System.currentTimeMillis()).substring(5);
      tblNamePrefix = Utils.generateShortUuid() + timestamp;
      conf.set("table.name.prefix", tblNamePrefix);
    }
    String resourceName = tblNamePrefix + "_matrix_b";
    TableInfo inputB = convertToTableInfo(matrixB);
    if (null == inputB) {
      // With B = A and transposeA, the entry A(r,c) meets row r of A and emits A(r,c)·A(r,j) under
      // key (c, j), which sums to AᵀA.
      inputB = inputA; // self
      conf.setBoolean("MatrixMultiply.transposeA", true);
    }

    // An empty partition spec is passed as null.
    PartitionSpec pt = inputB.getPartitionSpec();
    if (!OdpsUtil.updateTableResource(odps, inputB.getTableName(),
        pt.isEmpty() ? null : pt, resourceName)) {
      System.err.println("add table resource failed:" + resourceName);
      return null;
    }

    int splitSize = conf.getInt("odps.stage.mapper.split.size", 64); // default: 64MB
    // Estimates the input size in MB at about 10 bytes per entry and doubles the split size until
    // there are fewer than 100000 splits. Example: numA = 2e12 gives maxM ≈ 19073486, so 64 → 128
    // → 256, and 19073486 / 256 = 74505 stops the loop.
    long maxM = numA * 10 / 1024 / 1024;
    while (maxM / splitSize >= 100000) {
      splitSize *= 2;
    }
    System.out.println("SplitSize = " + splitSize);
    int R1 = conf.getInt("MatrixMultiply.R1", -1);
    int maxR = conf.getInt("max_reducer_cnt", 99999);
    // Caps the configured reducer count at max_reducer_cnt.
    if (R1 > maxR) {
      R1 = maxR; // Maximum reducer number
    }

    JobConf job = new JobConf(conf);
    InputUtils.addTable(inputA, job);
    OutputUtils.addTable(output, job);
    // add table resource
    String[] resources = job.getResources();
    String res = StringUtils.join(resources, ',');
    // Appends the B resource to any resources already on the job so mappers can call
    // readResourceTable.
    job.setResources(res + ',' + resourceName);

    job.setSplitSize(splitSize); // Specify the split size of each mapper.
    // Above 100 million A entries, the threaded mapper runs with 8 CPUs' worth of consumer
    // threads.
    if (numA > 100000000) {
      job.setInt("odps.sql.mapper.cpu", 800);
      job.setMapperClass(ParallelMatMulMapper.class);
    } else {
      job.setMapperClass(MatMulMapper.class);
    }
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeySchema(SchemaUtils.fromString("row:bigint,col:bigint"));
    job.setMapOutputValueSchema(SchemaUtils.fromString("value:double"));
    job.setCombinerClass(SumCombiner.class);
    job.setCombinerOptimizeEnable(true);
    job.setCombinerCacheItems(1 << 20);
    job.setFunctionTimeout(3600);
    // If R1 is not positive, the reducer count is left to the platform.
    if (R1 > 0) {
      job.setNumReduceTasks(R1);
    }
    int priority = conf.getInt("priority", -1);
    if (priority >= 0) {
      job.setInstancePriority(priority);
    }
    RunningJob runningJob = JobClient.submitJob(job);

    // If the JVM exits while waiting, this hook kills the running job and drops the resource
    // table.
    Thread stopHook = new Thread(() -> {
      String instanceId = runningJob.getInstanceID();
      System.out.println("kill " + instanceId + ";");
      runningJob.killJob();
      OdpsUtil.dropResource(odps, resourceName);
    });
    Runtime runtime = Runtime.getRuntime();
    runtime.addShutdownHook(stopHook);

    runningJob.waitForCompletion();
    // The hook is removed once the job has finished, so a normal exit does not kill it; the
    // resource is then dropped directly.
    runtime.removeShutdownHook(stopHook);
    OdpsUtil.dropResource(odps, resourceName);

    return runningJob.isSuccessful() ? runningJob.getInstanceID() : null;
  }
}
