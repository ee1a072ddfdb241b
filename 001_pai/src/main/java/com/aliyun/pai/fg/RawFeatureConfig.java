/*
 * Tells the JavaCPP parser how to build the RawFeature binding from raw_feature.h. @Properties
 * names the target class, the header to include and the native libraries to link, and map supplies
 * the rules that turn C++ names into Java types.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
        target = "com.aliyun.pai.fg.RawFeature",
        value = @Platform(include = "raw_feature.h", link = {
                "absl_throw_delegate",
                "absl_raw_logging_internal",
                "absl_raw_hash_set",
                "absl_city",
                "absl_low_level_hash",
                "absl_hash",
                "absl_strings",
                "absl_int128",
                "absl_str_format_internal",
                "muparser",
                "glog",
                "sfg"
        }))
public class RawFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // Any declaration typed as fg::IFeature maps to Presets.IFeature, the base class of every
        // nested RawFeature wrapper.
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));

        // The header lines between the two marker comments are left out of parsing, and the types
        // below, which have no Java mapping here, are skipped.
        infoMap.put(new Info("raw_feature.h").linePatterns("// START COMPLEX DECLARATIONS", "// END COMPLEX DECLARATIONS").skip());
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("absl::string_view").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        infoMap.put(new Info("fg::int64").pointerTypes("long"));

        // Vectors of strings map to Presets.StrVector, the type the feature methods accept for
        // inputs and string outputs.
        infoMap.put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"));

        // Each template instantiation receives the Java name of the matching nested class in
        // RawFeature.
        infoMap.put(new Info("fg::RawFeature<std::string>").pointerTypes("StrRawFeature"));
        infoMap.put(new Info("fg::RawFeature<int32_t>").pointerTypes("Int32RawFeature"));
        infoMap.put(new Info("fg::RawFeature<int64_t>").pointerTypes("Int64RawFeature"));
        infoMap.put(new Info("fg::RawFeature<float>").pointerTypes("FloatRawFeature"));
        infoMap.put(new Info("fg::RawFeature<double>").pointerTypes("DoubleRawFeature"));

    }
}
