/*
 * Drives FgHandler.Process one record at a time. A FeatureConfig is built from compact JSON, the
 * handler is constructed once from it, and a map keyed by bare column names goes in. The result
 * map is keyed by feature_name. The tests cover each operator's output type, bucket ids from
 * vocab_list and boundaries, sequence features with and without a sequence column, and config
 * errors thrown by the constructor.
 */
package com.aliyun.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson2.JSON;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * FgHandler.Process through the native feature operators (the stand-in library built by the
 * module's Maven build, see README).
 */
public class FgHandlerTest {

    /** A FeatureConfig from JSON written with single quotes. */
    static FeatureConfig config(String features) {
        // Every single quote becomes a double quote, so no value in these configs can itself
        // contain an apostrophe.
        return JSON.parseObject(("{'features':[" + features + "]}").replace('\'', '"'), FeatureConfig.class);
    }

    @Test
    public void processComputesEachFeatureFromTheRecord() {
        // Expressions carry a side prefix such as user: or item:. Even so, the record below is
        // keyed by bare column names, and the expected results show those names are what get read.
        FgHandler handler = new FgHandler(config(
                "{'feature_type':'id_feature','feature_name':'uid','expression':'user:uid','need_prefix':true},"
                + "{'feature_type':'raw_feature','feature_name':'price','expression':'item:price'},"
                + "{'feature_type':'combo_feature','feature_name':'uc','expression':['user:uid','item:cate']},"
                + "{'feature_type':'lookup_feature','feature_name':'lk','map':'item:kv','key':'user:cate','value_type':'double'},"
                + "{'feature_type':'match_feature','feature_name':'mt','user':'user:clicks','category':'item:cate',"
                + "'item':'item:brand','value_type':'float'},"
                + "{'feature_type':'expr_feature','feature_name':'ex','expression':'age*2+price','variables':['user:age','item:price']},"
                + "{'feature_type':'overlap_feature','feature_name':'ov','query':'user:query','title':'item:title',"
                + "'method':'query_common_ratio'}"));
        Map<String, Object> record = new HashMap<>();
        record.put("uid", "u1");
        record.put("price", "2.5");
        record.put("cate", "b");
        record.put("kv", "a:1\u001db:1.5");
        record.put("clicks", "b^nike:3,adidas:1|c^nike:2");
        record.put("brand", "nike");
        // age is a Long, not a string. The expr_feature computes age*2+price = 30*2 + 2.5 = 62.5.
        record.put("age", 30L);
        record.put("query", "red shoes");
        record.put("title", "red running shoes sale");

        Map<String, Object> result = handler.Process(record);

        // need_prefix puts the feature name in front of the value, giving uid_u1. The result types
        // follow value_type: price and mt come back as Float, lk as Double.
        assertEquals("uid_u1", result.get("uid"));
        assertEquals(2.5f, result.get("price"));
        assertEquals("u1_b", result.get("uc"));
        assertEquals(1.5, result.get("lk"));
        assertEquals(3.0f, result.get("mt"));
        assertEquals(62.5, result.get("ex"));
        // Both query words, red and shoes, appear in the title, so query_common_ratio is 2/2 =
        // 1.0.
        assertEquals(1.0f, result.get("ov"));
    }

    @Test
    public void featuresWithBucketsReturnBucketIds() {
        FgHandler handler = new FgHandler(config(
                "{'feature_type':'id_feature','feature_name':'cate','expression':'item:cate','vocab_list':['a','b','c']},"
                + "{'feature_type':'raw_feature','feature_name':'price','expression':'item:price','boundaries':['1','2','10']}"));
        Map<String, Object> record = new HashMap<>();
        record.put("cate", "c");
        record.put("price", "2.5");

        Map<String, Object> result = handler.Process(record);

        // Bucket ids: "c" is at index 2 of vocab_list and comes back as a String. The price 2.5
        // falls between boundaries 2 and 10, which gives bucket 2 as a Long.
        assertEquals("2", result.get("cate"));
        assertEquals(2L, result.get("price"));
    }

    @Test
    public void sequenceFeaturesReadTheirOwnColumnsOrSplitTheSequenceColumn() {
        String subFeatures = "'features':[{'feature_type':'id_feature','feature_name':'iid','expression':'item_id'},"
                + "{'feature_type':'raw_feature','feature_name':'ts','expression':'ts'}]";
        FgHandler handler = new FgHandler(config(
                "{'sequence_name':'click'," + subFeatures + "},"
                + "{'sequence_name':'buy','sequence_column':'buy_seq','sequence_length':2," + subFeatures + "},"
                + "{'sequence_name':'cart','sequence_column':'cart_seq'," + subFeatures.replace("'ts'}", "'ts','default_value':'0'}") + "}"));
        Map<String, Object> record = new HashMap<>();
        // With no sequence_column, the record keys join sequence_name and the sub-feature
        // expression with two underscores.
        record.put("click__item_id", "i1;i2");
        record.put("click__ts", "3;7");
        // Three items are given, but sequence_length 2 keeps only the first two, x1 and x__2.
        record.put("buy_seq", "item_id:x1#ts:1.5;item_id:x__2#ts:8;item_id:x3#ts:9");

        Map<String, Object> result = handler.Process(record);

        // Without sequence_column each sub-feature reads "<sequence_name>__<expression>".
        assertEquals("i1;i2", result.get("click__iid"));
        assertEquals("3;7", result.get("click__ts"));
        // With it, the items are split into attributes, up to sequence_length items; a "__" after
        // the ':' stays in the value.
        assertEquals("x1;x__2", result.get("buy__iid"));
        assertEquals("1.5;8", result.get("buy__ts"));
        // A missing sequence column gives each sub-feature's default_value.
        assertNull(result.get("cart__iid"));
        assertEquals("0", result.get("cart__ts"));
        // assertNull alone cannot tell a null value from an absent key, so this check confirms the
        // key is present.
        assertTrue(result.containsKey("cart__iid"));
    }

    @Test
    public void configErrorsAreRaised() {
        try {
            new FgHandler(config("{'feature_type':'id_feature','feature_name':'a','expression':'x'},"
                    + "{'feature_type':'raw_feature','feature_name':'a','expression':'y'}"));
            fail("duplicate feature name accepted");
        } catch (RuntimeException e) {
            // A duplicate name is rejected even when the two features have different feature
            // types.
            assertEquals("Duplicate feature name: a", e.getMessage());
        }
        try {
            // id_feature rejects value_type float at construction time.
            new FgHandler(config("{'feature_type':'id_feature','feature_name':'a','expression':'x','value_type':'float'}"));
            fail("float id_feature accepted");
        } catch (UnsupportedOperationException e) {
            assertEquals("id_feature do not support value type: float", e.getMessage());
        }
    }
}
