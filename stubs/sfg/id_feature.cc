// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the id
// feature (see id_feature.h).
#include "id_feature.h"

namespace fg {

template <typename T> T IdFeature<T>::GenSingleFeature(const std::string& raw_feature) {
  std::vector<std::string> values = Values(raw_feature);
  return values.empty() ? default_value() : ParseOr(values[0], default_value());
}

template <> std::string IdFeature<std::string>::GenSingleFeature(const std::string& raw_feature) {
  std::vector<std::string> values = Values(raw_feature);
  for (auto& v : values) v = Prefixed(v);
  return Join(values, separator_);
}

template <typename T> std::string IdFeature<T>::GenSingleBucketizedFeature(const std::string& raw_feature) {
  std::vector<std::string> ids;
  for (const auto& v : Values(raw_feature)) ids.push_back(Fmt(bucketizer_.Bucket(v)));
  if (ids.empty()) ids.push_back(Fmt(bucketizer_.default_bucket));
  return Join(ids, separator_);
}

template class IdFeature<std::string>;
template class IdFeature<int32_t>;
template class IdFeature<int64_t>;

}  // namespace fg
