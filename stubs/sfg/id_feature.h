// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the id
// feature. The value (or each value of a multi-value input, split at separator), prefixed with
// the feature name when need_prefix; bucketized by vocab_list / vocab_dict, hash_bucket_size or
// num_buckets, the bucket ids joined by separator.
#pragma once
#include "base_feature.h"

namespace fg {

class BaseIdFeature : public IFeature {
 public:
  explicit BaseIdFeature(const std::string& json) : IFeature(json) {}
  const bool is_weighted() { return false; }
};

template <typename T>
class IdFeature : public BaseIdFeature {
 public:
  explicit IdFeature(const std::string& json) : BaseIdFeature(json) {}
  // string: the values joined by separator; int32/int64: the first value as a number.
  T GenSingleFeature(const std::string& raw_feature);
  std::string GenSingleBucketizedFeature(const std::string& raw_feature);
  // Declared only: no job calls the batch form.
  bool GenFeatures(const std::vector<std::string>& raw_features, std::vector<T>& features);
  T default_value() const { return ParseOr(default_value_, T()); }
};
template <> std::string IdFeature<std::string>::GenSingleFeature(const std::string& raw_feature);

}  // namespace fg
