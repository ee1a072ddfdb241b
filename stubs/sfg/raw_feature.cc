// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the raw
// feature (see raw_feature.h).
#include "raw_feature.h"

namespace fg {

template <typename T> std::vector<T> RawFeature<T>::Numbers(const std::string& input) const {
  std::vector<std::string> parts = Split(input, separator_);
  std::vector<std::string> dflt = Split(default_value_, separator_);
  std::vector<T> out;
  for (size_t i = 0; i < value_dimension_; ++i) {
    T fallback = ParseOr(i < dflt.size() ? dflt[i] : std::string(), T());
    out.push_back(i < parts.size() ? ParseOr(parts[i], fallback) : fallback);
  }
  return out;
}

template <typename T> std::string RawFeature<T>::GenSingleFeature(const std::string& input) {
  std::vector<std::string> texts;
  for (const T& v : Numbers(input)) texts.push_back(Fmt(v));
  return Join(texts, separator_);
}

template <typename T> std::string RawFeature<T>::GenSingleBucketizedFeature(const std::string& input) {
  std::vector<std::string> ids;
  for (const T& v : Numbers(input)) ids.push_back(Fmt(bucketizer_.Bucket(Fmt(v))));
  return Join(ids, separator_);
}

template class RawFeature<std::string>;
template class RawFeature<int32_t>;
template class RawFeature<int64_t>;
template class RawFeature<float>;
template class RawFeature<double>;

}  // namespace fg
