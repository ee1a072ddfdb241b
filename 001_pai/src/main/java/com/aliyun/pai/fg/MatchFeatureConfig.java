/*
 * Drives JavaCPP's parser when it generates MatchFeature from match_feature.h. It names the
 * headers to include and the libraries to link. map turns the C++ template specializations and
 * std::vector types into the Java classes used by MatchFeature and skips types the Java side does
 * not expose. It also replaces the generated batch signatures with hand-written text.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * target names the generated class, include lists the sources compiled into the glue, and link
 * lists the native libraries it must be linked against. Any library left out here makes linking or
 * loading fail.
 */
@Properties(target="com.aliyun.pai.fg.MatchFeature", value = @Platform(include={"match_feature.h", "base_feature.cc"}, link={
        "absl_throw_delegate", "absl_raw_hash_set",
        "absl_city", "absl_low_level_hash", "absl_hash",
        "absl_raw_logging_internal", "absl_int128",
        "absl_str_format_internal", "absl_strings", "absl_strings_internal",
        "muparser", "glog", "sfg",
}))
public class MatchFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // Points every use of fg::IFeature at the shared Presets.IFeature base, so that all five
        // specializations extend that class instead of a newly generated one.
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
        infoMap.put(new Info("HashSetT", "HashMapT").cppTypes().annotations());
        // A skipped type removes from the generated Java every declaration that uses it, so
        // members taking json, Field, VariantVector or DataFactory get no binding.
        infoMap.put(new Info("absl::flat_hash_set").skip());
        infoMap.put(new Info("absl::flat_hash_map").skip());
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        // Maps each std::vector type to a Presets vector class; these are the types that the batch
        // calls take and fill.
        infoMap.put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"));
        infoMap.put(new Info("std::vector<int32_t>").pointerTypes("Presets.Int32Vector"));
        infoMap.put(new Info("std::vector<int64_t>").pointerTypes("Presets.Int64Vector"));
        infoMap.put(new Info("std::vector<float>").pointerTypes("Presets.FloatVector"));
        infoMap.put(new Info("std::vector<double>").pointerTypes("Presets.DoubleVector"));

        // Each template specialization must be mapped explicitly. The Java names given here must
        // match the nested classes declared in MatchFeature.
        infoMap.put(new Info("fg::MatchFeature<std::string>").pointerTypes("StrMatchFeature"));
        infoMap.put(new Info("fg::MatchFeature<int32_t>").pointerTypes("Int32MatchFeature"));
        infoMap.put(new Info("fg::MatchFeature<int64_t>").pointerTypes("Int64MatchFeature"));
        infoMap.put(new Info("fg::MatchFeature<float>").pointerTypes("FloatMatchFeature"));
        infoMap.put(new Info("fg::MatchFeature<double>").pointerTypes("DoubleMatchFeature"));
        // javaText emits this declaration in place of the generated one. The three inputs stay
        // StrVector while the output vector type follows the specialization.
        infoMap.put(new Info("fg::MatchFeature<std::string>::GenFeatures").javaText("public native @Cast(\"bool\") boolean GenFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.StrVector outputs);"));
        infoMap.put(new Info("fg::MatchFeature<int32_t>::GenFeatures").javaText("public native @Cast(\"bool\") boolean GenFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.Int32Vector outputs);"));
        infoMap.put(new Info("fg::MatchFeature<int64_t>::GenFeatures").javaText("public native @Cast(\"bool\") boolean GenFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.Int64Vector outputs);"));
        infoMap.put(new Info("fg::MatchFeature<float>::GenFeatures").javaText("public native @Cast(\"bool\") boolean GenFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.FloatVector outputs);"));
        infoMap.put(new Info("fg::MatchFeature<double>::GenFeatures").javaText("public native @Cast(\"bool\") boolean GenFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.DoubleVector outputs);"));
        // Only the string specialization receives a GenBucketizedFeatures declaration, with int64
        // outputs.
        infoMap.put(new Info("fg::MatchFeature<std::string>::GenBucketizedFeatures").javaText("public native @Cast(\"bool\") boolean GenBucketizedFeatures(@ByRef Presets.StrVector user, @ByRef Presets.StrVector category, @ByRef Presets.StrVector item, @ByRef Presets.Int64Vector outputs);"));
    }
}
