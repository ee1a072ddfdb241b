// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// combo feature (see combo_feature.h).
#include <nlohmann/json.hpp>
#include "combo_feature.h"

namespace fg {

ComboFeature::ComboFeature(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  if (j.contains("expression") && j["expression"].is_array()) combo_cnt_ = j["expression"].size();
}

std::vector<std::string> ComboFeature::Cross(const std::vector<std::string>& inputs) const {
  std::vector<std::string> out(1, "");
  for (size_t i = 0; i < inputs.size(); ++i) {
    std::vector<std::string> next;
    for (const auto& head : out) {
      for (const auto& v : Split(inputs[i], separator_)) next.push_back(i ? head + "_" + v : v);
    }
    out.swap(next);
  }
  if (out.empty() && !default_value_.empty()) out.push_back(default_value_);
  return out;
}

std::string ComboFeature::GenSingleFeature(std::vector<std::string>& inputs) {
  std::vector<std::string> values = Cross(inputs);
  for (auto& v : values) v = Prefixed(v);
  return Join(values, separator_);
}

std::string ComboFeature::GenSingleBucketizedFeature(const std::vector<std::string>& inputs) {
  std::vector<std::string> ids;
  for (const auto& v : Cross(inputs)) ids.push_back(Fmt(bucketizer_.Bucket(v)));
  if (ids.empty()) ids.push_back(Fmt(bucketizer_.default_bucket));
  return Join(ids, separator_);
}

}  // namespace fg
