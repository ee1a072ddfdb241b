/*
 * JavaCPP generator settings for the shared Presets class, which wraps base_feature.h and
 * wrapper.h. The Presets class provides the IFeature base and the std::vector wrapper types that
 * the feature bindings refer to. Types with no Java mapping are skipped, and each common vector
 * type gets a concrete Java class.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
    target = "com.aliyun.pai.fg.Presets",
    value = @Platform(include = {"base_feature.h", "wrapper.h"},
        link = {"absl_throw_delegate",
            "absl_raw_logging_internal",
            "absl_raw_hash_set",
            "absl_city",
            "absl_low_level_hash",
            "absl_hash",
            "absl_strings",
            "glog",
            "sfg"}))
public class CommonConfig implements InfoMapper {
  @Override
  public void map(InfoMap infoMap) {
    // Skipping std::pair keeps the generator from producing wrappers for pair types found in the
    // included headers.
    infoMap.put(new Info("std::pair").skip());

    infoMap.put(new Info("fg::Field").skip());
    infoMap.put(new Info("fg::VariantVector").skip());
    infoMap.put(new Info("fg::VariantContainer").skip());
    infoMap.put(new Info("fg::DataFactory").skip());
    infoMap.put(new Info("featurestore::type::fs_map").skip());
    infoMap.put(new Info("Eigen::MatrixXf").skip());
    infoMap.put(new Info("Map<std::string,fg::VariantContainer>").skip());
    infoMap.put(new Info("nlohmann::json").skip());

    // map fg::int64 to Java long
    infoMap.put(new Info("fg::int64").pointerTypes("long"));

    // define() makes the generator emit a concrete class for this template instantiation. The
    // other configs reference the result as Presets.StrVector and Presets.StrVecVector.
    infoMap.put(new Info("std::vector<std::string>").pointerTypes("StrVector").define());
    infoMap.put(new Info("std::vector<std::vector<std::string> >").pointerTypes("StrVecVector")
                    .define());

    // These numeric vector wrappers are generated from the same template pattern as the string
    // vectors.
    infoMap.put(new Info("std::vector<int32_t>").pointerTypes("Int32Vector").define());
    infoMap.put(new Info("std::vector<int64_t>").pointerTypes("Int64Vector").define());
    infoMap.put(new Info("std::vector<float>").pointerTypes("FloatVector").define());
    infoMap.put(new Info("std::vector<double>").pointerTypes("DoubleVector").define());
  }
}
