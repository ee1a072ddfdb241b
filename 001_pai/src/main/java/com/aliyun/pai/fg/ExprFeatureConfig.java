/*
 * JavaCPP generator settings for the ExprFeature binding. @Properties links muparser along with
 * the absl libraries, glog and sfg. map skips types with no Java mapping and points shared types
 * at the Presets classes.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
    target = "com.aliyun.pai.fg.ExprFeature",
    value = @Platform(include = "expr_feature.h",
        link = {"absl_throw_delegate",
            "absl_raw_logging_internal",
            "absl_strings",
            "absl_raw_hash_set",
            "absl_city",
            "absl_low_level_hash",
            "absl_hash",
            "muparser",
            "glog",
            "sfg"}))
public class ExprFeatureConfig implements InfoMapper {

  @Override
  public void map(InfoMap infoMap) {
    // These skipped types get no Java wrapper, so any native member that uses them is left out of
    // ExprFeature.
    infoMap.put(new Info("nlohmann::json").skip());
    infoMap.put(new Info("fg::VariantVector").skip());
    infoMap.put(new Info("fg::Field").skip());
    infoMap.put(new Info("fg::DataFactory").skip());

    // map fg::int64 to Java long
    infoMap.put(new Info("fg::int64").pointerTypes("long"));

    infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
    // Reuses the string vector class that CommonConfig defines in Presets.
    infoMap.put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"));

    // Names the generated class ExpressionFeature instead of ExprFeature, which avoids a clash
    // with the outer ExprFeature class.
    infoMap.put(new Info("fg::ExprFeature").pointerTypes("ExpressionFeature"));
  }
}
