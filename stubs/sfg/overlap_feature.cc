// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// overlap feature (see overlap_feature.h).
#include <algorithm>
#include <set>
#include <stdexcept>
#include <nlohmann/json.hpp>
#include "overlap_feature.h"

namespace fg {

OverlapType strToOverlapType(const std::string& str) {
  if (str == "query_common_ratio") return QueryCommonRatio;
  if (str == "title_common_ratio") return TitleCommonRatio;
  if (str == "is_contain") return IsContain;
  if (str == "is_equal") return IsEqual;
  return UnknownOverlap;
}

OverlapFeature::OverlapFeature(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  std::string method = j.value("method", std::string());
  method_ = strToOverlapType(method);
  if (method_ == UnknownOverlap) throw std::invalid_argument("unknown overlap method: " + method);
}

// Share of the terms of a that also occur in b.
static float CommonRatio(const std::vector<std::string>& a, const std::vector<std::string>& b) {
  if (a.empty()) return 0;
  std::set<std::string> in_b(b.begin(), b.end());
  return static_cast<float>(std::count_if(a.begin(), a.end(), [&](const std::string& t) { return in_b.count(t) > 0; })) / a.size();
}

float OverlapFeature::GenSingleFeature(const std::string& query, const std::string& title) {
  std::vector<std::string> q = Terms(query, separator_), t = Terms(title, separator_);
  switch (method_) {
    case QueryCommonRatio: return CommonRatio(q, t);
    case TitleCommonRatio: return CommonRatio(t, q);
    case IsContain: return !query.empty() && title.find(query) != std::string::npos ? 1 : 0;
    case IsEqual: return query == title ? 1 : 0;
    default: return default_value();
  }
}

int64_t OverlapFeature::GenSingleBucketizedFeature(const std::string& query, const std::string& title) {
  float score = GenSingleFeature(query, title);
  if (bucketizer_.boundaries.empty() && bucketizer_.num_buckets > 0) {
    return std::min<int64_t>(static_cast<int64_t>(score * bucketizer_.num_buckets), bucketizer_.num_buckets - 1);
  }
  return bucketizer_.Bucket(static_cast<double>(score));
}

}  // namespace fg
