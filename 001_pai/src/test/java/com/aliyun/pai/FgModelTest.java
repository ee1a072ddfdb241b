/*
 * Checks FgModel.doFeatureTransform on ODPS ArrayRecords whose columns are read by name. The same
 * config runs through one model built without bucketizing and one built with it, so the same
 * record gives raw values from the first and bucket ids from the second. A second test checks how
 * a sequence_column value is split.
 */
package com.aliyun.pai;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.ArrayRecord;

import java.util.Map;

import org.junit.Test;

/**
 * FgModel.doFeatureTransform, what FgMapper calls for each ODPS record.
 */
public class FgModelTest {

    @Test
    public void featuresAreBucketizedOnlyWhenTheModelBucketizes() {
        String features = "{'feature_type':'id_feature','feature_name':'cate','expression':'item:cate','vocab_list':['a','b']},"
                + "{'feature_type':'raw_feature','feature_name':'price','expression':'item:price','boundaries':['1','2']},"
                + "{'sequence_name':'click','features':[{'feature_type':'raw_feature','feature_name':'ts',"
                + "'expression':'ts','boundaries':['5']}]}";
        ArrayRecord record = new ArrayRecord(new Column[] {
                new Column("cate", OdpsType.STRING), new Column("price", OdpsType.DOUBLE),
                new Column("click__ts", OdpsType.STRING)});
        record.set("cate", "b");
        record.set("price", 1.5);
        record.set("click__ts", "3;7");

        // The third constructor argument switches bucketizing on or off; the transform runs here
        // with the first argument null.
        Map<String, Object> plain = new FgModel(null, FgHandlerTest.config(features), false).doFeatureTransform(record);
        Map<String, Object> bucketized = new FgModel(null, FgHandlerTest.config(features), true).doFeatureTransform(record);

        assertEquals("b", plain.get("cate"));
        assertEquals(1.5f, plain.get("price"));
        assertEquals("3;7", plain.get("click__ts"));
        // "b" is index 1 of vocab_list. Price 1.5 falls in [1,2), which is bucket 1. In the
        // sequence, ts 3 is below boundary 5 (bucket 0) and 7 is above it (bucket 1), so each item
        // is bucketed on its own.
        assertEquals("1", bucketized.get("cate"));
        assertEquals(1L, bucketized.get("price"));
        assertEquals("0;1", bucketized.get("click__ts"));
    }

    @Test
    public void sequenceColumnKeepsADoubleUnderscoreAfterTheColonInTheValue() {
        FeatureConfig config = FgHandlerTest.config("{'sequence_name':'buy','sequence_column':'buy_seq','sequence_length':2,'features':["
                + "{'feature_type':'id_feature','feature_name':'iid','expression':'item_id'}]}");
        ArrayRecord record = new ArrayRecord(new Column[] {new Column("buy_seq", OdpsType.STRING)});
        // The first item's attribute is named item__item_id, yet the expected x1 shows it still
        // matches expression item_id. In the second item, x__2 keeps its underscores because they
        // come after the colon.
        record.set("buy_seq", "item__item_id:x1;item_id:x__2");

        assertEquals("x1;x__2", new FgModel(null, config, false).doFeatureTransform(record).get("buy__iid"));
    }
}
