/*
 * Tells JavaCPP how to generate OverlapFeature from overlap_feature.h: which libraries to link,
 * which types to skip, and which Java names to use for the feature, its base and its int64 type.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(target="com.aliyun.pai.fg.OverlapFeature", value = @Platform(include={"overlap_feature.h"}, link={
        "absl_throw_delegate", "absl_raw_logging_internal",
        "absl_raw_hash_set", "absl_city", "absl_low_level_hash", "absl_hash",
        "absl_strings", "absl_int128", "absl_str_format_internal",
        "muparser", "glog", "sfg",
}))
public class OverlapFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        // Skipping these keeps the members that use them, and the factory function, out of the
        // generated class.
        infoMap.put(new Info("vector<fg::VariantVector>").skip());
        infoMap.put(new Info("fg::CreateOverlapFeature").skip());
        // Gives GenSingleBucketizedFeature its Java long return type.
        infoMap.put(new Info("fg::int64").pointerTypes("long"));
        infoMap.put(new Info("fg::OverlapFeature").pointerTypes("NativeOverlapFeature"));
    }
}
