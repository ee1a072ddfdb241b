// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// BM25 score of a document for a query: the sum over query terms t of
// idf(t) * tf * (k1 + 1) / (tf + k1 * (1 - b + b * doc_length / avg_doc_length)), with k1 (1.2
// unless set), b (0.75 unless set), avg_doc_length (the document's own length unless set) and
// idf(t) from term_inverse_doc_freq_file ("term idf" lines), else from term_doc_freq_file ("term df"
// lines) and document_number as ln(1 + (N - df + 0.5) / (df + 0.5)), else 1. Terms are split at
// separator and white space. Bucketized by boundaries.
#pragma once
#include <map>
#include "base_feature.h"

namespace fg {

class BM25Score : public IFeature {
 public:
  explicit BM25Score(const std::string& json);
  float GenSingleFeature(const std::string& query, const std::string& doc);
  int64_t GenSingleBucketizedFeature(const std::string& query, const std::string& doc);
  float default_value() const { return ParseOr(default_value_, 0.0f); }

 private:
  double Idf(const std::string& term) const;
  double k1_ = 1.2, b_ = 0.75, avg_doc_length_ = 0, document_number_ = 0;
  std::map<std::string, double> idf_, df_;
};

}  // namespace fg
