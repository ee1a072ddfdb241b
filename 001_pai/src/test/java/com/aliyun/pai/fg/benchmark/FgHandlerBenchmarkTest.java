/*
 * Runs FgHandlerBenchmark.main in-process with one thread, batch size 2 and three iterations. A
 * handler attached to the benchmark's java.util.logging logger collects every message it logs, and
 * the test then checks that each expected line appears among them.
 */
package com.aliyun.pai.fg.benchmark;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Runs the benchmark as its main does, on the tracked sample (3 rows, 6 features in fg.json), and
 * reads the counts that it logs.
 */
public class FgHandlerBenchmarkTest {

    @Test
    public void benchmarkProcessesEverySampleRow() {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage gives the raw message text. The expected strings are matched against
                // it exactly.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(FgHandlerBenchmark.class.getName());
        logger.addHandler(handler);
        try {
            FgHandlerBenchmark.main(new String[]{"--data-dir=data/bench_sample", "--threads=1",
                    "--batch-size=2", "--iterations=3"});
        } finally {
            // Removing the handler in finally detaches it from the logger even if main throws.
            logger.removeHandler(handler);
        }
        // Three sample rows at batch size 2 split into two batches, which matches "Successful: 2".
        for (String expected : new String[]{"FgHandler created successfully, feature count: 6",
                "Iteration 0: got 6 output features", "Successful: 2", "Failed: 0",
                "  Total samples processed: 3"}) {
            assertTrue(expected + " not in " + messages, messages.contains(expected));
        }
    }
}
