// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// sequence raw feature. Each element of the sequence (the text split at sequence_delim, or the
// given elements), up to sequence_length when it is above 0, gives the raw feature of that
// element: value_dimension numbers of the value_type (float unless set) joined by separator, or
// their bucket ids by boundaries. Elements are joined by sequence_delim.
#pragma once
#include "base_feature.h"

namespace fg {

class SequenceRawFeature : public IFeature {
 public:
  explicit SequenceRawFeature(const std::string& json) : IFeature(json) {}
  std::string GenFeature(std::vector<std::string>& inputs) { return Gen(inputs, false); }
  std::string GenFeature(const std::string& input);
  std::string GenBucketizedFeature(const std::vector<std::string>& inputs) { return Gen(inputs, true); }
  std::string GenBucketizedFeature(const std::string& input);
  std::vector<float> default_value() const;
  int sequence_length() const { return sequence_length_; }
  void set_sequence_length(int sequence_length) { sequence_length_ = sequence_length; }

 private:
  std::string Gen(const std::vector<std::string>& inputs, bool bucketize) const;
};

}  // namespace fg
