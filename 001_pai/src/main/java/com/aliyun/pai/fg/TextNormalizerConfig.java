/*
 * Tells the JavaCPP generator how to build the TextNormalizer binding. @Properties names the C++
 * header to parse and the native libraries to link, including abseil, iconv, glog and sfg. map()
 * then chooses which C++ types to leave out and which Java names the remaining types get.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * 不用修改
 */
@Properties(target = "com.aliyun.pai.fg.TextNormalizer",
        value = {@Platform(
                include = {"text_normalizer.h"},
                link = {
                        "absl_throw_delegate",
                        "absl_raw_logging_internal",
                        "absl_strings",
                        "absl_raw_hash_set",
                        "absl_city",
                        "absl_low_level_hash",
                        "absl_hash",
                        "iconv",
                        "glog",
                        "sfg"
                })
        })
public class TextNormalizerConfig implements InfoMapper {

    @Override
    public void map(InfoMap infoMap) {
        // Skipping the JSON and fg helper types stops the parser from making bindings for them, so
        // members that need them stay out of the Java class.
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("json").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        //基础类型映射
        infoMap.put(new Info("fg::int64").pointerTypes("long"));

        //基类,继承类映射
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
        // The C++ base fg::IFeature becomes the shared Presets.IFeature, and fg::TextNormalizer
        // becomes the nested NativeTextNormalizer class.
        infoMap.put(new Info("fg::TextNormalizer").pointerTypes("NativeTextNormalizer"));
    }
}
