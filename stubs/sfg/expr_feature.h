// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// expression feature. Evaluates expression with muparser, each of variables (its "prefix:" part
// dropped) bound to the value at its position; bucketized by boundaries.
#pragma once
#include <memory>
#include "base_feature.h"

namespace fg {

class ExprFeature : public IFeature {
 public:
  explicit ExprFeature(const std::string& json);
  double Eval(std::vector<double>& values);
  int64_t Bucketize(std::vector<double>& values);
  // The bucket of default_value, for a record that lacks a variable.
  const int64_t default_bucketize_value() { return bucketizer_.Bucket(static_cast<double>(default_value())); }
  float default_value() const { return ParseOr(default_value_, 0.0f); }
  std::string expression() const { return expression_; }
  size_t variable_num() const { return variables_.size(); }
  // Declared only: no job calls it.
  static size_t generateUniqueId();

 private:
  struct Parser;
  std::string expression_;
  std::vector<std::string> variables_;
  std::shared_ptr<Parser> parser_;
};

}  // namespace fg
