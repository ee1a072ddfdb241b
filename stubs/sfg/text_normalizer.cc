// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// text normalizer (see text_normalizer.h).
#include <fstream>
#include <iterator>
#include <nlohmann/json.hpp>
#include "text_normalizer.h"

namespace fg {

static std::u32string Decode(const std::string& s) {
  std::u32string out;
  for (size_t i = 0; i < s.size();) {
    unsigned char c = s[i];
    int n = c < 0x80 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
    char32_t cp = n == 0 ? c : c & (0x3F >> n);
    for (int k = 1; k <= n && i + k < s.size(); ++k) cp = (cp << 6) | (s[i + k] & 0x3F);
    out.push_back(cp);
    i += n + 1;
  }
  return out;
}

static std::string Encode(const std::u32string& s) {
  std::string out;
  for (char32_t cp : s) {
    if (cp < 0x80) {
      out += static_cast<char>(cp);
    } else if (cp < 0x800) {
      out += static_cast<char>(0xC0 | (cp >> 6)), out += static_cast<char>(0x80 | (cp & 0x3F));
    } else if (cp < 0x10000) {
      out += static_cast<char>(0xE0 | (cp >> 12)), out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
      out += static_cast<char>(0x80 | (cp & 0x3F));
    } else {
      out += static_cast<char>(0xF0 | (cp >> 18)), out += static_cast<char>(0x80 | ((cp >> 12) & 0x3F));
      out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F)), out += static_cast<char>(0x80 | (cp & 0x3F));
    }
  }
  return out;
}

TextNormalizer::TextNormalizer(const std::string& json) : IFeature(json) {
  const auto j = nlohmann::json::parse(json);
  remove_space_ = j.value("remove_space", false);
  max_length_ = j.value("max_length", 0);
  if (j.contains("stop_char_file")) {
    std::ifstream in(j["stop_char_file"].get<std::string>());
    std::string text((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    for (char32_t cp : Decode(text)) {
      if (cp != '\n' && cp != '\r') stop_chars_.insert(cp);
    }
  }
}

std::string TextNormalizer::GenSingleFeature(const std::string& text) {
  std::u32string out;
  for (char32_t cp : Decode(text)) {
    if (cp >= 0xFF01 && cp <= 0xFF5E) cp -= 0xFEE0;
    if (cp == 0x3000) cp = ' ';
    if (cp >= 'A' && cp <= 'Z') cp += 'a' - 'A';
    if (stop_chars_.count(cp) || (remove_space_ && cp == ' ')) continue;
    if (max_length_ > 0 && out.size() >= max_length_) break;
    out.push_back(cp);
  }
  return Encode(out);
}

}  // namespace fg
