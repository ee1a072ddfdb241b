// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// lookup feature (see lookup_feature.h).
#include <algorithm>
#include <map>
#include <type_traits>
#include <nlohmann/json.hpp>
#include "lookup_feature.h"

namespace fg {

template <typename T> LookupFeature<T>::LookupFeature(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  combiner_ = j.value("combiner", combiner_);
  need_discrete_ = j.value("needDiscrete", false);
  need_key_ = j.value("needKey", false);
}

template <typename T>
std::vector<std::string> LookupFeature<T>::Find(const std::string& map_text, const std::string& key) const {
  std::map<std::string, std::string> table;
  for (const auto& entry : Split(map_text, separator_)) {
    size_t colon = entry.find(':');
    if (colon != std::string::npos) table.emplace(entry.substr(0, colon), entry.substr(colon + 1));
  }
  std::vector<std::string> found;
  for (const auto& k : Split(key, separator_)) {
    auto it = table.find(k);
    if (it != table.end()) found.push_back(need_key_ && std::is_same<T, std::string>::value ? k + "_" + it->second : it->second);
  }
  return found;
}

template <typename T> double LookupFeature<T>::Combine(const std::vector<std::string>& values) const {
  if (values.empty()) return ParseOr(default_value_, 0.0);
  if (combiner_ == "count") return values.size();
  double sum = 0, mx = -1e308, mn = 1e308;
  for (const auto& v : values) {
    double x = ParseOr(v, 0.0);
    sum += x, mx = std::max(mx, x), mn = std::min(mn, x);
  }
  if (combiner_ == "mean") return sum / values.size();
  if (combiner_ == "max") return mx;
  if (combiner_ == "min") return mn;
  return sum;
}

template <typename T> T LookupFeature<T>::GenSingleFeature(const std::string& map_text, const std::string& key) {
  return static_cast<T>(Combine(Find(map_text, key)));
}

template <>
std::string LookupFeature<std::string>::GenSingleFeature(const std::string& map_text, const std::string& key) {
  std::vector<std::string> values = Find(map_text, key);
  if (values.empty()) return default_value_;
  for (auto& v : values) v = Prefixed(v);
  return Join(values, separator_);
}

template <typename T>
std::string LookupFeature<T>::GenSingleBucketizedFeature(const std::string& map_text, const std::string& key) {
  std::vector<std::string> values = Find(map_text, key);
  if (!bucketizer_.has_value_buckets()) return Fmt(bucketizer_.Bucket(Combine(values)));
  std::vector<std::string> ids;
  for (const auto& v : values) ids.push_back(Fmt(bucketizer_.Bucket(v)));
  if (ids.empty()) ids.push_back(Fmt(bucketizer_.default_bucket));
  return Join(ids, separator_);
}

template class LookupFeature<std::string>;
template class LookupFeature<int32_t>;
template class LookupFeature<int64_t>;
template class LookupFeature<float>;
template class LookupFeature<double>;

}  // namespace fg
