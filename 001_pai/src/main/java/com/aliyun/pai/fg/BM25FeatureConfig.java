/*
 * JavaCPP generator settings for the BM25 binding. @Properties names the header to wrap, the
 * target class to generate and the libraries to link. map excludes C++ types that have no Java
 * form and routes shared types to the common Presets classes.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * The link list includes muparser along with the absl libraries, glog and sfg, and every one must
 * be present at native build and load time.
 */
@Properties(
    target = "com.aliyun.pai.fg.BM25Feature",
    value = @Platform(include = "bm25_score.h",
        link = {"absl_throw_delegate",
            "absl_raw_logging_internal",
            "absl_strings",
            "absl_raw_hash_set",
            "absl_city",
            "absl_low_level_hash",
            "absl_hash",
            "absl_int128",
            "absl_str_format_internal",
            "muparser",
            "glog",
            "sfg"}))
public class BM25FeatureConfig implements InfoMapper {

  @Override
  public void map(InfoMap infoMap) {
    // Skipped types get no Java wrapper, so any native member that uses them is left out of
    // BM25Feature.
    infoMap.put(new Info("nlohmann::json").skip());
    infoMap.put(new Info("json").skip());
    infoMap.put(new Info("fg::VariantVector").skip());
    infoMap.put(new Info("fg::Field").skip());
    infoMap.put(new Info("fg::DataFactory").skip());
    infoMap.put(new Info("vector<fg::VariantVector>").skip());

    // map fg::int64 to Java long
    infoMap.put(new Info("fg::int64").pointerTypes("long"));

    // Makes the generated class extend the IFeature wrapper in Presets instead of declaring its
    // own copy.
    infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
  }
}
