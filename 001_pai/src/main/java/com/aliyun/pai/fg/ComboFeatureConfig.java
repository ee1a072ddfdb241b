/*
 * JavaCPP generator settings for the ComboFeature binding. Types with no Java mapping are skipped,
 * and string vectors map to the shared Presets classes. The GenFeatures and GenSingleFeature
 * declarations are replaced with fixed Java text that matches the methods declared in
 * ComboFeature.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
    target = "com.aliyun.pai.fg.ComboFeature",
    value = @Platform(include = "combo_feature.h",
        link = {"absl_throw_delegate",
            "absl_raw_logging_internal",
            "absl_strings",
            "absl_raw_hash_set",
            "absl_city",
            "absl_low_level_hash",
            "absl_hash",
            "glog",
            "sfg"}))
public class ComboFeatureConfig implements InfoMapper {

  @Override
  public void map(InfoMap infoMap) {
    infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
    infoMap.put(new Info("absl::string_view").skip());
    infoMap.put(new Info("nlohmann::json").skip());
    infoMap.put(new Info("fg::VariantVector").skip());
    infoMap.put(new Info("fg::Field").skip());
    infoMap.put(new Info("fg::DataFactory").skip());
    // Skipping CreateComboFeature keeps it out of the generated binding, so Java code builds the
    // feature through the NativeComboFeature constructors.
    infoMap.put(new Info("fg::CreateComboFeature").skip());

    // map fg::int64 to Java long
    infoMap.put(new Info("fg::int64").pointerTypes("long"));

    // These entries reuse the StrVector and StrVecVector classes that CommonConfig defines in
    // Presets, so they are not generated again here.
    infoMap.put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"));
    infoMap.put(new Info("std::vector<std::vector<std::string> >")
                    .pointerTypes("Presets.StrVecVector"));

    infoMap.put(new Info("fg::ComboFeature").pointerTypes("NativeComboFeature"));

    // javaText replaces the generated declaration word for word, and it must stay in step with the
    // method written in ComboFeature.
    infoMap.put(new Info("fg::ComboFeature::GenFeatures")
                    .javaText("public native @Cast(\"bool\") boolean "
                                  + "GenFeatures(@ByRef Presets.StrVecVector inputs, "
                                  + "@ByRef Presets.StrVector outputs);"));

    // The fixed text returns a Java String instead of the BytePointer that @StdString returns by
    // default.
    infoMap.put(new Info("fg::ComboFeature::GenSingleFeature")
                    .javaText("public native @StdString String "
                                  + "GenSingleFeature(@ByRef Presets.StrVector inputs);"));
  }
}
