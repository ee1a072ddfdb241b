// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// text normalizer. Turns full-width forms into their ASCII forms, lower-cases ASCII letters,
// drops the characters listed in stop_char_file, drops spaces when remove_space, and keeps at
// most max_length characters when it is set. Input and output are UTF-8.
#pragma once
#include <set>
#include "base_feature.h"

namespace fg {

class TextNormalizer : public IFeature {
 public:
  explicit TextNormalizer(const std::string& json);
  std::string GenSingleFeature(const std::string& text);

 private:
  std::set<char32_t> stop_chars_;
  bool remove_space_ = false;
  size_t max_length_ = 0;
};

}  // namespace fg
