/*
 * Models the feature-generation JSON config as a list of raw feature objects plus reserved column
 * names. Each raw object is turned on demand into a typed Java class, chosen by its feature_type
 * key, or into SequenceFeature when it has a sequence_name. Each typed class serializes itself
 * back to JSON and strips the text up to the first colon from its input fields. It then builds the
 * matching native object from com.aliyun.pai.fg, picked by its normalized value type. Callers walk
 * features in config order through featureNum and get(index), and canBucketize reports whether a
 * feature carries bucketizing settings.
 */
package com.aliyun.pai;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONField;
import com.alibaba.fastjson2.annotation.JSONType;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.utils.StringUtils;
import com.aliyun.pai.fg.Presets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

public class FeatureConfig {
    /**
     * Raw feature objects as parsed from the config. get converts one on demand and featureNum
     * counts them, so their list order is the output order.
     */
    public List<JSONObject> features;
    /**
     * Input column names that FgMapper copies through to each output record unchanged.
     */
    public List<String> reserves;

    String multi_val_sep;

    // default multi-value separator (ASCII group separator)
    public static final String HA3_MULTI_SPLIT = "\35";

    /**
     * feature common field
     */
    @JSONType(typeKey = "feature_type", seeAlso = {
            IdFeature.class,
            RawFeature.class,
            ExprFeature.class,
            ComboFeature.class,
            LookupFeature.class,
            MatchFeature.class,
            OverlapFeature.class,
            SequenceFeature.class,
            TokenizeFeature.class,
            TextNormalizer.class,
            BM25Feature.class,
    })
    public static abstract class BaseFeature {
        // fastjson picks the concrete subclass by matching the feature_type value against the
        // typeName of each class in the seeAlso list above, so a new feature kind must be listed
        // there. feature_name is the key under which the generated value is looked up.
        public String feature_name;
        public String value_type;
        public String default_value;
        // Multi-value input defaults to the group-separator constant. ExprFeature redeclares its
        // own field with the same default.
        public String separator = HA3_MULTI_SPLIT;
        // RawFeature hides this Long with an int field of the same name.
        public Long value_dimension;
        public Boolean stub_type;

        // Binds the getter to the same JSON key as the field. A blank type reads as string and any
        // other value is lower-cased, so 'String' and 'string' select the same branch in
        // toFGObject.
        @JSONField(name = "value_type")
        public String getValueType() {
            if (StringUtils.isBlank(value_type)) {
                return "string";
            }
            return value_type.toLowerCase();
        }

        // Builds the native feature object. Only TokenizeFeature looks at context, where null
        // means there is no MapReduce task to read resources from.
        public abstract Presets.IFeature toFGObject(Mapper.TaskContext context);
        // True when the feature carries any setting that maps values to buckets, such as a
        // vocabulary, hash size, bucket count or boundaries.
        public abstract boolean canBucketize();
    }

    /**
     * id_feature
     */
    @JSONType(typeName="id_feature")
    public static class IdFeature extends BaseFeature {
        public String expression;
        public boolean need_prefix;
        public long hash_bucket_size;
        public long num_buckets;
        public String[] vocab_list;
        public int default_bucketize_value;
        public int num_oov_bucket;
        public boolean binary_search;
        public Map<String, Long> vocab_dict;

        /**
         * Builds the per-element id feature of a sequence. The name becomes seqName__feature_name,
         * so 'clicks' and 'item_id' give 'clicks__item_id', and the sequence delimiter and length
         * are added to the config.
         */
        public Presets.IFeature toSeqIdFeature(String seqName, String seqDelim, int seqLen) {
            JSONObject json = (JSONObject)JSON.toJSON(this);
            json.put("feature_name", seqName + "__" + feature_name);
            json.put("feature_type", "id_feature");
            json.put("sequence_delim", seqDelim);
            json.put("sequence_length", seqLen);
            // The config text is captured before the prefix is stripped, so it keeps the
            // expression as configured while this object's field holds the stripped form
            // afterwards.
            String cfg = json.toJSONString();
            expression = removePrefix(expression);
            return new com.aliyun.pai.fg.SequenceFeature.SeqIdFeature(cfg);
        }

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // Serialized before removePrefix runs, so cfg carries the expression exactly as
            // configured. A second call would start from the already stripped field.
            String cfg = JSON.toJSONString(this);
            expression = removePrefix(expression);
            // Only string, int32 and int64 are accepted, and a blank type counts as string. Float
            // or any other type throws.
            switch (getValueType()) {
                case "string":
                    return new com.aliyun.pai.fg.IdFeature.StrIdFeature(cfg);
                case "int32":
                    return new com.aliyun.pai.fg.IdFeature.Int32IdFeature(cfg);
                case "int64":
                    return new com.aliyun.pai.fg.IdFeature.Int64IdFeature(cfg);
                default:
                    throw new UnsupportedOperationException("id_feature do not support value type: " + this.value_type);
            }
        }

        @Override
        public boolean canBucketize() {
            // Any one of these is enough. For example, a hash_bucket_size of 100 with no
            // vocabulary still returns true.
            return null != vocab_list && vocab_list.length > 0
                    || hash_bucket_size > 0
                    || num_buckets > 0
                    || null != vocab_dict && !vocab_dict.isEmpty();
        }
    }

    /**
     * raw_feature
     */
    @JSONType(typeName="raw_feature")
    public static class RawFeature extends BaseFeature {
        public String expression;
        public String normalizer;
        /**
         * Alternative spelling of the dimension. Both conversion methods copy it into
         * value_dimension while that still holds its default.
         */
        public int value_dim;
        /**
         * Hides BaseFeature's Long value_dimension with an int that defaults to 1.
         */
        public int value_dimension = 1;
        public String[] boundaries;

        public Presets.IFeature toSeqRawFeature(String seqName, String seqDelim, int seqLen) {
            // value_dim is copied over only while value_dimension is still 1. value_dim 10 with
            // value_dimension 1 gives 10, while an explicit value_dimension 4 wins over value_dim
            // 10.
            if (this.value_dimension == 1 && this.value_dim > 1) {
                this.value_dimension = this.value_dim;
            }
            JSONObject json = (JSONObject)JSON.toJSON(this);
            json.put("feature_name", seqName + "__" + feature_name);
            json.put("feature_type", "id_feature");
            json.put("sequence_delim", seqDelim);
            json.put("sequence_length", seqLen);
            String cfg = json.toJSONString();
            expression = removePrefix(expression);
            return new com.aliyun.pai.fg.SequenceFeature.SeqRawFeature(cfg);
        }

        @Override
        public String getValueType() {
            // Raw features default to float rather than string when no type is given.
            if (StringUtils.isBlank(value_type)) {
                return "float";
            }
            return value_type.toLowerCase();
        }

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // Same value_dim fallback as for sequences. It runs before serializing, so cfg carries
            // the final dimension.
            if (this.value_dimension == 1 && this.value_dim > 1) {
                this.value_dimension = this.value_dim;
            }
            String cfg = JSON.toJSONString(this);
            expression = removePrefix(expression);
            // Five types are accepted, and a blank type reaches the float branch.
            switch (getValueType()) {
                case "string":
                    return new com.aliyun.pai.fg.RawFeature.StrRawFeature(cfg);
                case "int32":
                    return new com.aliyun.pai.fg.RawFeature.Int32RawFeature(cfg);
                case "int64":
                    return new com.aliyun.pai.fg.RawFeature.Int64RawFeature(cfg);
                case "float":
                    return new com.aliyun.pai.fg.RawFeature.FloatRawFeature(cfg);
                case "double":
                    return new com.aliyun.pai.fg.RawFeature.DoubleRawFeature(cfg);
                default:
                    throw new UnsupportedOperationException("raw feature do not support value type: " + this.value_type);
            }
        }

        @Override
        public boolean canBucketize() {
            // Only explicit boundaries make a raw value bucketizable.
            return null != boundaries && boundaries.length > 0;
        }
    }

    /**
     * expr_feature
     */
    @JSONType(typeName="expr_feature")
    public static class ExprFeature extends BaseFeature {
        public String expression;
        public String[] variables;
        public double[] boundaries;
        /**
         * Redeclares the base separator field with the same default.
         */
        public String separator = HA3_MULTI_SPLIT;

        @Override
        public String getValueType() {
            // Ignores value_type and always reports float.
            return "float";
        }

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            String cfg = JSON.toJSONString(this);
            // Each variable loses its prefix only after cfg is built, so the native config sees
            // the names as written.
            for (int i = 0; i < variables.length; i++) {
                variables[i] = removePrefix(variables[i]);
            }
            return new com.aliyun.pai.fg.ExprFeature.ExpressionFeature(cfg);
        }

        @Override
        public boolean canBucketize() {
            return null != boundaries && boundaries.length > 0;
        }
    }

    /**
     * combo_feature
     */
    @JSONType(typeName = "combo_feature")
    public static class ComboFeature extends BaseFeature {
        public List<String> expression;
        public boolean need_prefix;
        public long hash_bucket_size;
        public String[] vocab_list;
        public int default_bucketize_value;
        public int num_oov_bucket;
        public boolean binary_search;
        public Map<String, Long> vocab_dict;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            String cfg = JSON.toJSONString(this);
            // Rewrites each entry in place through the list iterator, so the same List object ends
            // up holding the stripped expressions.
            ListIterator<String> iter = expression.listIterator();
            while (iter.hasNext()) {
                String expr = iter.next();
                expr = removePrefix(expr);
                iter.set(expr);
            }
            return new com.aliyun.pai.fg.ComboFeature.NativeComboFeature(cfg);
        }

        @Override
        public boolean canBucketize() {
            // ComboFeature has no num_buckets field, so only a vocabulary, hash size or vocab map
            // counts here.
            return null != vocab_list && vocab_list.length > 0
                    || hash_bucket_size > 0
                    || null != vocab_dict && !vocab_dict.isEmpty();
        }
    }

    /**
     *  overlap_feature
     */
    @JSONType(typeName="overlap_feature")
    public static class OverlapFeature extends BaseFeature {
        public String query;
        public String title;
        public String method;
        public double[] boundaries;
        public long num_buckets;
        public int default_bucketize_value;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            String cfg = JSON.toJSONString(this);
            // Both inputs are stripped after serializing.
            query = removePrefix(query);
            title = removePrefix(title);
            return new com.aliyun.pai.fg.OverlapFeature.NativeOverlapFeature(cfg);
        }

        @Override
        public boolean canBucketize() {
            return null != boundaries && boundaries.length > 0 || num_buckets > 0;
        }
    }

    /**
     * lookup_feature
     */
    @JSONType(typeName="lookup_feature")
    public static class LookupFeature extends BaseFeature {
        public String map;
        public String key;
        /**
         * Values for one key are combined with sum unless the config names another combiner.
         */
        public String combiner = "sum";
        public String normalizer;
        public boolean need_prefix;
        public boolean needDiscrete;
        public boolean needKey;
        public long hash_bucket_size;
        public long num_buckets;
        public String[] vocab_list;
        public int default_bucketize_value;
        public int num_oov_bucket;
        public boolean binary_search;
        public String[] boundaries;
        public Map<String, Long> vocab_dict;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            String cfg = JSON.toJSONString(this);
            // Both the map and key fields lose their prefix after cfg is taken.
            map = removePrefix(map);
            key = removePrefix(key);
            switch (getValueType()) {
                case "string":
                    return new com.aliyun.pai.fg.LookupFeature.StrLookupFeature(cfg);
                case "int32":
                    return new com.aliyun.pai.fg.LookupFeature.Int32LookupFeature(cfg);
                case "int64":
                    return new com.aliyun.pai.fg.LookupFeature.Int64LookupFeature(cfg);
                case "double":
                    return new com.aliyun.pai.fg.LookupFeature.DoubleLookupFeature(cfg);
                case "float":
                    return new com.aliyun.pai.fg.LookupFeature.FloatLookupFeature(cfg);
                default:
                    throw new UnsupportedOperationException("lookup feature do not support value type: " + this.value_type);
            }
        }

        @Override
        public boolean canBucketize() {
            return hash_bucket_size > 0 || num_buckets > 0 || null != vocab_list && vocab_list.length > 0
                    || null != boundaries && boundaries.length > 0
                    || null != vocab_dict && !vocab_dict.isEmpty();
        }
    }

    /**
     * match_feature
     */
    @JSONType(typeName = "match_feature")
    public static class MatchFeature extends BaseFeature {
        public String user;
        public String category;
        public String item;
        /**
         * Defaults to hit when matchType is absent.
         */
        public String matchType = "hit";
        public String normalizer;
        public boolean needDiscrete;
        public boolean showCategory;
        public boolean showItem;
        public long hash_bucket_size;
        public long num_buckets;
        public String[] vocab_list;
        public int default_bucketize_value;
        public int num_oov_bucket;
        public boolean binary_search;
        public String[] boundaries;
        public Map<String, Long> vocab_dict;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // The user, category and item inputs each lose their prefix after cfg is built.
            String cfg = JSON.toJSONString(this);
            user = removePrefix(user);
            category = removePrefix(category);
            item = removePrefix(item);
            switch (getValueType()) {
                case "string":
                    return new com.aliyun.pai.fg.MatchFeature.StrMatchFeature(cfg);
                case "int32":
                    return new com.aliyun.pai.fg.MatchFeature.Int32MatchFeature(cfg);
                case "int64":
                    return new com.aliyun.pai.fg.MatchFeature.Int64MatchFeature(cfg);
                case "double":
                    return new com.aliyun.pai.fg.MatchFeature.DoubleMatchFeature(cfg);
                case "float":
                    return new com.aliyun.pai.fg.MatchFeature.FloatMatchFeature(cfg);
                default:
                    throw new UnsupportedOperationException("match feature do not support value type: " + this.value_type);
            }
        }

        @Override
        public boolean canBucketize() {
            return hash_bucket_size > 0 || num_buckets > 0
                    || null != vocab_list && vocab_list.length > 0
                    || null != boundaries && boundaries.length > 0
                    || null != vocab_dict && !vocab_dict.isEmpty();
        }
    }

    /**
     * tokenize_feature
     */
    @JSONType(typeName="tokenize_feature")
    public static class TokenizeFeature extends BaseFeature {
        public String expression;
        public String feature_type;
        public String vocab_file;
        public String output_type;
        public String output_delim;

        @Override
        public String getValueType() {
            // The type comes only from output_type. 'word' gives string, and anything else,
            // including null, gives int64, so value_type in the config is ignored.
            if (Objects.equals(output_type, "word")) {
                return "string";
            } else {
                return "int64";
            }
        }

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            String fileContent;
            // Without a task context, the vocab file is read from the local file system with the
            // platform default charset. Inside a task, it is read as a job resource, where a
            // failure yields empty text instead of an exception.
            if (context == null) {
                try {
                   fileContent = new String(Files.readAllBytes(Paths.get(vocab_file)));
                } catch (IOException e) {
                    // An I/O failure on the local path is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            } else {
                fileContent = FgMapper.getResourceFileContent(vocab_file, context);
            }
            // Here the prefix is stripped before serializing, so cfg carries the stripped
            // expression, unlike the id and raw features.
            expression = removePrefix(expression);
            String cfg = JSON.toJSONString(this);
            // Both value types build the same native class, with the vocab text passed alongside
            // the config.
            switch (getValueType()) {
                case "string":
                    return new com.aliyun.pai.fg.TokenizeFeature.NativeTokenizeFeature(cfg, fileContent);
                case "int64":
                    return new com.aliyun.pai.fg.TokenizeFeature.NativeTokenizeFeature(cfg, fileContent);
                default:
                    throw new UnsupportedOperationException("tokenize feature do not support value type: " + this.value_type);
            }
        }

        @Override
        public boolean canBucketize() {
            // Always true, whatever vocabulary settings are present.
            return true;
        }
    }

    /**
     * Builds a native text normalizer from its serialized settings and never reports bucketizing.
     */
    @JSONType(typeName = "text_normalizer")
    public static class TextNormalizer extends BaseFeature {
        public String expression;
        public String feature_type;
        public String stop_char_file;
        public int max_length;
        public int parameter = 0;
        public boolean remove_space;
        public boolean is_gbk_input;
        public boolean is_gbk_output;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // Stripping comes before serialization, so the native config sees the stripped
            // expression.
            expression = removePrefix(expression);
            String cfg = JSON.toJSONString(this);
            return new com.aliyun.pai.fg.TextNormalizer.NativeTextNormalizer(cfg);
        }

        @Override
        public boolean canBucketize() {
            return false;
        }
    }

    /**
     * bm25_feature
     */
    @JSONType(typeName="bm25_feature")
    public static class BM25Feature extends BaseFeature {
        public String feature_type;
        public String query;
        public String document;
        public String term_doc_freq_file;
        public String term_inverse_doc_freq_file;
        public int document_number;
        public int avg_doc_length;
        public boolean weighted_query;
        public boolean weighted_document;
        public double k1;
        public double b;
        public String normalizer;
        public String[] boundaries;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // Both the query and document fields are stripped before cfg is built.
            query = removePrefix(query);
            document = removePrefix(document);
            String cfg = JSON.toJSONString(this);
            return new com.aliyun.pai.fg.BM25Feature.BM25Score(cfg);
        }

        @Override
        public boolean canBucketize() {
            return null != boundaries && boundaries.length > 0;
        }
    }

    /**
     * Has no typeName and is not in seeAlso, so get selects it by the presence of sequence_name
     * rather than through feature_type.
     */
    public static class SequenceFeature extends BaseFeature {
        public String sequence_name;
        public int sequence_length;
        public String sequence_column;
        /**
         * Elements of a sequence default to ';' as their separator, and attributes within an
         * element default to '#'.
         */
        public String sequence_delim = ";";
        public String attribute_delim = "#";
        /**
         * Sub-features. FgMapper reads each one's value under sequence_name__feature_name.
         */
        public List<BaseFeature> features;

        @Override
        public Presets.IFeature toFGObject(Mapper.TaskContext context) {
            // A sequence has no native object of its own. Its elements go through toSeqIdFeature
            // or toSeqRawFeature instead.
            throw new UnsupportedOperationException("sequence feature can not convert to FG object");
        }

        @Override
        public boolean canBucketize() {
            return false;
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public int featureNum() {
        return features.size();
    }

    /**
     * Per-index cache of converted features, sized to features on first use. A null slot means the
     * feature is not yet converted or its conversion failed.
     */
    private List<BaseFeature> javaFeatures;

    public BaseFeature get(int index) {
        // A null or empty list yields null for any index.
        if (features == null || features.isEmpty()) {
            return null;
        }
        if (null == javaFeatures) {
            javaFeatures = new ArrayList<>(features.size());
            for (int i = 0; i < features.size(); ++i) {
                javaFeatures.add(null);
            }
        }
        // Cached conversions are returned directly. A null slot falls through, so conversion is
        // tried again.
        BaseFeature baseFeature = javaFeatures.get(index);
        if (baseFeature != null) {
            return baseFeature;
        }

        JSONObject feature = features.get(index);
        try {
            // Sequences are detected by key because the feature_type dispatch does not cover
            // SequenceFeature.
            if (feature.containsKey("sequence_name")) {
                baseFeature = feature.toJavaObject(SequenceFeature.class);
            } else {
                baseFeature = feature.toJavaObject(BaseFeature.class);
            }
        } catch (JSONException e) {
            System.err.println("Convert to java object failed: " + feature.toJSONString());
            e.printStackTrace();
        }

        javaFeatures.set(index, baseFeature);
        return baseFeature;
    }

    /**
     * Drops everything up to and including the first colon. 'user:query_word' becomes
     * 'query_word', while 'user::user_id' becomes ':user_id'. Text without a colon is returned as
     * is.
     */
    private static String removePrefix(String expr) {
        int idx = expr.indexOf(':');
        if (idx >= 0) {
            return expr.substring(idx + 1);
        } else {
            return expr;
        }
    }

    /**
     * Manual check of the JSON round trip. Writing with the class name and reading back through
     * BaseFeature restores the concrete subclass.
     */
    public static void main(String[] args) {
        JSONWriter.Feature[] features = {
                JSONWriter.Feature.WriteClassName,
                JSONWriter.Feature.NotWriteDefaultValue,
                JSONWriter.Feature.NotWriteNumberClassName,
                JSONWriter.Feature.NotWriteEmptyArray};
        // Sets these writer options as JSON defaults, so later toJSONString calls in the same JVM
        // use them too.
        JSON.config(features);

        IdFeature idFeature = new IdFeature();
        idFeature.feature_name = "id_feat";
        idFeature.value_type = "string";
        idFeature.default_value = "-1024";
        idFeature.expression = "user::user_id";
        idFeature.vocab_list = new String[] {"abc", "def"};

        String text = JSON.toJSONString(idFeature);
        System.out.println(text);
        IdFeature feat = (IdFeature) JSON.parseObject(text, BaseFeature.class);
        System.out.println(feat.expression);

        // The feature_type in this text selects RawFeature, and value_dim 10 is read as written.
        String raw = "{\"feature_type\":\"raw_feature\",\"default_value\":\"-1024\",\"expression\":\"user::user_id\",\"feature_name\":\"raw_feat\",\"value_dim\":10,\"value_type\":\"string\"}";
        RawFeature rawFeat = (RawFeature)JSON.parseObject(raw, BaseFeature.class);
        System.out.println(rawFeat.value_dim);

        JSONObject json = new JSONObject();
        json.put("feature_type", "id_feature");
        // Mixed-case 'String' still works because getValueType lower-cases it. Keys such as
        // combiner and is_multi have no matching field in IdFeature.
        json.put("value_type", "String");
        json.put("expression", "user:query_word");
        json.put("need_prefix", false);
        json.put("feature_name", "query_word");
        json.put("default_value", "-1024");
        json.put("combiner", "mean");
        json.put("is_multi", true);
        json.put("vocab_list", null);

        BaseFeature baseFeature = json.toJavaObject(BaseFeature.class);
        System.out.println(baseFeature.feature_name);
    }
}
