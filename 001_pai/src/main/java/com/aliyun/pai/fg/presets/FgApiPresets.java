package com.aliyun.pai.fg.presets;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;

/**
 * The batch API (FgHandler, StrVector, VariantVector, VariantVectorMap) shares one JNI library,
 * built for com.aliyun.pai.fg.FgApi from the fg_api.h header of the native library.
 */
@Properties(
    target = "com.aliyun.pai.fg.FgApi",
    value = @Platform(include = {"fg_api.h"},
        link = {"absl_throw_delegate",
            "absl_raw_logging_internal",
            "absl_raw_hash_set",
            "absl_city",
            "absl_low_level_hash",
            "absl_hash",
            "absl_strings",
            "glog",
            "sfg"}))
public class FgApiPresets {
}
