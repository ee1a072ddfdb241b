// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// tokenize feature (see tokenize_feature.h).
#include <cctype>
#include <sstream>
#include <nlohmann/json.hpp>
#include "tokenize_feature.h"

namespace fg {

TokenizeFeature::TokenizeFeature(const std::string& json, const std::string& vocab_text) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  output_word_ = j.value("output_type", std::string()) == "word";
  output_delim_ = j.value("output_delim", separator_);
  size_t first = vocab_text.find_first_not_of(" \t\r\n");
  if (first != std::string::npos && vocab_text[first] == '{') {
    auto v = nlohmann::json::parse(vocab_text);
    if (v.contains("model") && v["model"].contains("vocab")) v = v["model"]["vocab"];
    for (const auto& kv : v.items()) vocab_[kv.key()] = kv.value().get<int64>();
    return;
  }
  std::istringstream lines(vocab_text);
  std::string line;
  for (int64 id = 0; std::getline(lines, line); ++id) {
    if (!line.empty() && line.back() == '\r') line.pop_back();
    vocab_.emplace(line, id);
  }
}

std::string TokenizeFeature::GenSingleFeature(const std::string& text) {
  std::string lower = text;
  for (auto& c : lower) c = static_cast<char>(std::tolower(static_cast<unsigned char>(c)));
  std::vector<std::string> out;
  auto emit = [&](const std::string& piece) {
    out.push_back(output_word_ ? piece : Fmt(vocab_.at(piece)));
  };
  for (const auto& word : Terms(lower, separator_)) {
    std::vector<std::string> pieces;
    for (size_t start = 0; start < word.size();) {
      size_t end = word.size();
      std::string piece;
      for (; end > start; --end) {
        piece = (start ? "##" : "") + word.substr(start, end - start);
        if (vocab_.count(piece)) break;
      }
      if (end == start) {
        pieces.assign(vocab_.count("[UNK]") ? 1 : 0, "[UNK]");
        break;
      }
      pieces.push_back(piece);
      start = end;
    }
    for (const auto& p : pieces) emit(p);
  }
  return Join(out, output_delim_);
}

}  // namespace fg
