/*
 * Configures the JavaCPP parser for the SequenceFeature binding. It includes both sequence
 * headers, links the same twelve native libraries as RawFeatureConfig in a different order, and
 * maps C++ names to Java types.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(
        target = "com.aliyun.pai.fg.SequenceFeature",
        value = @Platform(include = {"sequence_id_feature.h", "sequence_raw_feature.h"}, link = {
                "absl_throw_delegate",
                "absl_raw_logging_internal",
                "absl_strings",
                "absl_int128",
                "absl_str_format_internal",
                "absl_raw_hash_set",
                "absl_city",
                "absl_low_level_hash",
                "absl_hash",
                "muparser",
                "glog",
                "sfg"
        }))
public class SequenceFeatureConfig implements InfoMapper {
    @Override
    public void map(InfoMap infoMap) {
        // Uses the same base mapping as RawFeatureConfig, so both wrappers here extend
        // Presets.IFeature.
        infoMap.put(new Info("fg::IFeature").pointerTypes("Presets.IFeature"));
        // No line region of the header is skipped here. Instead, absl::optional, the Eigen vector
        // and matrix types and the tuple of two Eigen::VectorXi are marked to be skipped, because
        // none of them has a Java mapping.
        infoMap.put(new Info("absl::optional").skip());
        infoMap.put(new Info("absl::string_view").skip());
        infoMap.put(new Info("nlohmann::json").skip());
        infoMap.put(new Info("fg::VariantVector").skip());
        infoMap.put(new Info("fg::Field").skip());
        infoMap.put(new Info("Eigen::VectorXi").skip());
        infoMap.put(new Info("Eigen::VectorX").skip());
        infoMap.put(new Info("Eigen::MatrixX").skip());
        infoMap.put(new Info("Eigen::MatrixXf").skip());
        infoMap.put(new Info("Eigen::MatrixXi").skip());
        infoMap.put(new Info("fg::DataFactory").skip());
        infoMap.put(new Info("fg::int64").pointerTypes("long"));
        infoMap.put(new Info("tuple<Eigen::VectorXi,Eigen::VectorXi>").skip());

        // Vectors of strings map to Presets.StrVector, the same type RawFeatureConfig uses for
        // them.
        infoMap.put(new Info("std::vector<std::string>").pointerTypes("Presets.StrVector"));

        // Gives the two C++ classes the names of the nested wrappers in SequenceFeature.
        infoMap.put(new Info("fg::SequenceIdFeature").pointerTypes("SeqIdFeature"));
        infoMap.put(new Info("fg::SequenceRawFeature").pointerTypes("SeqRawFeature"));

    }
}
