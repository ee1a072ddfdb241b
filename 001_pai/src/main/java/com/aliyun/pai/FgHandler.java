/*
 * Turns one input record, a map from column name to value, into a map from feature name to
 * generated feature value, following an ordered list of feature configs. The constructor checks
 * the config, sets fastjson2 writer defaults and builds one native feature-generation op per
 * output feature name into fgOps. Process then walks the configs in order and reads each feature's
 * source columns from the record, substituting empty strings for missing values. It casts the
 * stored op to the subtype that matches the config's value type, calls its plain or bucketized
 * generator, and stores the output under the feature name. Sequence features take a separate path
 * that splits a packed sequence column into per-attribute value lists before calling the sequence
 * ops.
 */
package com.aliyun.pai;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.odps.utils.StringUtils;
import com.aliyun.pai.fg.BM25Feature;
import com.aliyun.pai.fg.ComboFeature;
import com.aliyun.pai.fg.ExprFeature;
import com.aliyun.pai.fg.IdFeature;
import com.aliyun.pai.fg.LookupFeature;
import com.aliyun.pai.fg.MatchFeature;
import com.aliyun.pai.fg.OverlapFeature;
import com.aliyun.pai.fg.Presets;
import com.aliyun.pai.fg.RawFeature;
import com.aliyun.pai.fg.SequenceFeature;
import com.aliyun.pai.fg.TextNormalizer;
import com.aliyun.pai.fg.TokenizeFeature;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;

/**
 * Stateful wrapper: the ops map is filled at construction and then reused for every record passed
 * to Process, so one instance serves many records.
 */
public class FgHandler {

    /**
     * The config drives both the op building and the per-record walk, so its feature list must not
     * change between build_ops and Process without calling build_ops again.
     */
    private final FeatureConfig config;
    /**
     * Keyed by the output feature name; sequence sub-features use sequence_name + "__" +
     * feature_name. Process casts each entry to a concrete op type, so a key whose op is not of
     * the expected subtype fails there with a ClassCastException.
     */
    private final Map<String, Presets.IFeature> fgOps = new HashMap<>();

    /**
     * A null config is logged to stderr and rejected before any global state is touched.
     */
    public FgHandler(FeatureConfig conf) {
        if (null == conf) {
            System.err.println("FgHandler.<init> feature config is null");
            throw new RuntimeException("FgHandler.<init> feature config is null");
        }
        // Class names are written into the JSON, while default values, class names on numbers and
        // empty arrays are left out.
        JSONWriter.Feature[] features = new JSONWriter.Feature[]{
                JSONWriter.Feature.WriteClassName,
                JSONWriter.Feature.NotWriteDefaultValue,
                JSONWriter.Feature.NotWriteNumberClassName,
                JSONWriter.Feature.NotWriteEmptyArray
        };
        // JSON.config sets process-wide defaults for fastjson2, so this affects every later
        // fastjson2 serialization in the same JVM, not only this handler.
        JSON.config(features);
        this.config = conf;
        // Must run after config is assigned, because build_ops reads config.features.
        build_ops();
    }

    /**
     * Rebuilds every op from the current config. Any name that occurs twice aborts the build with
     * a RuntimeException, and so does a sequence sub-feature whose prefixed name equals a plain
     * feature's name.
     */
    public void build_ops() {
        // Clearing first makes a repeated call a full rebuild rather than a merge with stale ops.
        fgOps.clear();
        for (int i = 0; i < config.features.size(); i++) {
            FeatureConfig.BaseFeature feature = config.get(i);

            // A sequence feature adds no op under its own name; it contributes one op per
            // sub-feature instead.
            if (feature instanceof FeatureConfig.SequenceFeature) {
                FeatureConfig.SequenceFeature seqFeature = (FeatureConfig.SequenceFeature) feature;
                String seqName = seqFeature.sequence_name;
                String seqDelim = seqFeature.sequence_delim;
                int seqLen = seqFeature.sequence_length;
                for (FeatureConfig.BaseFeature subFeature : seqFeature.features) {
                    // For example, sequence_name "click_seq" and sub-feature "item_id" give the
                    // key "click_seq__item_id", the same key processSeqFeature and the result map
                    // use.
                    String feaName = seqName + "__" + subFeature.feature_name;
                    if (fgOps.containsKey(feaName)) {
                        throw new RuntimeException("Duplicate feature name: " + feaName);
                    }
                    // Only id and raw sub-features are converted, each with the shared sequence
                    // name, delimiter and length, so every op of one sequence splits its input the
                    // same way.
                    if (subFeature instanceof FeatureConfig.IdFeature) {
                        FeatureConfig.IdFeature idFeature = (FeatureConfig.IdFeature) subFeature;
                        fgOps.put(feaName, idFeature.toSeqIdFeature(seqName, seqDelim, seqLen));
                    } else if (subFeature instanceof FeatureConfig.RawFeature) {
                        FeatureConfig.RawFeature rawFeature = (FeatureConfig.RawFeature) subFeature;
                        fgOps.put(feaName, rawFeature.toSeqRawFeature(seqName, seqDelim, seqLen));
                    } else {
                        // Any other sub-feature type stops the whole build, which leaves fgOps
                        // only partly filled.
                        throw new UnsupportedOperationException("invalid sub feature type of sequence feature: " + feaName);
                    }
                }
            } else {
                // Non-sequence features are keyed by their own feature_name.
                if (fgOps.containsKey(feature.feature_name)) {
                    throw new RuntimeException("Duplicate feature name: " + feature.feature_name);
                }
                fgOps.put(feature.feature_name, feature.toFGObject(null));
            }
        }
    }

    /**
     * Writes one entry per sub-feature into result, under "sequence_name__feature_name". It reads
     * the values in one of two layouts, chosen by whether sequence_column is set.
     */
    private void processSeqFeature(FeatureConfig.SequenceFeature seqFeature,
                                   Map<String, Object> record,
                                   Map<String, Object> result) {
        // With no sequence_column, each sub-feature already has its own column, named
        // sequence_name + "__" + expression, holding the whole delimited sequence. That raw string
        // goes straight to the native sequence op, which does the splitting.
        if (StringUtils.isBlank(seqFeature.sequence_column)) {
            String seqName = seqFeature.sequence_name;
            int maxSeqLength = seqFeature.sequence_length;
            // A negative length is logged and overwritten with 0 on the shared config object, so
            // later calls and other users of the config see 0.
            if (maxSeqLength < 0) {
                System.err.println("sequence_length of feature <" + seqName + "> must be greater than 0");
                seqFeature.sequence_length = 0;
            }
            for (FeatureConfig.BaseFeature base : seqFeature.features) {
                String feaName = seqName + "__" + base.feature_name;
                Presets.IFeature feaObj = fgOps.get(feaName);

                // The config type of each sub-feature decides which sequence op type is expected
                // under its key, matching the choice made in build_ops.
                if (base instanceof FeatureConfig.IdFeature) {
                    String expression = ((FeatureConfig.IdFeature) base).expression;
                    String column = seqName + "__" + expression;
                    // The column is looked up by prefixed expression, not by prefixed feature
                    // name. With sequence_name "s" and expression "price", it reads column
                    // "s__price".
                    String seqFeaStr = record.get(column).toString();
                    SequenceFeature.SeqIdFeature seqIdFeature = (SequenceFeature.SeqIdFeature) feaObj;
                    // For id sequences the bucketize flag is passed into one generator; raw
                    // sequences choose between two generators below.
                    String ans = seqIdFeature.GenFeature(seqFeaStr, base.canBucketize());
                    result.put(feaName, ans);
                } else if (base instanceof FeatureConfig.RawFeature) {
                    String expression = ((FeatureConfig.RawFeature) base).expression;
                    String column = seqName + "__" + expression;
                    String seqFeaStr = record.get(column).toString();
                    SequenceFeature.SeqRawFeature seqRawFeature = (SequenceFeature.SeqRawFeature) feaObj;
                    if (base.canBucketize()) {
                        String ans = seqRawFeature.GenBucketizedFeature(seqFeaStr);
                        result.put(feaName, ans);
                    } else {
                        String ans = seqRawFeature.GenFeature(seqFeaStr);
                        result.put(feaName, ans);
                    }
                } else {
                    throw new UnsupportedOperationException("invalid feature_type of sequence feature: " + base.feature_name);
                }
            }
            // Returns early so the packed-column parsing below runs only when sequence_column is
            // set.
            return;
        }

        // Packed layout: one column holds every item of the sequence, and each item lists its
        // attributes.
        Object seqObj = record.get(seqFeature.sequence_column);
        String seqFeaStr = seqObj == null ? null : seqObj.toString();
        String seqName = seqFeature.sequence_name;
        // A missing packed column gives each sub-feature its configured default_value unchanged,
        // without calling any native op.
        if (null == seqFeaStr) {
            for (FeatureConfig.BaseFeature feature : seqFeature.features) {
                String feaName = seqName + "__" + feature.feature_name;
                result.put(feaName, feature.default_value);
            }
            return;
        }

        // One value list per distinct expression. Attributes are routed to these lists by key, so
        // two sub-features with the same expression share one list.
        Map<String, Presets.StrVector> attrSeq = new HashMap<>();

        for (FeatureConfig.BaseFeature base : seqFeature.features) {
            String expression;
            if (base instanceof FeatureConfig.IdFeature) {
                expression = ((FeatureConfig.IdFeature) base).expression;
            } else if (base instanceof FeatureConfig.RawFeature) {
                expression = ((FeatureConfig.RawFeature) base).expression;
            } else {
                throw new UnsupportedOperationException("invalid feature_type of sequence feature: " + base.feature_name);
            }
            attrSeq.put(expression, new Presets.StrVector());
        }
        // String.split treats sequence_delim as a regular expression and drops trailing empty
        // strings. For example, with sequence_delim ";" and attribute_delim "#",
        // "item__price:9.9#item__brand:7;item__price:3#item__brand:8" yields two items, giving
        // price [9.9, 3] and brand [7, 8].
        String[] items = seqFeaStr.split(seqFeature.sequence_delim);

        // Counts items consumed, so at most sequence_length items feed the lists.
        int seqLength = 0;
        for (String item : items) {
            // attribute_delim is also a regular expression for split.
            String[] attrs = item.split(seqFeature.attribute_delim);
            for (String attr : attrs) {
                // Empty or blank attributes, such as those from doubled delimiters, are skipped
                // and add nothing to any list.
                if (StringUtils.isBlank(attr)) {
                    continue;
                }

                // An attribute has the form "[prefix__]key:value". For example, "item__price:9.9"
                // gives key "price" and value "9.9", and "price:9.9" gives the same. The split is
                // at the first ':', so the value may contain colons. A "__" after that ':' belongs
                // to the value: "price:9__9" gives key "price" and value "9__9".
                int keyIdx = attr.indexOf("__");
                int valIdx = attr.indexOf(":");
                // An attribute with no ':' has no value, so it is logged and skipped; the rest of
                // the item is still read.
                if (valIdx < 0) {
                    System.err.println("Invalid sequence item attribute: " + attr);
                    continue;
                }
                String key = attr.substring((keyIdx < 0 || keyIdx > valIdx) ? 0 : keyIdx + 2, valIdx);
                String value = attr.substring(valIdx + 1);
                // Keys that match no configured expression are dropped silently, so extra
                // attributes in the data cost nothing.
                Presets.StrVector sequence = attrSeq.get(key);
                if (null != sequence) {
                    sequence.push_back(value);
                }
            }
            // Every item counts, even one whose attributes were all skipped, so the lists can end
            // up shorter than the item count. The check runs after the item is read, so with
            // sequence_length 0 one item is still taken: seqLength becomes 1, 1 >= 0, and the loop
            // breaks. With length 1 in the example above, price is just [9.9].
            seqLength++;
            if (seqLength >= seqFeature.sequence_length) {
                break;
            }
        }

        // Second pass: each sub-feature's op receives the collected value list for its expression,
        // in item order.
        for (FeatureConfig.BaseFeature subFeature : seqFeature.features) {
            String feaName = seqFeature.sequence_name + "__" + subFeature.feature_name;
            Presets.IFeature feaObj = fgOps.get(feaName);
            if (subFeature instanceof FeatureConfig.IdFeature) {
                SequenceFeature.SeqIdFeature seqIdFeature = (SequenceFeature.SeqIdFeature) feaObj;
                String expression = ((FeatureConfig.IdFeature) subFeature).expression;
                Presets.StrVector inputs = attrSeq.getOrDefault(expression, new Presets.StrVector());
                // The native op returns a byte buffer; getString converts it into the Java String
                // stored in the result.
                BytePointer output = seqIdFeature.GenFeature(inputs, subFeature.canBucketize());
                result.put(feaName, output.getString());
            } else if (subFeature instanceof FeatureConfig.RawFeature) {
                SequenceFeature.SeqRawFeature seqRawFeature = (SequenceFeature.SeqRawFeature) feaObj;
                String expression = ((FeatureConfig.RawFeature) subFeature).expression;
                Presets.StrVector inputs = attrSeq.getOrDefault(expression, new Presets.StrVector());
                BytePointer output;
                // Raw sub-features choose the bucketized generator when canBucketize is true. Id
                // sub-features pass the flag to a single generator instead.
                if (subFeature.canBucketize()) {
                    output = seqRawFeature.GenBucketizedFeature(inputs);

                } else {
                    output = seqRawFeature.GenFeature(inputs);
                }
                result.put(feaName, output.getString());
            } else {
                throw new UnsupportedOperationException("invalid sub feature type of sequence feature: " + feaName);
            }
        }
    }

    /**
     * Converts a record value to Float. Boxed Float, Double, Long and Integer are converted
     * numerically, and Boolean becomes 1.0 or 0.0. Any other type is parsed from its toString.
     */
    private Float getFloat(Map<String, Object> record, String column) {
        Object data = record.get(column);
        if (null == data) {
            return null;
        }
        // Type checks come before string parsing so common boxed numbers avoid the text round
        // trip.
        if (data instanceof Float) {
            return (Float) data;
        } else if (data instanceof Double) {
            return ((Double) data).floatValue();
        } else if (data instanceof Boolean) {
            return ((Boolean) data) ? 1.0f : 0.0f;
        } else if (data instanceof Long) {
            return ((Long) data).floatValue();
        } else if (data instanceof Integer) {
            return ((Integer) data).floatValue();
        }
        // A missing column or a blank string yields null, not 0, so callers can tell absent from
        // zero.
        String value = data.toString();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // A string such as "abc" makes parseFloat throw; the stack trace is printed and null is
        // returned rather than aborting the record.
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Double twin of getFloat, with the same rules: missing or blank gives null, true gives
     * 1.0, and unparsable text is printed and gives null. The expression features read their
     * variables through it.
     */
    private Double getDouble(Map<String, Object> record, String column) {
        Object data = record.get(column);
        if (null == data) {
            return null;
        }
        if (data instanceof Float) {
            return ((Float) data).doubleValue();
        } else if (data instanceof Double) {
            return (Double) data;
        } else if (data instanceof Boolean) {
            return ((Boolean) data) ? 1.0 : 0.0;
        } else if (data instanceof Long) {
            return ((Long) data).doubleValue();
        } else if (data instanceof Integer) {
            return ((Integer) data).doubleValue();
        }
        // Other object types fall back to their string form, so for example a BigDecimal is parsed
        // from its text.
        String value = data.toString();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generates every configured feature for one record and returns a fresh map. The record is
     * only read, apart from the sequence-length reset in processSeqFeature, which changes the
     * config rather than the record. Any missing source column becomes "" for string-based ops, so
     * a missing value flows into the native op instead of being skipped.
     */
    public Map<String, Object> Process(Map<String, Object> record) {
        // Extra capacity beyond the feature count allows for sequence features, which add one
        // entry per sub-feature instead of one per config.
        Map<String, Object> result = new HashMap<>(config.features.size() + 128);

        // Configs are processed in list order, and each output is written under a name that
        // build_ops made unique, so no feature overwrites another.
        for (int i = 0; i < config.features.size(); i++) {
            FeatureConfig.BaseFeature base = config.get(i);
            if (base instanceof FeatureConfig.IdFeature) {
                FeatureConfig.IdFeature feature = (FeatureConfig.IdFeature) base;

                Object data;
                // A failing lookup is reported with the feature and column names, then rethrown
                // unchanged so the caller still sees the original exception.
                try {
                    data = record.get(feature.expression);
                } catch (Exception e) {
                    System.err.println(feature.feature_name + " get " + feature.expression + " value failed");
                    throw e;
                }
                // A null value becomes an empty string before it reaches the native op.
                String input = (data == null) ? "" : data.toString();
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                // The value type picks the op subclass to cast to. It must agree with the subclass
                // built for this feature in build_ops, or the cast fails.
                switch (feature.getValueType()) {
                    case "string":
                        Object output;
                        if (feature.canBucketize()) {
                            output = ((IdFeature.StrIdFeature) fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.StrIdFeature) fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (feature.canBucketize()) {
                            output = ((IdFeature.Int32IdFeature) fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.Int32IdFeature) fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (feature.canBucketize()) {
                            output = ((IdFeature.Int64IdFeature) fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.Int64IdFeature) fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.RawFeature) {
                FeatureConfig.RawFeature feature = (FeatureConfig.RawFeature) base;

                Object data;
                // Raw features follow the same lookup and logging pattern as id features, but add
                // type conversion of single-dimension outputs below.
                try {
                    data = record.get(feature.expression);
                } catch (Exception e) {
                    System.err.println(feature.feature_name + " get " + feature.expression + " value failed");
                    throw e;
                }
                String input = (data == null) ? "" : data.toString();
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                switch (feature.getValueType()) {
                    case "string":
                        Object output;
                        if (feature.canBucketize()) {
                            output = ((RawFeature.StrRawFeature) fgOp).GenSingleBucketizedFeature(input);
                            // When value_dimension is 1, the textual output is turned into a Java
                            // number. Bucketized outputs always become Long bucket ids, whatever
                            // the raw type: a float raw value bucketized to "3" is stored as 3L.
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        } else {
                            output = ((RawFeature.StrRawFeature) fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (feature.canBucketize()) {
                            output = ((RawFeature.Int32RawFeature) fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        } else {
                            // Unbucketized single values keep their declared type: int32 gives
                            // Integer, int64 Long, float Float and double Double, while string
                            // outputs stay as they are.
                            output = ((RawFeature.Int32RawFeature) fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Integer.valueOf((String) output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (feature.canBucketize()) {
                            output = ((RawFeature.Int64RawFeature) fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        } else {
                            output = ((RawFeature.Int64RawFeature) fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    // For example, a float feature with value_dimension 1 and output "0.5" stores
                    // Float 0.5. With canBucketize true it would instead store the Long parsed
                    // from the bucket string.
                    case "float":
                        if (feature.canBucketize()) {
                            output = ((RawFeature.FloatRawFeature) fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        } else {
                            output = ((RawFeature.FloatRawFeature) fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Float.valueOf((String) output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (feature.canBucketize()) {
                            output = ((RawFeature.DoubleRawFeature) fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String) output);
                            }
                        } else {
                            output = ((RawFeature.DoubleRawFeature) fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Double.valueOf((String) output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    // Raw features are the only kind here that reject an unknown value type with
                    // an exception.
                    default:
                        throw new RuntimeException("Unsupported raw feature value type: " + feature.getValueType());
                }
            } else if (base instanceof FeatureConfig.ComboFeature) {
                FeatureConfig.ComboFeature feature = (FeatureConfig.ComboFeature) base;
                // A combo feature crosses several columns. Inputs are pushed in the order of the
                // expression array, so reordering the columns in the config changes the generated
                // values.
                ComboFeature.NativeComboFeature combo = (ComboFeature.NativeComboFeature) fgOps.get(feature.feature_name);
                Presets.StrVector inputs = new Presets.StrVector();
                // Each missing column still pushes "", so the input count always equals the number
                // of expression columns.
                for (String column : feature.expression) {
                    Object obj = record.get(column);
                    inputs.push_back(obj == null ? "" : obj.toString());
                }
                Object output;
                if (feature.canBucketize()) {
                    output = combo.GenSingleBucketizedFeature(inputs);
                } else {
                    output = combo.GenSingleFeature(inputs);
                }
                // The combo op may return a native byte buffer, which is converted to String; any
                // other output is stored unchanged.
                if (output instanceof BytePointer) {
                    result.put(feature.feature_name, ((BytePointer) output).getString());
                } else {
                    result.put(feature.feature_name, output);
                }
            } else if (base instanceof FeatureConfig.OverlapFeature) {
                FeatureConfig.OverlapFeature feature = (FeatureConfig.OverlapFeature) base;
                OverlapFeature.NativeOverlapFeature overlap = (OverlapFeature.NativeOverlapFeature) fgOps.get(feature.feature_name);
                // Overlap compares two text columns, the query and the title, and either one may
                // be missing and become "".
                Object obj = record.get(feature.query);
                String query = obj == null ? "" : obj.toString();
                obj = record.get(feature.title);
                String title = obj == null ? "" : obj.toString();
                Object output;
                if (feature.canBucketize()) {
                    output = overlap.GenSingleBucketizedFeature(query, title);
                } else {
                    output = overlap.GenSingleFeature(query, title);
                }
                result.put(feature.feature_name, output);
            } else if (base instanceof FeatureConfig.LookupFeature) {
                FeatureConfig.LookupFeature feature = (FeatureConfig.LookupFeature) base;
                // The map column holds the dictionary text and the key column holds the lookup
                // key. Both fall back to "" when missing, so the op then searches an empty
                // dictionary.
                Object dictObj = record.get(feature.map);
                String dict = dictObj == null ? null : dictObj.toString();
                if (null == dict) {
                    dict = "";
                }
                Object keyObj = record.get(feature.key);
                String key = null == keyObj ? "" : keyObj.toString();
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                // Dispatch mirrors the id feature pattern: the value type selects the typed lookup
                // op, and canBucketize selects the generator.
                switch (feature.getValueType()) {
                    case "string":
                        Object output;
                        if (feature.canBucketize()) {
                            output = ((LookupFeature.StrLookupFeature) fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.StrLookupFeature) fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "float":
                        if (feature.canBucketize()) {
                            output = ((LookupFeature.FloatLookupFeature) fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.FloatLookupFeature) fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (feature.canBucketize()) {
                            output = ((LookupFeature.DoubleLookupFeature) fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.DoubleLookupFeature) fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (feature.canBucketize()) {
                            output = ((LookupFeature.Int32LookupFeature) fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.Int32LookupFeature) fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (feature.canBucketize()) {
                            output = ((LookupFeature.Int64LookupFeature) fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.Int64LookupFeature) fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.MatchFeature) {
                FeatureConfig.MatchFeature feature = (FeatureConfig.MatchFeature) base;
                String user = record.get(feature.user).toString();
                String category;
                // The literal config value "ALL" is passed through as-is instead of being read as
                // a column name. With category "ALL" the op receives "ALL", otherwise it receives
                // the record's category value or "".
                if (feature.category.equals("ALL")) {
                    category = "ALL";
                } else {
                    Object data = record.get(feature.category);
                    category = data == null ? "" : data.toString();
                }
                String item;
                if (feature.item.equals("ALL")) {
                    item = "ALL";
                } else {
                    Object data = record.get(feature.item);
                    item = data == null ? "" : data.toString();
                }
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                switch (feature.getValueType()) {
                    case "string":
                        Object output;
                        if (feature.canBucketize()) {
                            output = ((MatchFeature.StrMatchFeature) fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.StrMatchFeature) fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "float":
                        if (feature.canBucketize()) {
                            output = ((MatchFeature.FloatMatchFeature) fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.FloatMatchFeature) fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (feature.canBucketize()) {
                            output = ((MatchFeature.DoubleMatchFeature) fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.DoubleMatchFeature) fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (feature.canBucketize()) {
                            output = ((MatchFeature.Int32MatchFeature) fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.Int32MatchFeature) fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (feature.canBucketize()) {
                            output = ((MatchFeature.Int64MatchFeature) fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.Int64MatchFeature) fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.ExprFeature) {
                FeatureConfig.ExprFeature feature = (FeatureConfig.ExprFeature) base;
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                // One native double slot per configured variable, filled in variable order.
                DoublePointer variables = new DoublePointer(feature.variables.length);
                long idx = 0;
                // Filling stops at the first variable that getDouble cannot supply. For variables
                // [a, b] with b missing, idx ends at 1.
                for (String variable : feature.variables) {
                    Double input = getDouble(record, variable);
                    if (null == input) {
                        break;
                    }
                    variables.put(idx++, input);
                }
                Object output;
                if (feature.canBucketize()) {
                    // idx below the variable count means at least one variable was missing, so the
                    // op's default bucket is used instead of evaluating. With two variables and
                    // idx 1, the default is taken.
                    if (idx < feature.variables.length) {
                        output = ((ExprFeature.ExpressionFeature) fgOp).default_bucketize_value();
                    } else {
                        output = ((ExprFeature.ExpressionFeature) fgOp).Bucketize(variables);
                    }
                } else {
                    if (idx < feature.variables.length) {
                        // The unbucketized fallback is default_value parsed as Float, or 0.0f when
                        // it is blank, so the stored type is always Float in this branch.
                        if (StringUtils.isBlank(feature.default_value)) {
                            output = 0.0f;
                        } else {
                            output = Float.valueOf(feature.default_value);
                        }
                    } else {
                        output = ((ExprFeature.ExpressionFeature) fgOp).Eval(variables);
                    }
                }
                result.put(feature.feature_name, output);
            } else if (base instanceof FeatureConfig.SequenceFeature) {
                FeatureConfig.SequenceFeature feature = (FeatureConfig.SequenceFeature) base;
                // The sequence path writes its own sub-feature entries into result and adds
                // nothing under the sequence feature's own name.
                processSeqFeature(feature, record, result);
            } else if (base instanceof FeatureConfig.TokenizeFeature) {
                FeatureConfig.TokenizeFeature feature = (FeatureConfig.TokenizeFeature) base;
                Object data = record.get(feature.expression);
                String input = (data == null) ? "" : data.toString();
                TokenizeFeature.NativeTokenizeFeature fgOp =
                        (TokenizeFeature.NativeTokenizeFeature) fgOps.get(feature.feature_name);
                // Tokenize and text-normalize ops take the column text ("" when missing) and
                // return a String that is stored directly.
                String res = fgOp.GenSingleFeature(input);
                result.put(feature.feature_name, res);
            } else if (base instanceof FeatureConfig.TextNormalizer) {
                FeatureConfig.TextNormalizer feature = (FeatureConfig.TextNormalizer) base;
                Object data = record.get(feature.expression);
                String input = (data == null) ? "" : data.toString();
                TextNormalizer.NativeTextNormalizer fgOp =
                        (TextNormalizer.NativeTextNormalizer) fgOps.get(feature.feature_name);
                String res = fgOp.GenSingleFeature(input);
                result.put(feature.feature_name, res);
            } else if (base instanceof FeatureConfig.BM25Feature) {
                FeatureConfig.BM25Feature feature = (FeatureConfig.BM25Feature) base;
                BM25Feature.BM25Score bm25 = (BM25Feature.BM25Score) fgOps.get(feature.feature_name);
                // BM25 scores the query column against the document column, each defaulting to ""
                // when missing. canBucketize chooses between the raw score and a bucketized
                // output.
                Object obj = record.get(feature.query);
                String query = obj == null ? "" : obj.toString();
                obj = record.get(feature.document);
                String doc = obj == null ? "" : obj.toString();
                Object output;
                if (feature.canBucketize()) {
                    output = bm25.GenSingleBucketizedFeature(query, doc);
                } else {
                    output = bm25.GenSingleFeature(query, doc);
                }
                result.put(feature.feature_name, output);
            }
        }

        return result;
    }

}
