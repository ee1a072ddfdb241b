// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// tokenize feature. The vocabulary text holds one token per line (its id is the line number), or
// is a JSON object of token ids, or a tokenizer JSON with one under "model" / "vocab". Text is
// lower-cased, split at white space, and each word is cut greedily into the longest vocabulary
// pieces ("##" marks a piece inside a word; a word that can't be cut gives [UNK] when the
// vocabulary has it). output_type "word" gives the pieces, any other the ids, joined by
// output_delim (separator unless set).
#pragma once
#include <map>
#include "base_feature.h"

namespace tokenizers {
class Tokenizer;
}

namespace fg {

class TokenizeFeature : public IFeature {
 public:
  explicit TokenizeFeature(const std::string& json) : TokenizeFeature(json, "") {}
  TokenizeFeature(const std::string& json, const std::string& vocab_text);
  std::string GenSingleFeature(const std::string& text);
  size_t vocab_size() const { return vocab_.size(); }

 private:
  std::map<std::string, int64> vocab_;
  bool output_word_ = false;
  std::string output_delim_;
};

}  // namespace fg
