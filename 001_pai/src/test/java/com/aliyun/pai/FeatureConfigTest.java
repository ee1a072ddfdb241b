/*
 * Checks that feature configs come back from fastjson2 as their concrete subclass when they are
 * read as the base type BaseFeature. Three inputs are tried: JSON written from an IdFeature
 * object, a hand-written raw_feature string, and a JSONObject converted with toJavaObject. In each
 * case the feature_type value picks the subclass.
 */
package com.aliyun.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import org.junit.Test;

/**
 * The FeatureConfig demo: a feature written as JSON is read back as its own subclass through
 * BaseFeature, chosen by feature_type.
 */
public class FeatureConfigTest {

    @Test
    public void featureJsonResolvesToItsSubclass() {
        // The writer settings the demo and FgModel set: the type key goes into the JSON.
        JSON.config(JSONWriter.Feature.WriteClassName, JSONWriter.Feature.NotWriteDefaultValue,
                JSONWriter.Feature.NotWriteNumberClassName, JSONWriter.Feature.NotWriteEmptyArray);
        FeatureConfig.IdFeature idFeature = new FeatureConfig.IdFeature();
        idFeature.feature_name = "id_feat";
        idFeature.value_type = "string";
        idFeature.expression = "user::user_id";
        idFeature.vocab_list = new String[] {"abc", "def"};
        // Parsing into BaseFeature rather than IdFeature is what tests the subclass choice; the
        // instanceof check fails if a plain BaseFeature comes back.
        Object back = JSON.parseObject(JSON.toJSONString(idFeature), FeatureConfig.BaseFeature.class);
        assertTrue(back instanceof FeatureConfig.IdFeature);
        assertEquals("user::user_id", ((FeatureConfig.IdFeature) back).expression);

        String raw = "{\"feature_type\":\"raw_feature\",\"expression\":\"user::age\","
                + "\"feature_name\":\"raw_feat\",\"value_dim\":10,\"value_type\":\"float\"}";
        // value_dim is given as a JSON number and lands in the int field. The cast throws
        // ClassCastException if feature_type picked any other subclass.
        FeatureConfig.RawFeature rawFeat =
                (FeatureConfig.RawFeature) JSON.parseObject(raw, FeatureConfig.BaseFeature.class);
        assertEquals(10, rawFeat.value_dim);

        JSONObject json = new JSONObject();
        json.put("feature_type", "id_feature");
        json.put("value_type", "String");
        json.put("feature_name", "query_word");
        json.put("expression", "user:query_word");
        // value_type is written as "String" with a capital letter here; only the chosen subclass
        // and feature_name are checked afterwards.
        FeatureConfig.BaseFeature base = json.toJavaObject(FeatureConfig.BaseFeature.class);
        assertTrue(base instanceof FeatureConfig.IdFeature);
        assertEquals("query_word", base.feature_name);
    }
}
