// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// match feature (see match_feature.h).
#include <type_traits>
#include <nlohmann/json.hpp>
#include "match_feature.h"

namespace fg {

template <typename T> MatchFeature<T>::MatchFeature(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  match_type_ = j.value("matchType", match_type_);
  need_discrete_ = j.value("needDiscrete", false);
  show_category_ = j.value("showCategory", false);
  show_item_ = j.value("showItem", false);
}

template <typename T>
std::vector<std::string> MatchFeature<T>::Find(const std::string& user, const std::string& category,
                                               const std::string& item) const {
  std::vector<std::string> found;
  for (const auto& block : Split(user, "|")) {
    size_t caret = block.find('^');
    std::string cat = caret == std::string::npos ? "" : block.substr(0, caret);
    if (category != "ALL" && cat != category) continue;
    for (const auto& kv : Split(block.substr(caret == std::string::npos ? 0 : caret + 1), ",")) {
      size_t colon = kv.find(':');
      std::string key = kv.substr(0, colon), value = colon == std::string::npos ? "" : kv.substr(colon + 1);
      if (item != "ALL" && key != item) continue;
      // Only a string feature shows the category and item beside the value.
      bool text = std::is_same<T, std::string>::value;
      std::string shown = text && show_item_ ? key + "_" + value : value;
      found.push_back(text && show_category_ ? cat + "_" + shown : shown);
    }
  }
  return found;
}

template <typename T> double MatchFeature<T>::Sum(const std::vector<std::string>& values) const {
  if (values.empty()) return ParseOr(default_value_, 0.0);
  double sum = 0;
  for (const auto& v : values) sum += ParseOr(v, 0.0);
  return sum;
}

template <typename T>
T MatchFeature<T>::GenSingleFeature(const std::string& user, const std::string& category, const std::string& item) {
  return static_cast<T>(Sum(Find(user, category, item)));
}

template <>
std::string MatchFeature<std::string>::GenSingleFeature(const std::string& user, const std::string& category,
                                                        const std::string& item) {
  std::vector<std::string> values = Find(user, category, item);
  if (values.empty()) return default_value_;
  for (auto& v : values) v = Prefixed(v);
  return Join(values, separator_);
}

template <typename T>
std::string MatchFeature<T>::GenSingleBucketizedFeature(const std::string& user, const std::string& category,
                                                        const std::string& item) {
  std::vector<std::string> values = Find(user, category, item);
  if (!bucketizer_.has_value_buckets()) return Fmt(bucketizer_.Bucket(Sum(values)));
  std::vector<std::string> ids;
  for (const auto& v : values) ids.push_back(Fmt(bucketizer_.Bucket(v)));
  if (ids.empty()) ids.push_back(Fmt(bucketizer_.default_bucket));
  return Join(ids, separator_);
}

template class MatchFeature<std::string>;
template class MatchFeature<int32_t>;
template class MatchFeature<int64_t>;
template class MatchFeature<float>;
template class MatchFeature<double>;

}  // namespace fg
