/*
 * Measures how fast FgHandler processes batches of rows read from a data directory. init reads
 * schema.txt (a field name and type per line), builds the handler from fg.json and opens the other
 * .txt files; it must run before runBenchmark, which uses the schema, handler and iterator it sets
 * up. Each iteration reads up to batchSize rows split on the 0x01 character, types each column by
 * the schema, expands the two sequence columns into five list columns each, wraps them in a
 * VariantVectorMap and passes it to Process. Counters of loaded, successful and failed work feed
 * the final report of QPS, latency and samples per second, and shutdown closes the handler and the
 * open file.
 */
package com.aliyun.pai.fg.benchmark;

import com.aliyun.pai.fg.FgHandler;
import com.aliyun.pai.fg.VariantVectorMap;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * FgHandler performance benchmark tool
 *
 * <p>Features:
 * <ul>
 *   <li>Load data from directory using schema</li>
 *   <li>Process batches using FgHandler.Process()</li>
 *   <li>Measure QPS</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 * java FgHandlerBenchmark --data-dir=data/bench_sample --threads=4 --batch-size=10 --iterations=200
 * </pre>
 */
public class FgHandlerBenchmark {
    private static final Logger logger = Logger.getLogger(FgHandlerBenchmark.class.getName());

    // Configuration parameters
    private String dataDir = "data/bench_sample";
    /**
     * Passed as the thread count to the FgHandler constructor; the benchmark loop itself runs on
     * the calling thread only.
     */
    private int threads = 1;
    /**
     * Upper bound on rows per batch; the last batch may hold fewer when the data files run out.
     */
    private int batchSize = 1024;
    /**
     * Upper bound on batches; the loop stops earlier once loadNextBatch yields no rows.
     */
    private int iterations = 200;

    // Statistics
    private final AtomicLong totalProcessed = new AtomicLong(0);
    /**
     * Adds the row count of each batch whose Process result is usable, while totalFailed below
     * adds one per failed batch, so the two counters are in different units.
     */
    private final AtomicLong totalSuccess = new AtomicLong(0);
    private final AtomicLong totalFailed = new AtomicLong(0);
    private final AtomicLong totalTimeMs = new AtomicLong(0);

    // Schema and data loading
    private List<FieldSchema> schema;
    /**
     * Both are set by init and closed by shutdown.
     */
    private FgHandler handler;
    private DataIterator dataIterator;

    /**
     * Field schema definition
     */
    static class FieldSchema {
        String fieldName;
        String fieldType;

        /**
         * The type is upper-cased so schema.txt may write bigint or BIGINT; the switch in
         * transformData matches only the upper-case names.
         */
        public FieldSchema(String fieldName, String fieldType) {
            this.fieldName = fieldName;
            this.fieldType = fieldType.toUpperCase();
        }
    }

    /**
     * Data iterator for loading data from files
     */
    static class DataIterator {
        /**
         * Sorted full paths of the data files; rows are read from them in that order, one file
         * after another.
         */
        private List<String> files = new ArrayList<>();
        /**
         * Index into files of the file that currentReader is reading.
         */
        private int currentFileIndex = 0;
        private BufferedReader currentReader;

        /**
         * Throws when the directory is missing or holds no data file, and ends with reset so the
         * first file is already open.
         */
        public DataIterator(String directory) throws IOException {
            Path dirPath = Paths.get(directory);
            if (!Files.exists(dirPath)) {
                throw new FileNotFoundException("Data directory not found: " + directory);
            }

            // Get all .txt files in directory except schema.txt, which holds the schema, not rows
            try (Stream<Path> paths = Files.list(dirPath)) {
                // Path.endsWith compares whole name elements, so only a file named exactly
                // schema.txt is skipped, not one such as myschema.txt.
                paths.filter(path -> path.toString().endsWith(".txt") && !path.endsWith("schema.txt"))
                        .sorted()
                        .forEach(path -> {
                            files.add(path.toString());
                            logger.info("Loaded data file: " + path);
                        });
            }

            if (files.isEmpty()) {
                throw new FileNotFoundException("No .txt files found in: " + directory);
            }

            reset();
        }

        /**
         * True while the open file still has input, or while a later file remains to be opened; an
         * IOException is logged and treated as no more data.
         */
        public boolean hasNext() {
            try {
                if (currentReader != null && !isEOF()) {
                    return true;
                }
                // files.size() - 1 is the last index, so this is true only when at least one
                // unopened file follows the current one.
                return currentFileIndex < files.size() - 1;
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error checking hasNext", e);
                return false;
            }
        }

        /**
         * Reads the next line, moving into the next file when the current one ends; returns null
         * after the last file or on an I/O error, which loadNextBatch treats as the end of data.
         */
        public String next() {
            try {
                if (currentReader != null) {
                    String line = currentReader.readLine();
                    if (line != null) {
                        return line;
                    }
                }

                // Current file is finished, move to next file
                if (currentReader != null) {
                    currentReader.close();
                }

                currentFileIndex++;
                if (currentFileIndex >= files.size()) {
                    return null;
                }

                // For an empty file this returns null, which loadNextBatch takes as the end of the
                // batch.
                currentReader = new BufferedReader(new FileReader(files.get(currentFileIndex)));
                return currentReader.readLine();

            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error reading next line", e);
                return null;
            }
        }

        /**
         * Closes any open reader and reopens the first file, rewinding the iterator to the first
         * row; files is non-empty whenever the constructor calls it.
         */
        public void reset() throws IOException {
            if (currentReader != null) {
                currentReader.close();
            }
            currentFileIndex = 0;
            if (!files.isEmpty()) {
                currentReader = new BufferedReader(new FileReader(files.get(0)));
            }
        }

        /**
         * Reports end of file only when the reader has no input ready and a single-character read
         * returns -1.
         */
        private boolean isEOF() throws IOException {
            return currentReader == null ||
                   (!currentReader.ready() && currentReader.read() == -1);
        }
    }

    /**
     * Batch data container
     */
    static class BatchData {
        /**
         * Maps each column name to its values, one entry per row in row order; sequence columns
         * hold one List of strings per row.
         */
        Map<String, List<Object>> data = new HashMap<>();

        public void clear() {
            data.clear();
        }

        /**
         * Creates the column if absent and grows its capacity to size, so appending a full batch
         * does not reallocate; existing values are kept.
         */
        public void reserve(String fieldName, int size) {
            List<Object> list = data.computeIfAbsent(fieldName, k -> new ArrayList<>(size));
            // Ensure capacity
            if (list instanceof ArrayList) {
                ((ArrayList<Object>) list).ensureCapacity(size);
            }
        }

        /**
         * Appends one row's value to the named column, creating the column on first use.
         */
        public void add(String fieldName, Object value) {
            data.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(value);
        }

        public List<Object> get(String fieldName) {
            return data.get(fieldName);
        }

        /**
         * Returns the length of whichever column HashMap iteration yields first, which equals the
         * batch's row count when every row supplied every field.
         */
        public int size() {
            List<Object> firstList = data.values().iterator().next();
            return firstList != null ? firstList.size() : 0;
        }
    }

    /**
     * Initialize the benchmark
     */
    public void init() throws Exception {
        // Fills schema, handler and dataIterator in that order; a missing schema.txt, fg.json or
        // data file throws before the later steps run.
        logger.info("Initializing benchmark with config:");
        logger.info("  dataDir: " + dataDir);
        logger.info("  threads: " + threads);
        logger.info("  batchSize: " + batchSize);
        logger.info("  iterations: " + iterations);

        // Load schema
        loadSchema();

        // Load FgHandler with fg.json config
        Path fgJsonPath = Paths.get(dataDir, "fg.json");
        if (!Files.exists(fgJsonPath)) {
            throw new FileNotFoundException("Config file not found: " + fgJsonPath);
        }

        logger.info("Creating FgHandler with " + threads + " threads, config: " + fgJsonPath);
        handler = new FgHandler(fgJsonPath.toString(), threads, false);
        logger.info("FgHandler created successfully, feature count: " + handler.GetAllFeatureNames().size());

        // Initialize data iterator
        dataIterator = new DataIterator(dataDir);

        logger.info("Initialization completed");
    }

    /**
     * Load schema from schema.txt
     */
    private void loadSchema() throws IOException {
        // Each non-empty line holds a field name and a type separated by whitespace; extra tokens
        // are ignored and one-token lines are dropped. Line order matters: the i-th schema field
        // names the i-th column of every data row.
        Path schemaPath = Paths.get(dataDir, "schema.txt");
        if (!Files.exists(schemaPath)) {
            throw new FileNotFoundException("Schema file not found: " + schemaPath);
        }

        schema = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(schemaPath.toFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // For example, "user_id   bigint" gives parts [user_id, bigint], a field user_id
                // of type BIGINT.
                String[] parts = line.split("\\s+");
                if (parts.length >= 2) {
                    schema.add(new FieldSchema(parts[0], parts[1]));
                }
            }
        }

        logger.info("Loaded " + schema.size() + " fields from schema");
    }

    /**
     * Parse KV string to map
     */
    private Map<String, Object> parseKVString(String kvStr, char kvDelim, char entryDelim) {
        Map<String, Object> result = new HashMap<>();
        if (kvStr == null || kvStr.isEmpty()) {
            return result;
        }

        String[] entries = kvStr.split(String.valueOf(entryDelim));
        for (String entry : entries) {
            int pos = entry.indexOf(kvDelim);
            if (pos > 0) {
                String key = entry.substring(0, pos);
                String val = entry.substring(pos + 1);
                result.put(key, val);
            }
        }
        return result;
    }

    /**
     * Split sequence string into multiple fields
     */
    private void splitSequence(List<String> column, String seqName, BatchData batch) {
        // Builds five columns, each with one List<String> per input row, named seqName plus
        // __item_id, __category, __author, __theme_id and __ts; the raw sequence column itself is
        // not put into batch.
        List<Object> itemIds = new ArrayList<>();
        List<Object> categories = new ArrayList<>();
        List<Object> authors = new ArrayList<>();
        List<Object> themeIds = new ArrayList<>();
        List<Object> userTs = new ArrayList<>();

        for (String seq : column) {
            List<String> seqItemIds = new ArrayList<>();
            List<String> seqCategories = new ArrayList<>();
            List<String> seqAuthors = new ArrayList<>();
            List<String> seqThemeIds = new ArrayList<>();
            List<String> seqUserTs = new ArrayList<>();

            // Views are separated by ";", fields within a view by "#"
            String[] splits = seq.split(";");
            // For example, "item__item_id:7#item__category:a;item__item_id:9" gives item ids [7,
            // 9], categories [a] and empty lists for the other three keys, so the five lists of
            // one row may differ in length.
            for (String view : splits) {
                String[] fields = view.split("#");
                for (String field : fields) {
                    // The split is at the first ':' only, so a value may itself contain ':'; a
                    // field with no ':' is dropped, as is any unknown key.
                    int pos = field.indexOf(':');
                    if (pos >= 0) {
                        String key = field.substring(0, pos);
                        String value = field.substring(pos + 1);

                        switch (key) {
                            case "item__item_id":
                                seqItemIds.add(value);
                                break;
                            case "item__category":
                                seqCategories.add(value);
                                break;
                            case "item__author":
                                seqAuthors.add(value);
                                break;
                            case "item__theme_id":
                                seqThemeIds.add(value);
                                break;
                            // The user__ts key is stored under the seqName__ts column.
                            case "user__ts":
                                seqUserTs.add(value);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Every row adds one entry to each of the five columns, even when none of its keys
            // matched, keeping them aligned with the batch's rows.
            itemIds.add(seqItemIds);
            categories.add(seqCategories);
            authors.add(seqAuthors);
            themeIds.add(seqThemeIds);
            userTs.add(seqUserTs);
        }

        // put replaces any column of the same name, so these derived columns overwrite rather than
        // append.
        batch.data.put(seqName + "__item_id", itemIds);
        batch.data.put(seqName + "__category", categories);
        batch.data.put(seqName + "__author", authors);
        batch.data.put(seqName + "__theme_id", themeIds);
        batch.data.put(seqName + "__ts", userTs);
    }

    /**
     * Transform raw data to typed data
     */
    private void transformData(BatchData rawData, BatchData currentBatch) {
        // Rebuilds currentBatch from scratch: each schema field found in rawData becomes one typed
        // column under the same name, except the two sequence fields, which become their five
        // derived columns.
        currentBatch.clear();

        for (FieldSchema field : schema) {
            List<Object> rawValues = rawData.get(field.fieldName);
            if (rawValues == null) {
                continue;
            }

            // Handle sequence fields (like click_50_seq, like_50_seq)
            if (field.fieldName.equals("click_50_seq") || field.fieldName.equals("like_50_seq")) {
                // Convert raw values to strings for splitSequence
                List<String> stringColumn = new ArrayList<>();
                // Sequence handling is chosen by these two fixed names, whatever type schema.txt
                // gives them; a null raw value becomes an empty string, which yields five empty
                // lists.
                for (Object val : rawValues) {
                    stringColumn.add(val != null ? val.toString() : "");
                }
                splitSequence(stringColumn, field.fieldName, currentBatch);
            } else {
                switch (field.fieldType) {
                    case "STRING":
                        List<Object> stringValues = new ArrayList<>(rawValues.size());
                        for (Object val : rawValues) {
                            String s = val != null ? val.toString() : "";
                            // Empty strings become null so the value is passed on as missing
                            // rather than as an empty string.
                            stringValues.add(s.isEmpty() ? null : s);
                        }
                        currentBatch.data.put(field.fieldName, stringValues);
                        break;

                    case "BIGINT":
                        List<Object> longValues = new ArrayList<>(rawValues.size());
                        for (Object val : rawValues) {
                            String s = val != null ? val.toString() : "";
                            try {
                                // "12" gives 12L and an empty string gives null; text that is not
                                // a whole number, such as "12.5" or "abc", gives 0L.
                                longValues.add(s.isEmpty() ? null : Long.parseLong(s));
                            } catch (NumberFormatException e) {
                                longValues.add(0L);
                            }
                        }
                        currentBatch.data.put(field.fieldName, longValues);
                        break;

                    case "INT":
                        List<Object> intValues = new ArrayList<>(rawValues.size());
                        for (Object val : rawValues) {
                            String s = val != null ? val.toString() : "";
                            try {
                                // Integer.parseInt also rejects values outside the int range, such
                                // as "3000000000", which then become 0.
                                intValues.add(s.isEmpty() ? null : Integer.parseInt(s));
                            } catch (NumberFormatException e) {
                                intValues.add(0);
                            }
                        }
                        currentBatch.data.put(field.fieldName, intValues);
                        break;

                    case "FLOAT":
                        List<Object> floatValues = new ArrayList<>(rawValues.size());
                        for (Object val : rawValues) {
                            String s = val != null ? val.toString() : "";
                            try {
                                // Float.parseFloat accepts forms such as "1e3" and ignores
                                // surrounding spaces; unparsable text becomes 0.0f.
                                floatValues.add(s.isEmpty() ? null : Float.parseFloat(s));
                            } catch (NumberFormatException e) {
                                floatValues.add(0.0f);
                            }
                        }
                        currentBatch.data.put(field.fieldName, floatValues);
                        break;

                    case "DOUBLE":
                        List<Object> doubleValues = new ArrayList<>(rawValues.size());
                        for (Object val : rawValues) {
                            String s = val != null ? val.toString() : "";
                            try {
                                doubleValues.add(s.isEmpty() ? null : Double.parseDouble(s));
                            } catch (NumberFormatException e) {
                                doubleValues.add(0.0);
                            }
                        }
                        currentBatch.data.put(field.fieldName, doubleValues);
                        break;

                    default:
                        // A field with an unsupported type gets no column in currentBatch, so it
                        // never reaches FgHandler.
                        logger.warning("Unsupported type: " + field.fieldType + " for field " + field.fieldName);
                }
            }
        }
    }

    /**
     * Load a batch from data iterator
     */
    private BatchData loadNextBatch() {
        // Reads up to batchSize rows into rawData as string columns in schema order, then types
        // them into currentBatch; returns null when no row could be read.
        BatchData rawData = new BatchData();
        BatchData currentBatch = new BatchData();

        // Reserve space for raw data fields
        for (FieldSchema field : schema) {
            // Reserving every schema field up front gives each field a column in rawData, even one
            // that no row fills.
            rawData.reserve(field.fieldName, batchSize);
        }

        // Parse and accumulate batch
        int count = 0;
        char delimiter = (char) 0x01;
        // count is incremented only after a row is stored, so a null line from next() breaks out
        // without counting it.
        for (; count < batchSize && dataIterator.hasNext(); count++) {
            String line = dataIterator.next();
            if (line == null) {
                break;
            }

            // Split by delimiter (0x01)
            String[] values = line.split(String.valueOf(delimiter), -1);
            // The -1 limit keeps trailing empty fields, so "a" followed by two 0x01 characters
            // splits into "a" and two empty strings; values past schema.size() are ignored and a
            // short row leaves the later columns one entry short.
            for (int i = 0; i < Math.min(values.length, schema.size()); i++) {
                rawData.add(schema.get(i).fieldName, values[i]);
            }
        }

        if (count == 0) {
            return null; // No more data
        }

        // Transform raw data to typed data
        transformData(rawData, currentBatch);

        // Counted when the batch is loaded, so rows of batches that later fail in Process are
        // included.
        totalProcessed.addAndGet(count);
        logger.info("Loaded batch with " + count + " samples");

        return currentBatch;
    }

    /**
     * Build VariantVectorMap from batch data
     */
    private VariantVectorMap buildVariantVectorMap(BatchData batch) {
        // Chooses a builder call per column from the class of its first non-null value, which
        // works because transformData fills each column with one class plus nulls. For example,
        // [null, 5L, 7L] goes to putOptionalInt64.
        VariantVectorMap.Builder builder = new VariantVectorMap.Builder();

        // Add each field based on its type
        for (Map.Entry<String, List<Object>> entry : batch.data.entrySet()) {
            String fieldName = entry.getKey();
            List<Object> values = entry.getValue();

            if (values.isEmpty()) {
                continue;
            }

            // Check first non-null value to determine type
            Object firstNonNullValue = null;
            for (Object val : values) {
                if (val != null) {
                    firstNonNullValue = val;
                    break;
                }
            }

            // A column of only nulls has no value to inspect and is sent as optional strings.
            if (firstNonNullValue == null) {
                // All values are null, add as optional string
                builder.putOptionalString(fieldName, (List<String>) (List<?>) values);
            } else if (firstNonNullValue instanceof String) {
                builder.putOptionalString(fieldName, (List<String>) (List<?>) values);
            } else if (firstNonNullValue instanceof Integer) {
                builder.putOptionalInt32(fieldName, (List<Integer>) (List<?>) values);
            } else if (firstNonNullValue instanceof Long) {
                builder.putOptionalInt64(fieldName, (List<Long>) (List<?>) values);
            } else if (firstNonNullValue instanceof Float) {
                builder.putOptionalFloat(fieldName, (List<Float>) (List<?>) values);
            } else if (firstNonNullValue instanceof Double) {
                builder.putOptionalDouble(fieldName, (List<Double>) (List<?>) values);
            } else if (firstNonNullValue instanceof List) {
                // Handle sequence fields (List<List<String>>)
                List<List<String>> listValues = (List<List<String>>) (List<?>) values;
                builder.putListString(fieldName, listValues);
            }
        }

        return builder.build();
    }

    /**
     * Run the benchmark
     */
    public void runBenchmark() throws Exception {
        logger.info("Starting benchmark...");

        // The start time is taken before the loop, so the total includes file reading, parsing and
        // map building as well as Process.
        long startTime = System.currentTimeMillis();
        int successCount = 0;
        int failCount = 0;

        for (int i = 0; i < iterations; i++) {
            // Load next batch
            BatchData batchData = loadNextBatch();

            // Stops at the first iteration that yields no rows; iterations is only an upper bound.
            if (batchData == null || batchData.size() == 0) {
                logger.info("No more data, stopping at iteration " + i);
                break;
            }

            // Build VariantVectorMap
            VariantVectorMap inputs = buildVariantVectorMap(batchData);

            // Process
            VariantVectorMap results = null;
            try {
                results = handler.Process(inputs);

                // A result counts as success only if it is non-null and not isNull(); success adds
                // the batch's rows to totalSuccess, while a failure adds one to totalFailed.
                if (results != null && !results.isNull()) {
                    List<String> keys = results.getKeys();
                    logger.info("Iteration " + i + ": got " + keys.size() + " output features");
                    // Log first feature for verification
                    if (!keys.isEmpty()) {
                        // Only the first key's output size is logged as a spot check; the output
                        // values are not inspected.
                        List<Object> sampleList = results.getList(keys.get(0));
                        logger.info("Sample output (" + keys.get(0) + "): size=" +
                                (sampleList != null ? sampleList.size() : 0));
                    }
                    successCount++;
                    totalSuccess.addAndGet(batchData.size());
                } else {
                    logger.warning("Iteration " + i + ": Process returned null");
                    failCount++;
                    totalFailed.incrementAndGet();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Iteration " + i + " failed: " + e.getMessage(), e);
                failCount++;
                totalFailed.incrementAndGet();
            } finally {
                // Closing both maps in finally releases them whether Process returned a result,
                // returned null or threw.
                if (results != null) {
                    results.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            }

            // Progress report
            if ((i + 1) % 50 == 0) {
                // Logged after every 50th iteration, for example at i = 49 and i = 99, where (i +
                // 1) is 50 and 100.
                logger.info("Progress: " + (i + 1) + "/" + iterations + " iterations completed");
            }
        }

        long endTime = System.currentTimeMillis();
        long totalTime = endTime - startTime;

        // Print statistics
        printStatistics(totalTime, successCount, failCount);
    }

    /**
     * Print benchmark statistics
     */
    private void printStatistics(long totalTimeMs, int successCount, int failCount) {
        // Total iterations shows the configured limit, not the count actually run, which is
        // successCount plus failCount.
        logger.info("========================================");
        logger.info("BENCHMARK RESULTS");
        logger.info("========================================");
        logger.info("Total iterations: " + iterations);
        logger.info("Successful: " + successCount);
        logger.info("Failed: " + failCount);
        // The success rate counts batches; for example, 198 successes and 2 failures give 99.00%.
        logger.info(String.format("Success rate: %.2f%%", (successCount * 100.0) / (successCount + failCount)));
        logger.info("");
        logger.info("Performance Metrics:");
        logger.info("  Total time: " + totalTimeMs + " ms (" + (totalTimeMs / 1000.0) + " s)");
        logger.info("  Total samples processed: " + totalProcessed.get());

        // The three rates divide by totalTimeMs, so they are skipped when the run took under one
        // millisecond.
        if (totalTimeMs > 0) {
            // Counts the rows of the successful batches, so a short last batch counts only the rows
            // it holds. For example, 204800 rows over 40000 ms give 204800 * 1000 / 40000 = 5120.
            double qps = totalSuccess.get() * 1000.0 / totalTimeMs;
            logger.info("  QPS: " + String.format("%.2f", qps) + " (queries per second)");
            // Latency = Total time / Number of processed batches
            double avgLatency = (double) totalTimeMs / successCount;
            logger.info("  Avg latency: " + String.format("%.2f", avgLatency) + " ms");
            // Uses totalProcessed, which counts every loaded row, so it exceeds QPS when any batch
            // failed.
            double samplesPerSec = totalProcessed.get() * 1000.0 / totalTimeMs;
            logger.info("  Samples/sec: " + String.format("%.2f", samplesPerSec));
        }

        logger.info("");
        logger.info("Configuration:");
        logger.info("  Batch size: " + batchSize);
        logger.info("  Threads: " + threads);
        logger.info("  Iterations: " + iterations);
        logger.info("========================================");
    }

    /**
     * Cleanup resources
     */
    public void shutdown() {
        // Each resource is checked for null and its close errors are logged, so shutdown can run
        // after init stopped partway, and the second close still runs if the first one fails.
        logger.info("Shutting down benchmark...");

        if (handler != null) {
            try {
                handler.close();
                logger.info("FgHandler closed");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error closing FgHandler", e);
            }
        }

        // Reads the iterator's private reader, which the enclosing class may access; only the
        // currently open file needs closing because next closes each file it finishes.
        if (dataIterator != null && dataIterator.currentReader != null) {
            try {
                dataIterator.currentReader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error closing data file", e);
            }
        }

        logger.info("Shutdown completed");
    }

    /**
     * Main entry point
     */
    public static void main(String[] args) {
        // Flags are read in order, so a repeated flag keeps its last value; unrecognized arguments
        // are ignored.
        FgHandlerBenchmark benchmark = new FgHandlerBenchmark();

        // Parse command line arguments of the form --name=value
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--data-dir=")) {
                benchmark.dataDir = args[i].substring("--data-dir=".length());
            } else if (args[i].startsWith("--threads=")) {
                // A non-numeric value throws NumberFormatException here, before the try block, so
                // it ends main without the benchmark's own error logging.
                benchmark.threads = Integer.parseInt(args[i].substring("--threads=".length()));
            } else if (args[i].startsWith("--batch-size=")) {
                benchmark.batchSize = Integer.parseInt(args[i].substring("--batch-size=".length()));
            } else if (args[i].startsWith("--iterations=")) {
                benchmark.iterations = Integer.parseInt(args[i].substring("--iterations=".length()));
            } else if (args[i].equals("--help") || args[i].equals("-h")) {
                System.out.println("Usage: java FgHandlerBenchmark [options]");
                System.out.println("Options:");
                System.out.println("  --data-dir=DIR       Data directory (default: data/bench_sample)");
                System.out.println("  --threads=N          Number of threads (default: 1)");
                System.out.println("  --batch-size=N       Batch size (default: 1024)");
                System.out.println("  --iterations=N       Number of iterations (default: 200)");
                System.out.println("  --help, -h           Show this help message");
                // Exits before init, so --help reads no files.
                System.exit(0);
            }
        }

        try {
            // init must finish before runBenchmark; an exception from either is logged and ends
            // the process with status 1.
            benchmark.init();
            benchmark.runBenchmark();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Benchmark failed", e);
            System.exit(1);
        } finally {
            benchmark.shutdown();
        }
    }
}
