// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// sequence id and sequence raw features (see sequence_id_feature.h, sequence_raw_feature.h).
#include "sequence_id_feature.h"
#include "sequence_raw_feature.h"

namespace fg {

// The elements a sequence feature reads: at most sequence_length when it is above 0.
static std::vector<std::string> Head(std::vector<std::string> elements, int sequence_length) {
  if (sequence_length > 0 && elements.size() > static_cast<size_t>(sequence_length)) elements.resize(sequence_length);
  return elements;
}

std::string SequenceIdFeature::GenFeature(std::vector<std::string>& inputs, bool bucketize) {
  std::vector<std::string> out;
  for (const auto& element : Head(inputs, sequence_length_)) {
    std::vector<std::string> values = Values(element);
    for (auto& v : values) v = bucketize && bucketizer_.has() ? Fmt(bucketizer_.Bucket(v)) : Prefixed(v);
    out.push_back(Join(values, separator_));
  }
  return Join(out, sequence_delim_);
}

std::string SequenceIdFeature::GenFeature(const std::string& input, bool bucketize) {
  std::vector<std::string> elements = Split(input, sequence_delim_);
  return GenFeature(elements, bucketize);
}

std::string SequenceRawFeature::Gen(const std::vector<std::string>& inputs, bool bucketize) const {
  std::vector<std::string> dflt = Split(default_value_, separator_), out;
  for (const auto& element : Head(inputs, sequence_length_)) {
    std::vector<std::string> parts = Split(element, separator_), texts;
    for (size_t i = 0; i < value_dimension_; ++i) {
      double fallback = ParseOr(i < dflt.size() ? dflt[i] : std::string(), 0.0);
      double v = ParseOr(i < parts.size() ? parts[i] : std::string(), fallback);
      if (bucketize) {
        texts.push_back(Fmt(bucketizer_.Bucket(v)));
      } else if (value_type_ == "int32" || value_type_ == "int64") {
        texts.push_back(Fmt(static_cast<int64_t>(v)));
      } else {
        texts.push_back(value_type_ == "double" ? Fmt(v) : Fmt(static_cast<float>(v)));
      }
    }
    out.push_back(Join(texts, separator_));
  }
  return Join(out, sequence_delim_);
}

std::string SequenceRawFeature::GenFeature(const std::string& input) { return Gen(Split(input, sequence_delim_), false); }

std::string SequenceRawFeature::GenBucketizedFeature(const std::string& input) {
  return Gen(Split(input, sequence_delim_), true);
}

std::vector<float> SequenceRawFeature::default_value() const {
  std::vector<float> out;
  for (const auto& v : Split(default_value_, separator_)) out.push_back(ParseOr(v, 0.0f));
  return out;
}

}  // namespace fg
