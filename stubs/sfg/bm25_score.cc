// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// BM25 score (see bm25_score.h).
#include <cmath>
#include <fstream>
#include <sstream>
#include <nlohmann/json.hpp>
#include "bm25_score.h"

namespace fg {

// Reads "term value" lines (tab or space separated) of a file into table.
static void ReadTable(const std::string& path, std::map<std::string, double>* table) {
  std::ifstream in(path);
  std::string line, term;
  double value;
  while (std::getline(in, line)) {
    std::istringstream fields(line);
    if (fields >> term >> value) (*table)[term] = value;
  }
}

BM25Score::BM25Score(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  k1_ = j.value("k1", k1_);
  b_ = j.value("b", b_);
  avg_doc_length_ = j.value("avg_doc_length", 0.0);
  document_number_ = j.value("document_number", 0.0);
  if (j.contains("term_inverse_doc_freq_file")) ReadTable(j["term_inverse_doc_freq_file"], &idf_);
  if (j.contains("term_doc_freq_file")) ReadTable(j["term_doc_freq_file"], &df_);
}

double BM25Score::Idf(const std::string& term) const {
  auto it = idf_.find(term);
  if (it != idf_.end()) return it->second;
  if (document_number_ <= 0) return 1;
  auto df = df_.find(term);
  double n = df == df_.end() ? 0 : df->second;
  return std::log(1 + (document_number_ - n + 0.5) / (n + 0.5));
}

float BM25Score::GenSingleFeature(const std::string& query, const std::string& doc) {
  std::vector<std::string> terms = Terms(doc, separator_);
  if (terms.empty()) return default_value();
  std::map<std::string, int> tf;
  for (const auto& t : terms) tf[t]++;
  double avg = avg_doc_length_ > 0 ? avg_doc_length_ : terms.size();
  double norm = k1_ * (1 - b_ + b_ * terms.size() / avg), score = 0;
  for (const auto& q : Terms(query, separator_)) {
    auto it = tf.find(q);
    if (it != tf.end()) score += Idf(q) * it->second * (k1_ + 1) / (it->second + norm);
  }
  return static_cast<float>(score);
}

int64_t BM25Score::GenSingleBucketizedFeature(const std::string& query, const std::string& doc) {
  return bucketizer_.Bucket(static_cast<double>(GenSingleFeature(query, doc)));
}

}  // namespace fg
