/*
 * Configures JavaCPP to build the native bridge for the lookup features. The Properties annotation
 * names lookup_feature.h as the header to parse, the native libraries to link and LookupFeature as
 * the class to generate. map decides how each C++ type appears in Java. LookupFeature extends this
 * class, so its Loader.load() calls pick up these libraries.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * Besides the abseil, glog and sfg libraries also linked for id features, this list adds muparser
 * and further abseil string and formatting libraries.
 */
@Properties(
    value = {
        @Platform(include = {"lookup_feature.h"},
                  link = {"absl_throw_delegate", "absl_raw_hash_set", "absl_city", "absl_low_level_hash", "absl_hash",
                          "absl_raw_logging_internal", "absl_int128", "absl_str_format_internal", "absl_strings", "absl_strings_internal",
                          "muparser", "absl_throw_delegate","glog", "sfg"})
    },
    target = "com.aliyun.pai.fg.LookupFeature")

public class LookupFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // No base class is purified here, and optional is skipped by its unqualified name.
        // fg::int64 maps to Java long. The five instantiations for std::string, int32_t, int64_t,
        // float and double each map to the Java class carrying the matching Name annotation.
        infoMap
            // Pre defined classes
            .put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"))

            .put(new Info("absl::string_view").skip())
            .put(new Info("optional").skip())
            .put(new Info("nlohmann::json").skip())
            .put(new Info("fg::VariantVector").skip())
            .put(new Info("fg::Field").skip())
            .put(new Info("fg::DataFactory").skip())
            .put(new Info("fg::int64").pointerTypes("long"))

            // LookupFeature and vector
            .put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"))
            .put(new Info("fg::LookupFeature<std::string>").pointerTypes("StrLookupFeature"))
            .put(new Info("fg::LookupFeature<int32_t>").pointerTypes("Int32LookupFeature"))
            .put(new Info("fg::LookupFeature<int64_t>").pointerTypes("Int64LookupFeature"))
            .put(new Info("fg::LookupFeature<float>").pointerTypes("FloatLookupFeature"))
            .put(new Info("fg::LookupFeature<double>").pointerTypes("DoubleLookupFeature"))
            ;
    }
}
