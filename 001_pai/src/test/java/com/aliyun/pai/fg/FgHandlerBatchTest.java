/*
 * Exercises the batch API. Columns are built with VariantVectorMap.Builder, passed to
 * FgHandler.Process, and read back as one list of values per row. The handler and every map are
 * closed by try-with-resources. A second test reads matrix shapes, element counts and map-valued
 * rows straight from a built map.
 */
package com.aliyun.pai.fg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The batch API: input columns built with VariantVectorMap.Builder go through FgHandler.Process,
 * and each feature comes back as a column with one list of values per row.
 */
public class FgHandlerBatchTest {

    @Test
    public void processComputesEachFeaturePerRow() {
        String config = "{\"features\":["
                + "{\"feature_type\":\"id_feature\",\"feature_name\":\"uid\",\"expression\":\"user:user_id\",\"need_prefix\":true},"
                + "{\"feature_type\":\"raw_feature\",\"feature_name\":\"price\",\"expression\":\"item:price\",\"default_value\":\"0\"},"
                + "{\"feature_type\":\"combo_feature\",\"feature_name\":\"uid_cat\",\"expression\":[\"user:user_id\",\"item:cat\"]}]}";
        // Each put adds one column of three rows, and a null entry leaves that row's value
        // missing.
        try (FgHandler handler = new FgHandler(config);
             VariantVectorMap inputs = new VariantVectorMap.Builder()
                     .putOptionalString("user_id", Arrays.asList("u1", null, "u3"))
                     .putOptionalFloat("price", Arrays.asList(1.5f, 2.0f, null))
                     .putListString("cat", Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c"), null))
                     .build()) {
            VariantVectorMap out = handler.Process(inputs);
            // Output keys come back sorted by name (price, uid, uid_cat), not in config order.
            assertEquals(Arrays.asList("price", "uid", "uid_cat"), out.getKeys());
            List<List<String>> uid = out.getList("uid");
            // The null user_id gives an empty list for its row, not a null.
            assertEquals(Arrays.asList(Arrays.asList("uid_u1"), Collections.emptyList(), Arrays.asList("uid_u3")), uid);
            List<List<Float>> price = out.getList("price");
            // The missing third price takes default_value "0" as 0.0f.
            assertEquals(Arrays.asList(Arrays.asList(1.5f), Arrays.asList(2.0f), Arrays.asList(0.0f)), price);
            // combo_feature crosses user_id with each cat value. Row 1 gives u1_a and u1_b; row 2
            // has no user_id and row 3 no cat, so both come back empty.
            assertEquals(Arrays.asList(Arrays.asList("u1_a", "u1_b"), Collections.emptyList(), Collections.emptyList()),
                    out.toJavaMap().get("uid_cat").toListStringList());

            try {
                handler.Process(null);
                throw new AssertionError("Process(null) must throw");
            } catch (IllegalArgumentException e) {
                assertEquals("Input VariantVectorMap cannot be null", e.getMessage());
            }
        }
    }

    @Test
    public void vectorsHeldByTheNativeMapGiveMatrixSizesAndMapRows() {
        // A single column holds two matrices of different shapes, 2x3 and 4x5.
        List<List<Float>> m23 = Collections.nCopies(2, Collections.nCopies(3, 1f));
        List<List<Float>> m45 = Collections.nCopies(4, Collections.nCopies(5, 1f));
        try (VariantVectorMap map = new VariantVectorMap.Builder()
                .putMatrixFloat("m", Arrays.asList(m23, m45))
                .putMapStringDouble("kv", Arrays.asList(Collections.singletonMap("a", 1.5)))
                .build()) {
            VariantVector m = map.get("m");
            assertArrayEquals(new int[] {4, 5}, m.getMatrixDimensions(1));
            // totalElementCount adds up the cells of all rows: 2*3 + 4*5 = 26.
            // getMatrixDimensions(1) gives the second row's shape.
            assertEquals(26, m.totalElementCount());
            List<Map<String, Double>> kv = map.getList("kv");
            assertEquals(Arrays.asList(Collections.singletonMap("a", 1.5)), kv);
        }
    }
}
