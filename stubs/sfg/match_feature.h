// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// match feature. The user text holds categories "cat^item:value,item:value" joined by "|"; the
// feature gives the value(s) found under the given category and item, either of which may be
// "ALL" to match any. A string feature joins the found values by separator (each prefixed with
// its category and/or item when showCategory / showItem), a number feature sums them; none found
// gives default_value. Bucketized by vocab_list / vocab_dict / hash_bucket_size / num_buckets on
// the value text, else by boundaries on the sum.
#pragma once
#include "base_feature.h"

namespace fg {

template <typename T>
class MatchFeature : public IFeature {
 public:
  explicit MatchFeature(const std::string& json);
  T GenSingleFeature(const std::string& user, const std::string& category, const std::string& item);
  std::string GenSingleBucketizedFeature(const std::string& user, const std::string& category, const std::string& item);
  std::string match_type() const { return match_type_; }
  bool need_discrete() const { return need_discrete_; }
  T default_value() const { return ParseOr(default_value_, T()); }
  // Declared only: no job calls the batch forms and the wildcard switches.
  bool GenFeatures(std::vector<std::string>& user_id_list, std::vector<std::string>& user_cate_list,
                   std::vector<std::string>& item_cate_list, std::vector<T>& outputs);
  bool GenBucketizedFeatures(std::vector<std::string>& user_id_list, std::vector<std::string>& user_cate_list,
                             std::vector<std::string>& item_cate_list, std::vector<int64_t>& outputs);
  void set_cate_wild_match();
  void set_item_wild_match();
  bool is_cate_wild_match();
  bool is_item_wild_match();

 private:
  std::vector<std::string> Find(const std::string& user, const std::string& category, const std::string& item) const;
  double Sum(const std::vector<std::string>& values) const;
  std::string match_type_ = "hit";
  bool need_discrete_ = false, show_category_ = false, show_item_ = false;
};
template <>
std::string MatchFeature<std::string>::GenSingleFeature(const std::string& user, const std::string& category,
                                                        const std::string& item);

}  // namespace fg
