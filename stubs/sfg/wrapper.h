// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// plain types and text helpers every feature header uses.
#pragma once
#include <cstdint>
#include <string>
#include <vector>

namespace fg {
typedef int64_t int64;

// Splits text at every occurrence of delim ("" gives no pieces); empty pieces are dropped.
std::vector<std::string> Split(const std::string& text, const std::string& delim);
// Terms of a text: pieces between separators and white space.
std::vector<std::string> Terms(const std::string& text, const std::string& separator);
std::string Join(const std::vector<std::string>& parts, const std::string& delim);
// FNV-1a, so hash buckets are the same on every run and machine.
uint64_t Hash64(const std::string& text);

// Number <-> text: Parse fails on text that is not wholly a number of that type.
bool Parse(const std::string& text, std::string* out);
bool Parse(const std::string& text, int32_t* out);
bool Parse(const std::string& text, int64_t* out);
bool Parse(const std::string& text, float* out);
bool Parse(const std::string& text, double* out);
std::string Fmt(const std::string& v);
std::string Fmt(int32_t v);
std::string Fmt(int64_t v);
std::string Fmt(float v);
std::string Fmt(double v);
template <typename T> T ParseOr(const std::string& text, T dflt) {
  T v;
  return Parse(text, &v) ? v : dflt;
}
}  // namespace fg
