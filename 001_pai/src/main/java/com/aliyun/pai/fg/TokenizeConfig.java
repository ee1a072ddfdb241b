/*
 * Tells the JavaCPP generator how to build the TokenizeFeature binding. @Properties names
 * tokenize_feature.h as the header to parse and links abseil, sentencepiece, the tokenizers C and
 * C++ libraries, glog and sfg. map() decides which C++ types to skip and which Java names the rest
 * get.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(target = "com.aliyun.pai.fg.TokenizeFeature",
        value = {@Platform(
                include = {"tokenize_feature.h"},
                link = {
                        "absl_throw_delegate",
                        "absl_raw_logging_internal",
                        "absl_raw_hash_set",
                        "absl_city",
                        "absl_low_level_hash",
                        "absl_hash",
                        "absl_strings",
                        "sentencepiece",
                        "tokenizers_c",
                        "tokenizers_cpp",
                        "glog",
                        "sfg"
                })
        })

public class TokenizeConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // Skips "optional" as well as the JSON and fg helper types, so the parser leaves out any
        // member whose signature uses them.
        infoMap.put(new Info("optional").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("json").skip());
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        //基础类型映射
        infoMap.put(new Info("fg::int64").pointerTypes("long"));

        //基类,继承类映射
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
        // Gives fg::IFeature the shared Presets.IFeature name, so the tokenizer binding extends
        // the same base as the other features.
        infoMap.put(new Info("fg::TokenizeFeature").pointerTypes("NativeTokenizeFeature"));
    }
}
