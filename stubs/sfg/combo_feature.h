// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// combo feature. The cross of its inputs: every combination of one value of each input (inputs
// split at separator), joined by "_", prefixed with the feature name when need_prefix; the
// combinations joined by separator. Bucketized by vocab_list / vocab_dict or hash_bucket_size.
#pragma once
#include "base_feature.h"

namespace fg {

class ComboFeature : public IFeature {
 public:
  explicit ComboFeature(const std::string& json);
  std::string GenSingleFeature(std::vector<std::string>& inputs);
  std::string GenSingleBucketizedFeature(const std::vector<std::string>& inputs);
  // Declared only: no job calls the batch form.
  bool GenFeatures(std::vector<std::vector<std::string> >& inputs, std::vector<std::string>& outputs);
  int combo_cnt() const { return combo_cnt_; }

 private:
  std::vector<std::string> Cross(const std::vector<std::string>& inputs) const;
  int combo_cnt_ = 0;
};

}  // namespace fg
