// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// lookup feature. The values stored under the key(s) in a map text of "key:value" entries joined
// by separator: a string feature gives them joined by separator, a number feature combines them
// with its combiner (sum, mean, max, min or count), with default_value when none is found.
// Bucketized by vocab_list / vocab_dict / hash_bucket_size / num_buckets on the value text, else by
// boundaries on the combined number.
#pragma once
#include "base_feature.h"

namespace fg {

template <typename T>
class LookupFeature : public IFeature {
 public:
  explicit LookupFeature(const std::string& json);
  T GenSingleFeature(const std::string& map_text, const std::string& key);
  std::string GenSingleBucketizedFeature(const std::string& map_text, const std::string& key);
  std::string combiner() const { return combiner_; }
  bool need_discrete() const { return need_discrete_; }
  bool need_key() const { return need_key_; }
  T default_value() const { return ParseOr(default_value_, T()); }

 private:
  std::vector<std::string> Find(const std::string& map_text, const std::string& key) const;
  double Combine(const std::vector<std::string>& values) const;
  std::string combiner_ = "sum";
  bool need_discrete_ = false, need_key_ = false;
};
template <>
std::string LookupFeature<std::string>::GenSingleFeature(const std::string& map_text, const std::string& key);

}  // namespace fg
