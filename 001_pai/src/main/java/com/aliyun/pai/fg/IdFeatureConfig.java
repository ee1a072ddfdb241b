/*
 * Configures how JavaCPP builds the native bridge for the categorical id features: the Properties
 * annotation names the header to parse, the native libraries to link and the class to generate,
 * and map tells the parser how C++ types appear in Java. IdFeature extends this class, so its
 * Loader.load() calls pick up the libraries declared here.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * The target is the fully qualified name of the class the generator writes, IdFeature in this
 * package.
 */
@Properties(
    value = {
        @Platform(include = {"id_feature.h"},
                  link = {"absl_throw_delegate", "absl_raw_logging_internal", "absl_strings", "absl_raw_hash_set",
                          "absl_city", "absl_low_level_hash", "absl_hash", "glog", "sfg"})
    },
    target = "com.aliyun.pai.fg.IdFeature")

public class IdFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // Skipped types are left out of the generated bindings. purify marks BaseIdFeature
        // abstract, so it gets only a pointer cast constructor. Each template instantiation maps
        // to the Java class whose Name annotation matches it.
        infoMap
            .put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"))
            .put(new Info("fg::BaseIdFeature").purify())
            .put(new Info("absl::string_view").skip())
            .put(new Info("Map").skip())
            .put(new Info("nlohmann::json").skip())
            .put(new Info("absl::optional").skip())
            .put(new Info("fg::VariantVector").skip())
            .put(new Info("fg::Field").skip())
            .put(new Info("fg::DataFactory").skip())
            .put(new Info("fg::int64").pointerTypes("long"))

            // IdFeature and vector
            .put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"))
            .put(new Info("fg::IdFeature<std::string>").pointerTypes("StrIdFeature"))
            .put(new Info("fg::IdFeature<int32_t>").pointerTypes("Int32IdFeature"))
            .put(new Info("fg::IdFeature<int64_t>").pointerTypes("Int64IdFeature"))
            ;
    }
}
