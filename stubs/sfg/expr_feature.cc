// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// expression feature (see expr_feature.h).
#include <stdexcept>
#include <muParser.h>
#include <nlohmann/json.hpp>
#include "expr_feature.h"

namespace fg {

struct ExprFeature::Parser {
  mu::Parser parser;
  std::vector<double> slots;
};

ExprFeature::ExprFeature(const std::string& json) : IFeature(json), parser_(new Parser) {
  const auto j = nlohmann::json::parse(json);
  expression_ = j.value("expression", std::string());
  if (j.contains("variables")) variables_ = j["variables"].get<std::vector<std::string> >();
  parser_->slots.resize(variables_.size());
  try {
    for (size_t i = 0; i < variables_.size(); ++i) {
      parser_->parser.DefineVar(variables_[i].substr(variables_[i].find(':') + 1), &parser_->slots[i]);
    }
    parser_->parser.SetExpr(expression_);
    parser_->parser.Eval();  // parses now, so a bad expression fails when the feature is built
  } catch (mu::Parser::exception_type& e) {
    throw std::invalid_argument("expr_feature " + feature_name_ + ": " + e.GetMsg());
  }
}

double ExprFeature::Eval(std::vector<double>& values) {
  for (size_t i = 0; i < parser_->slots.size(); ++i) parser_->slots[i] = i < values.size() ? values[i] : 0;
  try {
    return parser_->parser.Eval();
  } catch (mu::Parser::exception_type& e) {
    throw std::invalid_argument("expr_feature " + feature_name_ + ": " + e.GetMsg());
  }
}

int64_t ExprFeature::Bucketize(std::vector<double>& values) { return bucketizer_.Bucket(Eval(values)); }

}  // namespace fg
