// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings:
// fg::IFeature, the base of every feature, built from the JSON config that the Java side passes
// (JSON.toJSONString of a FeatureConfig entry), and the bucketizer the features share.
#pragma once
#include <map>
#include <string>
#include <vector>
#include <nlohmann/json_fwd.hpp>
#include "wrapper.h"

namespace fg {

// Maps a value to a bucket id from the config keys vocab_list / vocab_dict, hash_bucket_size,
// num_buckets and boundaries (checked in that order).
struct Bucketizer {
  std::map<std::string, int64> vocab;
  size_t vocab_list_size = 0;
  std::vector<double> boundaries;
  int64 hash_bucket_size = 0, num_buckets = 0, num_oov_bucket = 0, default_bucket = 0;
  void Load(const nlohmann::json& j);
  bool has_value_buckets() const { return !vocab.empty() || hash_bucket_size > 0 || num_buckets > 0; }
  bool has() const { return has_value_buckets() || !boundaries.empty(); }
  // Bucket of a text value (vocabulary, hash or integer id); boundaries are used for numbers.
  int64 Bucket(const std::string& value) const;
  // Bucket of a number by boundaries: the count of boundaries <= value.
  int64 Bucket(double value) const;
};

class IFeature {
 public:
  explicit IFeature(const std::string& json);
  virtual ~IFeature() {}
  virtual std::string feature_type() const { return feature_type_; }
  virtual std::string value_type() const { return value_type_; }
  virtual std::string default_str_value() const { return default_value_; }
  virtual std::string column_type() const { return value_type_; }
  virtual std::string sequence_delim() const { return sequence_delim_; }
  virtual bool is_sparse() const { return bucketizer_.has(); }
  virtual size_t value_dimension() const { return value_dimension_; }
  std::string separator() const { return separator_; }
  bool need_prefix() const { return need_prefix_; }
  size_t hash_bucket_size() const { return bucketizer_.hash_bucket_size; }
  size_t vocab_list_size() const { return bucketizer_.vocab.size(); }
  size_t num_buckets() const { return bucketizer_.num_buckets; }
  size_t boundary_size() const { return bucketizer_.boundaries.size(); }

 protected:
  // "<feature_name>_<value>" when need_prefix is set, else the value.
  std::string Prefixed(const std::string& value) const;
  // Values of a multi-value input (split at separator); the default value when there are none.
  std::vector<std::string> Values(const std::string& input) const;

  std::string feature_name_, feature_type_, value_type_, default_value_, separator_,
      sequence_delim_;
  size_t value_dimension_ = 1;
  int sequence_length_ = 0;
  bool need_prefix_ = false;
  Bucketizer bucketizer_;
};

}  // namespace fg

// Resets the library's process-wide settings. Declared only: no job calls it.
void fg_reset_config();
