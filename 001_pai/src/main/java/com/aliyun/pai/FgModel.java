/*
 * Turns one input table record into a map from feature name to generated value, using the native
 * feature-generation ops from the fg package. The constructor builds one op per configured
 * feature, or one per sub-feature of a sequence feature, and stores them in fgOps keyed by name.
 * doFeatureTransform then walks the same config list in order, reads the columns each feature
 * names, and hands them to the matching op. The doBucketize flag set at construction, together
 * with each feature's canBucketize(), decides whether the bucketized or the plain output is
 * produced. Sequence features go through processSeqFeature instead, which writes one result entry
 * per sub-feature under "sequence_name__feature_name".
 */
package com.aliyun.pai;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Mapper;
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
 * Keeps no per-record state: between build_ops calls fgOps is only read, and every
 * doFeatureTransform call fills a fresh result map.
 */
public class FgModel {
    // 所有特征配置
    private final FeatureConfig config;
    // 所有特征生成规则，未分桶 与 分桶共享
    private final Map<String, Presets.IFeature> fgOps;
    // 是否分桶
    private final boolean doBucketize;
    /**
     * Passed to toFGObject for every non-sequence feature when ops are built; sequence
     * sub-features are built from the sequence settings instead and never see it.
     */
    private final Mapper.TaskContext taskContext;

    /**
     * The fields must be assigned before build_ops runs, since it reads config and taskContext; a
     * duplicate name or an unsupported sequence sub-feature makes it throw, and then the
     * constructor fails.
     */
    public FgModel(final Mapper.TaskContext context, final FeatureConfig conf, final boolean doBucketize) {
        // Keys are the plain feature_name, or sequence_name + "__" + sub feature_name;
        // doFeatureTransform casts each value to the concrete op class for the feature's value
        // type, so an op built for a different type fails there with ClassCastException.
        fgOps = new HashMap<>();
        // 配置，序列化json类型
        JSONWriter.Feature[] features = new JSONWriter.Feature[]{
                JSONWriter.Feature.WriteClassName,
                JSONWriter.Feature.NotWriteDefaultValue,
                JSONWriter.Feature.NotWriteNumberClassName,
                JSONWriter.Feature.NotWriteEmptyArray
        };
        // JSON.config sets fastjson2's process-wide default writer features, so every later
        // fastjson2 serialization in the same JVM is affected, not only calls made from this
        // class.
        JSON.config(features);

        // 初始化参数
        this.config = conf;
        // Fixed for the model's lifetime; most transform branches also require
        // feature.canBucketize(), but the sequence id paths pass this flag straight to the op.
        this.doBucketize = doBucketize;
        this.taskContext = context;
        // 构建 fg
        build_ops();
    }

    /**
     * 构建fg
     */
    public void build_ops() {
        // 所有FG清空
        fgOps.clear();

        // 根据当前配置，构建每个特征
        for (int i = 0; i < config.features.size(); ++i) {
            // Features are visited in config index order; because fgOps is cleared first, a
            // repeated call replaces all ops, and if a throw stops the loop the map holds only the
            // ops built up to that point.
            FeatureConfig.BaseFeature feature = config.get(i);

            // 序列特征专门处理
            if (feature instanceof FeatureConfig.SequenceFeature) {
                // The sequence's name, delimiter and length are read once and passed to each
                // sub-feature's builder, so all children of one sequence share them.
                FeatureConfig.SequenceFeature seqFeature = (FeatureConfig.SequenceFeature) feature;
                String seqName = seqFeature.sequence_name;
                String seqDelim = seqFeature.sequence_delim;
                int seqLen = seqFeature.sequence_length;
                // 处理真实子特征
                for (FeatureConfig.BaseFeature subFeature : seqFeature.features) {
                    //  sequence_name__feature_name
                    String feaName = (seqName + "__" + subFeature.feature_name);
                    // 判断是否有重复
                    if (fgOps.containsKey(feaName)) {
                        // Plain and sequence names share one namespace: a plain feature named
                        // "click__id" collides with sub-feature "id" of sequence "click", and
                        // whichever comes later in the config throws.
                        throw new RuntimeException("Duplicate feature name: " + feaName);
                    }
                    if (subFeature instanceof FeatureConfig.IdFeature) {
                        FeatureConfig.IdFeature idFeature = (FeatureConfig.IdFeature) subFeature;
                        // Id and raw are the only sub-feature types accepted; processSeqFeature
                        // later casts these entries to SeqIdFeature or SeqRawFeature to match.
                        fgOps.put(feaName, idFeature.toSeqIdFeature(seqName, seqDelim, seqLen));
                    } else if (subFeature instanceof FeatureConfig.RawFeature) {
                        FeatureConfig.RawFeature rawFeature = (FeatureConfig.RawFeature) subFeature;
                        fgOps.put(feaName, rawFeature.toSeqRawFeature(seqName, seqDelim, seqLen));
                    } else {
                        // Any other sub-feature type aborts the whole build, leaving fgOps partly
                        // filled.
                        throw new UnsupportedOperationException("invalid sub feature type of sequence feature: " + feaName);
                    }
                }
            } else {
                // 判断是否有重复
                if (fgOps.containsKey(feature.feature_name)) {
                    throw new RuntimeException("Duplicate feature name: " + feature.feature_name);
                }
                // Each plain feature builds its own op through toFGObject; the choice of typed op
                // class is checked only when doFeatureTransform casts it.
                fgOps.put(feature.feature_name, feature.toFGObject(taskContext));
            }
        }
    }

    /**
     * 处理序列特征
     */
    private void processSeqFeature(final FeatureConfig.SequenceFeature seqFeature, final Record record, Map<String, Object> result) {
        // 如果 sequence_column 为空，从各子特征对应的列读取序列
        if (StringUtils.isBlank(seqFeature.sequence_column)) {
            // With no sequence_column, each sub-feature reads its own already-joined column named
            // sequence_name + "__" + expression; for sequence "click" and expression "item_id"
            // that is column "click__item_id", and the result key is "click__" + feature_name.
            String seqName = seqFeature.sequence_name;
            int maxSeqLength = seqFeature.sequence_length;
            // A negative length is logged and overwritten to 0 on the shared config object, so
            // later records see 0 and the message is printed only once per model.
            if (maxSeqLength < 0) {
                System.err.println("sequence_length of feature <" + seqName + "> must be greater than 0");
                seqFeature.sequence_length = 0;
            }
            for (FeatureConfig.BaseFeature base : seqFeature.features) {
                String feaName = String.format("%s__%s", seqName, base.feature_name);
                // Uses the same key build_ops stored the op under; the casts below depend on
                // build_ops having made a SeqIdFeature for id sub-features and a SeqRawFeature for
                // raw ones.
                Presets.IFeature feaObj = fgOps.get(feaName);
                if (base instanceof FeatureConfig.IdFeature) {
                    String expression = ((FeatureConfig.IdFeature) base).expression;
                    String column = String.format("%s__%s", seqName, expression);
                    // The column string goes to the op unchanged; this path does no null-to-empty
                    // substitution of its own.
                    String seqFeaStr = record.getString(column);
                    SequenceFeature.SeqIdFeature seqIdFeature = (SequenceFeature.SeqIdFeature) feaObj;
                    // The id op gets doBucketize directly, without the canBucketize check the raw
                    // branch below applies.
                    String ans = seqIdFeature.GenFeature(seqFeaStr, doBucketize);
                    result.put(feaName, ans);
                } else if (base instanceof FeatureConfig.RawFeature) {
                    String expression = ((FeatureConfig.RawFeature) base).expression;
                    String column = String.format("%s__%s", seqName, expression);
                    String seqFeaStr = record.getString(column);
                    SequenceFeature.SeqRawFeature seqRawFeature = (SequenceFeature.SeqRawFeature) feaObj;
                    // Raw sub-features bucketize only when the model flag and the feature's own
                    // canBucketize() are both true.
                    if (doBucketize && base.canBucketize()) {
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
            // Returning here keeps the sequence_column parsing below from running for this
            // feature.
            return;
        }

        // sequence_column 非空
        // 序列特征原数据
        String seqFeaStr = record.getString(seqFeature.sequence_column);
        // In this mode one column holds the whole sequence, with items separated by sequence_delim
        // and each item's attributes separated by attribute_delim.
        String seqName = seqFeature.sequence_name;
        // A null column gives each sub-feature its configured default_value directly, with no op
        // call, so no bucketizing happens even when doBucketize is set.
        if (null == seqFeaStr) {
            // 所有子特征输出默认值
            for (FeatureConfig.BaseFeature feature : seqFeature.features) {
                String feaName = seqName + "__" + feature.feature_name;
                result.put(feaName, feature.default_value);
            }
            return;
        }
        /**
         * 1. 需要解析原数据 各原始特征序列
         */
        // 初始化 sub feature sequence
        Map<String, Presets.StrVector> attrSeq = new HashMap<>();
        // One empty vector is created per sub-feature, keyed by expression, and parsed attribute
        // keys are matched against these keys; two sub-features with the same expression end up
        // sharing one vector, since the second put replaces the first.
        for (FeatureConfig.BaseFeature base : seqFeature.features) {
            String expression = null;
            if (base instanceof FeatureConfig.IdFeature) {
                expression = ((FeatureConfig.IdFeature) base).expression;
            } else if (base instanceof FeatureConfig.RawFeature) {
                expression = ((FeatureConfig.RawFeature) base).expression;
            } else {
                throw new UnsupportedOperationException("invalid feature_type of sequence feature: " + base.feature_name);
            }
            attrSeq.put(expression, new Presets.StrVector());
        }
        // String.split takes a regular expression, so delimiters with regex meaning such as "|" or
        // "." split differently than a literal match; trailing empty items are dropped, so "a;b;"
        // split on ";" yields 2 items.
        String[] items = seqFeaStr.split(seqFeature.sequence_delim);
        int seqLength = 0;
        for (String item : items) {
            // attribute_delim is also a regex; empty attributes from doubled delimiters are
            // skipped by the blank check below.
            String[] attrs = item.split(seqFeature.attribute_delim);
            for (String attr : attrs) {
                if (StringUtils.isBlank(attr)) {
                    continue;
                }
                // indexOf finds the first occurrence, so any ":" after it stays inside the value,
                // and so does a "__" that comes after the ":".
                int keyIdx = attr.indexOf("__");
                int valIdx = attr.indexOf(":");
                // An attribute with no ":" has no value; it is logged and skipped, but its item
                // still counts toward the length limit.
                if (valIdx < 0) {
                    System.err.println("Invalid sequence item attribute: " + attr);
                    continue;
                }
                // The key is the text between the first "__" and the first ":", or from the start
                // when there is no "__". For example "item__cate:12" gives key "cate" and value
                // "12", and "cate:12" gives the same; "cate:1__2" gives key "cate" and value "1__2".
                String key = attr.substring(keyIdx < 0 || keyIdx > valIdx ? 0 : keyIdx + 2, valIdx);
                String value = attr.substring(valIdx + 1);
                // Keys that match no sub-feature expression are ignored; an item that lacks some
                // attribute adds nothing to that vector, so vectors can differ in length and stop
                // lining up with item positions.
                Presets.StrVector sequence = attrSeq.get(key);
                if (sequence != null) {
                    sequence.push_back(value);
                }
            }
            // The count is taken after the item is parsed, so the check caps parsing at
            // sequence_length items: with length 3 and 5 items, items 0 to 2 are used; with length
            // 0 the first item is still parsed before the loop breaks.
            ++seqLength;
            if (seqLength >= seqFeature.sequence_length) {
                break;
            }
        }

        // Second pass: each sub-feature's collected vector goes through its op, and the native
        // BytePointer result is copied into a Java String before it is stored.
        for (FeatureConfig.BaseFeature subFeature : seqFeature.features) {
            String feaName = (seqFeature.sequence_name + "__" + subFeature.feature_name);
            Presets.IFeature feaObj = fgOps.get(feaName);
            // 子特征，id
            if (subFeature instanceof FeatureConfig.IdFeature) {
                // 转换id特征
                SequenceFeature.SeqIdFeature seqIdFeature = (SequenceFeature.SeqIdFeature) feaObj;
                // Vectors are looked up by expression, not by feature_name, because attrSeq is
                // keyed by the attribute keys found in the data.
                String expression = ((FeatureConfig.IdFeature)subFeature).expression;
                Presets.StrVector inputs = attrSeq.getOrDefault(expression, new Presets.StrVector());
                // 获取 seq_id 特征
                BytePointer output = seqIdFeature.GenFeature(inputs, doBucketize);
                // 存放处理结果
                result.put(feaName, output.getString());
            }
            // 子特征，raw
            else if (subFeature instanceof FeatureConfig.RawFeature) {
                SequenceFeature.SeqRawFeature seqRawFeature = (SequenceFeature.SeqRawFeature) feaObj;
                String expression = ((FeatureConfig.RawFeature)subFeature).expression;
                Presets.StrVector inputs = attrSeq.getOrDefault(expression, new Presets.StrVector());
                // 获取 seq_raw 特征
                BytePointer output;
                // Same double condition as the per-column raw path; the id branch above instead
                // passes doBucketize alone.
                if (doBucketize && subFeature.canBucketize()) {
                    output = seqRawFeature.GenBucketizedFeature(inputs);
                } else {
                    output = seqRawFeature.GenFeature(inputs);
                }
                // 存放处理结果
                result.put(feaName, output.getString());
            } else {
                throw new UnsupportedOperationException("invalid sub feature type of sequence feature: " + feaName);
            }
        }
    }

    /**
     * Converts a column value to Float: Float is returned as is, Double, Long and Integer are
     * narrowed, and Boolean maps to 1 or 0. Any other type goes through toString, so "3.5" gives
     * 3.5f, a blank string gives null, and "abc" prints a stack trace and also gives null, so
     * callers cannot tell bad input from missing input.
     */
    private Float getFloat(final Record record, final String column) {
        Object data = record.get(column);
        if (null == data) {
            return null;
        }
        if (data instanceof Float) {
            return (Float)data;
        }
        if (data instanceof Double) {
            return ((Double)data).floatValue();
        }
        if (data instanceof Boolean) {
            return (Boolean)data ? 1.0F : 0.0F;
        }
        if (data instanceof Long) {
            return ((Long) data).floatValue();
        }
        if (data instanceof Integer) {
            return ((Integer) data).floatValue();
        }
        String value = data.toString();
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same conversion rules as getFloat but yields Double; expression features use it, and there a
     * null result stops the filling of variables.
     */
    private Double getDouble(final Record record, final String column) {
        Object data = record.get(column);
        if (null == data) {
            return null;
        }
        if (data instanceof Float) {
            return ((Float)data).doubleValue();
        }
        if (data instanceof Double) {
            return (Double)data;
        }
        if (data instanceof Boolean) {
            return (Boolean)data ? 1.0 : 0.0;
        }
        if (data instanceof Long) {
            return ((Long) data).doubleValue();
        }
        if (data instanceof Integer) {
            return ((Integer) data).doubleValue();
        }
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
     * 特征转换
     */
    public Map<String, Object> doFeatureTransform(final Record record) {
        // Sized beyond the config count because a sequence entry adds one key per sub-feature, so
        // the result can hold more keys than there are config entries.
        Map<String, Object> result = new HashMap<String, Object>(config.features.size() + 128);
        // Walks config in the same order and with the same names as build_ops, so each fgOps
        // lookup finds the op built for that feature; sequence children are looked up inside
        // processSeqFeature.
        for (int i = 0; i < config.features.size(); ++i) {
            FeatureConfig.BaseFeature base = config.get(i);
            if (base instanceof FeatureConfig.IdFeature) {
                FeatureConfig.IdFeature feature = (FeatureConfig.IdFeature)base;
                Object data;
                // The failing feature and column are logged and the exception is rethrown, so one
                // bad column aborts the transform of the whole record.
                try {
                    data = record.get(feature.expression);
                } catch (Exception e) {
                    System.err.println(feature.feature_name + " get " + feature.expression + " value failed");
                    throw e;
                }
                // Null becomes the empty string and other values use toString, so numbers reach
                // the native op as decimal text.
                String input = (data == null) ? "" : data.toString();
                // 当前 IFeature， IdFeature.StrIdFeature，IdFeature.Int32IdFeature，IdFeature.Int64IdFeature 三种之一
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                Object output = null;
                // 分字符串，整型，长整型处理
                switch (feature.getValueType()) {
                    case "string":
                        // Bucketized output is produced only when both the model flag and the
                        // feature allow it; id outputs are stored exactly as the op returns them.
                        if (doBucketize && feature.canBucketize()) {
                            output = ((IdFeature.StrIdFeature)fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.StrIdFeature)fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((IdFeature.Int32IdFeature)fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.Int32IdFeature)fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((IdFeature.Int64IdFeature)fgOp).GenSingleBucketizedFeature(input);
                        } else {
                            output = ((IdFeature.Int64IdFeature)fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.RawFeature) {
                FeatureConfig.RawFeature feature = (FeatureConfig.RawFeature)base;
                Object data;
                try {
                    data = record.get(feature.expression);
                } catch (Exception e) {
                    System.err.println(feature.feature_name + " get " + feature.expression + " value failed");
                    throw e;
                }
                String input = (data == null) ? "" : data.toString();
                // 当前 IFeature，RawFeature 的 string/int32/int64/float/double 类型之一
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                Object output = null;
                // 分类型处理
                switch (feature.getValueType()) {
                    // Raw ops return strings here. When value_dimension is 1 they are parsed into
                    // boxed numbers: bucketized output always becomes Long, while plain output
                    // keeps the feature's type (int32 gives Integer, int64 gives Long, float gives
                    // Float, double gives Double), and a plain string feature stays a string. For
                    // example, a plain float feature yielding "0.25" is stored as Float 0.25.
                    case "string":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((RawFeature.StrRawFeature)fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                // The cast assumes the op returned a String, and Long.valueOf
                                // throws NumberFormatException if that text is not an integer,
                                // which aborts the record.
                                output = Long.valueOf((String)output);
                            }
                        } else {
                            output = ((RawFeature.StrRawFeature)fgOp).GenSingleFeature(input);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((RawFeature.Int32RawFeature)fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String)output);
                            }
                        } else {
                            output = ((RawFeature.Int32RawFeature)fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Integer.valueOf((String)output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((RawFeature.Int64RawFeature)fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String)output);
                            }
                        } else {
                            output = ((RawFeature.Int64RawFeature)fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String)output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "float":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((RawFeature.FloatRawFeature)fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String)output);
                            }
                        } else {
                            output = ((RawFeature.FloatRawFeature)fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Float.valueOf((String)output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((RawFeature.DoubleRawFeature)fgOp).GenSingleBucketizedFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Long.valueOf((String)output);
                            }
                        } else {
                            output = ((RawFeature.DoubleRawFeature)fgOp).GenSingleFeature(input);
                            if (feature.value_dimension == 1) {
                                output = Double.valueOf((String)output);
                            }
                        }
                        result.put(feature.feature_name, output);
                        break;
                    // Unlike the id, lookup and match switches, an unknown raw value type throws
                    // instead of being silently skipped.
                    default:
                        throw new RuntimeException("Unsupported raw feature value type: " + feature.getValueType());
                }
            } else if (base instanceof FeatureConfig.ComboFeature) {
                FeatureConfig.ComboFeature feature = (FeatureConfig.ComboFeature)base;
                // 组合特征
                ComboFeature.NativeComboFeature combo = (ComboFeature.NativeComboFeature)fgOps.get(feature.feature_name);
                // 获取input
                Presets.StrVector inputs = new Presets.StrVector();
                // Each expression column becomes one input, in config order, with null turned into
                // an empty string so positions stay aligned.
                for (String column: feature.expression) {
                    Object obj = record.get(column);
                    inputs.push_back(obj == null ? "" : obj.toString());
                }
                Object output;
                if (doBucketize && feature.canBucketize()) {
                    output = combo.GenSingleBucketizedFeature(inputs);
                } else {
                    output = combo.GenSingleFeature(inputs);
                }
                // The combo op can return native bytes; they are turned into a Java String so the
                // result map holds only Java values.
                if (output instanceof BytePointer) {
                    result.put(feature.feature_name, ((BytePointer) output).getString());
                } else {
                    result.put(feature.feature_name, output);
                }
            } else if (base instanceof FeatureConfig.OverlapFeature) {
                FeatureConfig.OverlapFeature feature = (FeatureConfig.OverlapFeature)base;
                // 交叉特征，两条序列的overlap
                OverlapFeature.NativeOverlapFeature overlap = (OverlapFeature.NativeOverlapFeature)fgOps.get(feature.feature_name);
                // 获取 query 原数据
                Object obj = record.get(feature.query);
                String query = obj == null ? "" : obj.toString();
                // 获取 title 原数据
                obj = record.get(feature.title);
                String title = obj == null ? "" : obj.toString();
                Object output;
                if (doBucketize && feature.canBucketize()) {
                    output = overlap.GenSingleBucketizedFeature(query, title);
                } else {
                    output = overlap.GenSingleFeature(query, title);
                }
                result.put(feature.feature_name, output);
            } else if (base instanceof FeatureConfig.LookupFeature) {
                FeatureConfig.LookupFeature feature = (FeatureConfig.LookupFeature)base;
                // 字典原始数据
                String dict = record.getString(feature.map);
                if (null == dict) {
                    dict = "";
                }
                // The key column goes through toString, so a numeric key is matched by its decimal
                // text.
                Object keyObj = record.get(feature.key);
                // 查找的键
                String key = (null == keyObj) ? "" : keyObj.toString();
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                Object output;
                // 按不同类型，处理 lookup
                switch (feature.getValueType()) {
                    case "string":
                        output = null;
                        if (doBucketize && feature.canBucketize()) {
                            output = ((LookupFeature.StrLookupFeature)fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.StrLookupFeature)fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "float":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((LookupFeature.FloatLookupFeature)fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.FloatLookupFeature)fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((LookupFeature.DoubleLookupFeature)fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.DoubleLookupFeature)fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((LookupFeature.Int32LookupFeature)fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.Int32LookupFeature)fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((LookupFeature.Int64LookupFeature)fgOp).GenSingleBucketizedFeature(dict, key);
                        } else {
                            output = ((LookupFeature.Int64LookupFeature)fgOp).GenSingleFeature(dict, key);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.MatchFeature) {
                FeatureConfig.MatchFeature feature = (FeatureConfig.MatchFeature)base;
                // 获取 map
                String user = record.getString(feature.user);
                // 获取 键 category
                String category;
                // The literal config value "ALL" is passed to the op as the string "ALL" instead
                // of being read as a column name; the same rule applies to item below. The user
                // text from getString is passed on without null substitution.
                if (feature.category.equals("ALL")) {
                    category = "ALL";
                } else {
                    Object data = record.get(feature.category);
                    category = data == null ? "" : data.toString();
                }
                // 获取 键 item
                String item;
                if (feature.item.equals("ALL")) {
                    item = "ALL";
                } else {
                    Object data = record.get(feature.item);
                    item = data == null ? "" : data.toString();
                }
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                Object output;
                // 根据类型，获取 match 特征向量
                switch (feature.getValueType()) {
                    // Each branch picks the typed match op and bucketizes only when both flags
                    // allow it.
                    case "string":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((MatchFeature.StrMatchFeature)fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.StrMatchFeature)fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "float":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((MatchFeature.FloatMatchFeature)fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.FloatMatchFeature)fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "double":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((MatchFeature.DoubleMatchFeature)fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.DoubleMatchFeature)fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int32":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((MatchFeature.Int32MatchFeature)fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.Int32MatchFeature)fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                    case "int64":
                        if (doBucketize && feature.canBucketize()) {
                            output = ((MatchFeature.Int64MatchFeature)fgOp).GenSingleBucketizedFeature(user, category, item);
                        } else {
                            output = ((MatchFeature.Int64MatchFeature)fgOp).GenSingleFeature(user, category, item);
                        }
                        result.put(feature.feature_name, output);
                        break;
                }
            } else if (base instanceof FeatureConfig.ExprFeature) {
                FeatureConfig.ExprFeature feature = (FeatureConfig.ExprFeature) base;
                // 表达式特征 expression = a/b
                Presets.IFeature fgOp = fgOps.get(feature.feature_name);
                // A native buffer with one double per variable; idx counts how many slots were
                // filled, in variable order.
                DoublePointer variables = new DoublePointer(feature.variables.length);
                long idx = 0;
                // for表达式变量
                for (String var: feature.variables) {
                    // 取表达式变量相关的 raw data
                    Double input = getDouble(record, var);
                    // 如果原始输入为空，停止处理
                    if (null == input) break;
                    // The loop above stops at the first null variable, so later variables are
                    // never read and idx stays below the variable count.
                    variables.put(idx++, input);
                }
                Object output;
                // For variables {a, b} with a = 4 and b missing, idx is 1, which is less than 2,
                // so the default is used; only when every variable is present does Eval or
                // Bucketize run on the buffer.
                if (doBucketize && feature.canBucketize()) {
                    // 如果原始变量 没有填充满，使用 default_bucketize_value
                    if (idx < feature.variables.length) {
                        // 默认分桶
                        output = ((ExprFeature.ExpressionFeature)fgOp).default_bucketize_value();
                    } else {
                        output = ((ExprFeature.ExpressionFeature)fgOp).Bucketize(variables);
                    }
                } else {
                    if (idx < feature.variables.length) {
                        // A blank default_value gives 0.0f; otherwise it is parsed with
                        // Float.valueOf, so "1.5" gives 1.5f and a non-numeric default throws
                        // NumberFormatException.
                        if (StringUtils.isBlank(feature.default_value)) {
                            output = 0.0f;
                        } else {
                            // 使用默认值
                            output = Float.valueOf(feature.default_value);
                        }
                    } else {
                        output = ((ExprFeature.ExpressionFeature)fgOp).Eval(variables);
                    }
                }
                // The stored value is a Float when the default is used, and otherwise whatever
                // Eval or the bucketizing call returns.
                result.put(feature.feature_name, output);
            } else if (base instanceof FeatureConfig.SequenceFeature) {
                // 序列输入
                FeatureConfig.SequenceFeature feature = (FeatureConfig.SequenceFeature)base;
                // 处理 序列特征
                processSeqFeature(feature, record, result);
            } else if (base instanceof FeatureConfig.TokenizeFeature) {
                // Tokenize has no bucketized variant; a null column becomes an empty string, and
                // the op's String output is stored as is.
                FeatureConfig.TokenizeFeature feature = (FeatureConfig.TokenizeFeature)base;
                // 分词特征 tokenize，待分的语句
                Object data = record.get(feature.expression);
                String input = data == null ? "" : data.toString();
                // tokenize 特征
                TokenizeFeature.NativeTokenizeFeature fgOp = (TokenizeFeature.NativeTokenizeFeature)fgOps.get(feature.feature_name);
                String res = fgOp.GenSingleFeature(input);
                result.put(feature.feature_name, res);
            } else if (base instanceof FeatureConfig.TextNormalizer) {
                // Like tokenize, text normalization ignores doBucketize and stores the op's String
                // result.
                FeatureConfig.TextNormalizer feature = (FeatureConfig.TextNormalizer)base;
                // 未处理的语句
                Object data = record.get(feature.expression);
                String input = data == null ? "" : data.toString();
                // text normalization 特征
                TextNormalizer.NativeTextNormalizer fgOp = (TextNormalizer.NativeTextNormalizer)fgOps.get(feature.feature_name);
                // 处理，normalization
                String res = fgOp.GenSingleFeature(input);
                result.put(feature.feature_name, res);
            } else if (base instanceof FeatureConfig.BM25Feature) {
                // Query and document come from two columns, each with null turned into an empty
                // string; the score is bucketized only when both flags allow it.
                FeatureConfig.BM25Feature feature = (FeatureConfig.BM25Feature)base;
                // BM25 特征
                BM25Feature.BM25Score bm25 = (BM25Feature.BM25Score)fgOps.get(feature.feature_name);
                Object obj = record.get(feature.query);
                // 获取 query 原始数据
                String query = (obj == null) ? "" : obj.toString();
                obj = record.get(feature.document);
                // 获取 doc 原始数据
                String doc = (obj == null) ? "" : obj.toString();
                Object output;
                // 计算 BM25 特征
                if (doBucketize && feature.canBucketize()) {
                    output = bm25.GenSingleBucketizedFeature(query, doc);
                } else {
                    output = bm25.GenSingleFeature(query, doc);
                }
                result.put(feature.feature_name, output);
            }
        }
        // The map holds one entry per handled feature, or one per sub-feature for sequences; a
        // config entry whose type matches no branch contributes nothing.
        return result;
    }
}
