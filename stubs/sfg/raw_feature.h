// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the raw
// feature. The value as text of the value_type's number (value_dimension values joined by
// separator, missing ones from default_value, else 0); bucketized by boundaries into bucket ids.
#pragma once
#include "base_feature.h"

namespace fg {

template <typename T>
class RawFeature : public IFeature {
 public:
  explicit RawFeature(const std::string& json) : IFeature(json) {}
  std::string GenSingleFeature(const std::string& input);
  std::string GenSingleBucketizedFeature(const std::string& input);
  // The value_dimension numbers of one input (the text itself for a string raw feature).
  std::vector<T> Numbers(const std::string& input) const;
  // Declared only: no job calls the batch and tensor forms.
  void GenFeatures(const std::vector<std::string>& inputs, std::vector<T>& outputs);
  void GenBucketizedFeatures(const std::vector<std::string>& inputs, std::vector<int32_t>& outputs);
  void ToJaggedTensor(std::vector<std::string>& inputs, std::vector<T>& values, std::vector<int32_t>& offsets);
  std::vector<T> default_value() const { return Numbers(default_value_); }
};

}  // namespace fg
