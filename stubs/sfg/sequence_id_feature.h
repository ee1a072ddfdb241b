// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// sequence id feature. Each element of the sequence (the text split at sequence_delim, or the
// given elements), up to sequence_length when it is above 0, gives the id feature of that element:
// its values (split at separator, default_value when empty) prefixed when need_prefix, or with
// bucketize set their bucket ids when the config has a bucketizer. Values are joined by separator,
// elements by sequence_delim.
#pragma once
#include "base_feature.h"

namespace fg {

class SequenceIdFeature : public IFeature {
 public:
  explicit SequenceIdFeature(const std::string& json) : IFeature(json) {}
  std::string GenFeature(std::vector<std::string>& inputs, bool bucketize);
  std::string GenFeature(std::vector<std::string>& inputs) { return GenFeature(inputs, false); }
  std::string GenFeature(const std::string& input, bool bucketize);
  std::string GenFeature(const std::string& input) { return GenFeature(input, false); }
  int sequence_length() const { return sequence_length_; }
};

}  // namespace fg
