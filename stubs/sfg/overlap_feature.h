// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// overlap feature. By method: query_common_ratio (share of query terms found in the title),
// title_common_ratio (share of title terms found in the query), is_contain (1 when the title
// contains the query text), is_equal (1 when they are equal). Terms are split at separator and
// white space. Bucketized by boundaries, or into num_buckets equal parts of [0, 1].
#pragma once
#include "base_feature.h"

namespace fg {

enum OverlapType { IsEqual = 0, IsContain = 1, QueryCommonRatio = 3, TitleCommonRatio = 4, UnknownOverlap = 9 };
OverlapType strToOverlapType(const std::string& str);

class OverlapFeature : public IFeature {
 public:
  explicit OverlapFeature(const std::string& json);
  float GenSingleFeature(const std::string& query, const std::string& title);
  int64_t GenSingleBucketizedFeature(const std::string& query, const std::string& title);
  float default_value() const { return ParseOr(default_value_, 0.0f); }

 private:
  OverlapType method_ = UnknownOverlap;
};

}  // namespace fg
