// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// shared helpers and fg::IFeature. Also compiled into jniMatchFeature, whose include list names it.
#include <algorithm>
#include <charconv>
#include <cstdlib>
#include <nlohmann/json.hpp>
#include "base_feature.h"

namespace fg {

std::vector<std::string> Split(const std::string& text, const std::string& delim) {
  std::vector<std::string> out;
  if (delim.empty()) {
    if (!text.empty()) out.push_back(text);
    return out;
  }
  size_t start = 0;
  while (start <= text.size()) {
    size_t end = text.find(delim, start);
    if (end == std::string::npos) end = text.size();
    if (end > start) out.push_back(text.substr(start, end - start));
    start = end + delim.size();
  }
  return out;
}

std::vector<std::string> Terms(const std::string& text, const std::string& separator) {
  std::vector<std::string> out;
  for (const auto& piece : Split(text, separator)) {
    size_t start = 0;
    while ((start = piece.find_first_not_of(" \t\r\n", start)) != std::string::npos) {
      size_t end = std::min(piece.find_first_of(" \t\r\n", start), piece.size());
      out.push_back(piece.substr(start, end - start));
      start = end;
    }
  }
  return out;
}

std::string Join(const std::vector<std::string>& parts, const std::string& delim) {
  std::string out;
  for (size_t i = 0; i < parts.size(); ++i) out += (i ? delim : "") + parts[i];
  return out;
}

uint64_t Hash64(const std::string& text) {
  uint64_t h = 1469598103934665603ULL;
  for (unsigned char c : text) h = (h ^ c) * 1099511628211ULL;
  return h;
}

static std::string Trim(const std::string& s) {
  size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
  return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

template <typename T> static bool ParseNumber(const std::string& text, T* out, T (*conv)(const char*, char**)) {
  std::string s = Trim(text);
  if (s.empty()) return false;
  char* end = nullptr;
  *out = conv(s.c_str(), &end);
  return end == s.c_str() + s.size();
}
static int64_t ToInt64(const char* s, char** e) { return std::strtoll(s, e, 10); }
static float ToFloat(const char* s, char** e) { return std::strtof(s, e); }
static double ToDouble(const char* s, char** e) { return std::strtod(s, e); }

bool Parse(const std::string& text, std::string* out) { *out = text; return true; }
bool Parse(const std::string& text, int64_t* out) { return ParseNumber(text, out, ToInt64); }
bool Parse(const std::string& text, int32_t* out) {
  int64_t v;
  if (!Parse(text, &v)) return false;
  *out = static_cast<int32_t>(v);
  return true;
}
bool Parse(const std::string& text, float* out) { return ParseNumber(text, out, ToFloat); }
bool Parse(const std::string& text, double* out) { return ParseNumber(text, out, ToDouble); }

std::string Fmt(const std::string& v) { return v; }
std::string Fmt(int32_t v) { return std::to_string(v); }
std::string Fmt(int64_t v) { return std::to_string(v); }
// Shortest text that reads back as the same number, as Java's Float/Double.toString aims for.
template <typename T> static std::string FmtReal(T v) {
  char buf[64];
  auto r = std::to_chars(buf, buf + sizeof(buf), v);
  return std::string(buf, r.ptr);
}
std::string Fmt(float v) { return FmtReal(v); }
std::string Fmt(double v) { return FmtReal(v); }

// A config number may come as a JSON number or as text ("boundaries":["0.5","1.0"]).
static double Num(const nlohmann::json& v) {
  return v.is_number() ? v.get<double>() : v.is_string() ? ParseOr(v.get<std::string>(), 0.0) : 0.0;
}

void Bucketizer::Load(const nlohmann::json& j) {
  if (j.contains("vocab_list") && j["vocab_list"].is_array()) {
    for (const auto& v : j["vocab_list"]) vocab.emplace(v.is_string() ? v.get<std::string>() : v.dump(), vocab.size());
  }
  if (j.contains("vocab_dict") && j["vocab_dict"].is_object()) {
    for (const auto& kv : j["vocab_dict"].items()) vocab[kv.key()] = static_cast<int64>(Num(kv.value()));
  }
  if (j.contains("boundaries") && j["boundaries"].is_array()) {
    for (const auto& v : j["boundaries"]) boundaries.push_back(Num(v));
    std::sort(boundaries.begin(), boundaries.end());
  }
  hash_bucket_size = static_cast<int64>(Num(j.value("hash_bucket_size", nlohmann::json(0))));
  num_buckets = static_cast<int64>(Num(j.value("num_buckets", nlohmann::json(0))));
  num_oov_bucket = static_cast<int64>(Num(j.value("num_oov_bucket", nlohmann::json(0))));
  // An unknown vocabulary value goes to default_bucketize_value, or past the vocabulary if unset.
  default_bucket = j.contains("default_bucketize_value")
                       ? static_cast<int64>(Num(j["default_bucketize_value"]))
                       : static_cast<int64>(vocab.size());
}

int64 Bucketizer::Bucket(const std::string& value) const {
  if (!vocab.empty()) {
    auto it = vocab.find(value);
    if (it != vocab.end()) return it->second;
    if (num_oov_bucket > 0) return static_cast<int64>(vocab.size() + Hash64(value) % num_oov_bucket);
    return default_bucket;
  }
  if (hash_bucket_size > 0) return static_cast<int64>(Hash64(value) % hash_bucket_size);
  if (num_buckets > 0) {
    int64 id;
    return Parse(value, &id) && id >= 0 && id < num_buckets ? id : default_bucket;
  }
  return Bucket(ParseOr(value, 0.0));
}

int64 Bucketizer::Bucket(double value) const {
  return std::upper_bound(boundaries.begin(), boundaries.end(), value) - boundaries.begin();
}

IFeature::IFeature(const std::string& json) {
  const auto j = nlohmann::json::parse(json);
  auto str = [&j](const char* key, const char* dflt) {
    return j.contains(key) && j[key].is_string() ? j[key].get<std::string>() : std::string(dflt);
  };
  feature_name_ = str("feature_name", "");
  feature_type_ = str("feature_type", "");
  value_type_ = str("value_type", "string");
  default_value_ = str("default_value", "");
  separator_ = str("separator", "\x1d");
  sequence_delim_ = str("sequence_delim", ";");
  value_dimension_ = static_cast<size_t>(std::max(1.0, Num(j.value("value_dimension", nlohmann::json(1)))));
  sequence_length_ = static_cast<int>(Num(j.value("sequence_length", nlohmann::json(0))));
  need_prefix_ = j.value("need_prefix", false);
  bucketizer_.Load(j);
}

std::string IFeature::Prefixed(const std::string& value) const {
  return need_prefix_ ? feature_name_ + "_" + value : value;
}

std::vector<std::string> IFeature::Values(const std::string& input) const {
  std::vector<std::string> values = Split(input, separator_);
  if (values.empty() && !default_value_.empty()) values.push_back(default_value_);
  return values;
}

}  // namespace fg
