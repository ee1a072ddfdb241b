// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// batch API (see fg_api.h). A FlatVariantVector keeps one column in the layout that
// VariantVector.java writes and reads. FgHandlerWrapper reads an fg config ({"features": [...]},
// sequence entries with their sub-features included; JSON text, or a file when is_cfg_path or when the text is no JSON object),
// builds each feature with the per-feature stand-ins, and Process gives for every row of the input
// columns each feature's values as a list column: bucket ids (int64) when bucketize_only is set and
// the feature has a bucketizer, else the values typed by the feature's value_type. thread_num is
// accepted; the rows are computed on the calling thread.
#include <algorithm>
#include <cstring>
#include <fstream>
#include <functional>
#include <iterator>
#include <memory>
#include <set>
#include <stdexcept>
#include <nlohmann/json.hpp>
#include "bm25_score.h"
#include "combo_feature.h"
#include "expr_feature.h"
#include "fg_api.h"
#include "id_feature.h"
#include "lookup_feature.h"
#include "match_feature.h"
#include "overlap_feature.h"
#include "raw_feature.h"
#include "sequence_id_feature.h"
#include "sequence_raw_feature.h"
#include "text_normalizer.h"
#include "tokenize_feature.h"

namespace fg {

using json = nlohmann::json;
typedef std::vector<std::string> Strs;

// Type codes of VariantVector.java: optional 1-5, list 6-10, map 11-25, matrix 26-28. Element
// kinds within a group: string, int32, int64, float, double.
enum { kOptional = 1, kList = 6, kMap = 11, kMatrix = 26, kLast = 28 };
enum { kString, kInt32, kInt64, kFloat, kDouble };

FlatVariantVector::FlatVariantVector() {}
void FlatVariantVector::setType(uint8_t type) { type_ = type; }
uint8_t FlatVariantVector::getType() { return type_; }

template <typename T> static void Copy(std::vector<T>& to, const T* from, size_t n) {
  to.assign(from, from ? from + n : from);
}

void FlatVariantVector::setAllData(uint8_t type, const uint8_t* byteData, size_t byteSize, const int32_t* int32Data,
                                   size_t int32Size, const int64_t* int64Data, size_t int64Size,
                                   const float* floatData, size_t floatSize, const double* doubleData,
                                   size_t doubleSize, const char** stringData, const size_t* stringLengths,
                                   size_t stringCount, const int32_t* sizeData, size_t sizeCount) {
  type_ = type;
  Copy(bytes_, byteData, byteSize);
  Copy(int32s_, int32Data, int32Size);
  Copy(int64s_, int64Data, int64Size);
  Copy(floats_, floatData, floatSize);
  Copy(doubles_, doubleData, doubleSize);
  strings_.clear();
  for (size_t i = 0; i < stringCount; ++i) {
    strings_.emplace_back(stringData[i], stringLengths ? stringLengths[i] : std::strlen(stringData[i]));
  }
  Copy(sizes_, sizeData, sizeCount);
}

uint8_t* FlatVariantVector::getByteDataPtr() { return bytes_.data(); }
int32_t* FlatVariantVector::getInt32DataPtr() { return int32s_.data(); }
int64_t* FlatVariantVector::getInt64DataPtr() { return int64s_.data(); }
float* FlatVariantVector::getFloatDataPtr() { return floats_.data(); }
double* FlatVariantVector::getDoubleDataPtr() { return doubles_.data(); }
int32_t* FlatVariantVector::getSizeDataPtr() { return sizes_.data(); }
size_t FlatVariantVector::getByteDataSize() { return bytes_.size(); }
size_t FlatVariantVector::getSizeDataSize() { return sizes_.size(); }
std::string FlatVariantVector::getStringAt(int index) { return strings_.at(index); }

// The map keeps its own copy of each value.
FlatVariantVectorMap::FlatVariantVectorMap() {}
FlatVariantVectorMap::~FlatVariantVectorMap() { clear(); }

void FlatVariantVectorMap::put(const std::string& key, const FlatVariantVector* value) {
  FlatVariantVector*& slot = columns_[key];
  delete slot;
  slot = new FlatVariantVector(*value);
}

FlatVariantVector* FlatVariantVectorMap::get(const std::string& key) {
  auto it = columns_.find(key);
  return it == columns_.end() ? nullptr : it->second;
}

FlatVariantVector* FlatVariantVectorMap::getCopy(const std::string& key) {
  FlatVariantVector* value = get(key);
  return value ? new FlatVariantVector(*value) : nullptr;
}

std::vector<std::string> FlatVariantVectorMap::keys() {
  Strs out;
  for (const auto& kv : columns_) out.push_back(kv.first);
  return out;
}

void FlatVariantVectorMap::clear() {
  for (auto& kv : columns_) delete kv.second;
  columns_.clear();
}

// Text of element i of the array that keeps values of the given kind.
static std::string Elem(FlatVariantVector& v, int kind, size_t i) {
  switch (kind) {
    case kString: return v.getStringAt(static_cast<int>(i));
    case kInt32: return Fmt(v.getInt32DataPtr()[i]);
    case kInt64: return Fmt(v.getInt64DataPtr()[i]);
    case kFloat: return Fmt(v.getFloatDataPtr()[i]);
    default: return Fmt(v.getDoubleDataPtr()[i]);
  }
}

// The element texts of each row of a column: an optional value (none when null), the elements of
// a list, "key:value" for each entry of a map, or the cells of a matrix.
static std::vector<Strs> Rows(FlatVariantVector& v) {
  std::vector<Strs> rows;
  int t = v.getType();
  if (t >= kOptional && t < kList) {
    for (size_t r = 0, i = 0; r < v.getByteDataSize(); ++r) {
      rows.emplace_back();
      if (!v.getByteDataPtr()[r]) rows.back().push_back(Elem(v, t - kOptional, i++));
    }
    return rows;
  }
  if (t < kList || t > kLast || v.getSizeDataSize() == 0) return rows;
  const int32_t* sizes = v.getSizeDataPtr();
  auto count = [&](int r) { return t >= kMatrix ? sizes[1 + 2 * r] * sizes[2 + 2 * r] : sizes[1 + r]; };
  size_t total = 0;
  for (int r = 0; r < sizes[0]; ++r) total += count(r);
  // Map keys are of kind string, int32 or int64; keys and values of one kind share an array, the
  // values after all keys.
  int key_kind = (t - kMap) / 5, value_kind = (t - kMap) % 5;
  const int matrix_kinds[] = {kFloat, kInt64, kString};
  for (int r = 0, i = 0; r < sizes[0]; ++r) {
    rows.emplace_back();
    for (int j = 0; j < count(r); ++j, ++i) {
      if (t < kMap) {
        rows.back().push_back(Elem(v, t - kList, i));
      } else if (t >= kMatrix) {
        rows.back().push_back(Elem(v, matrix_kinds[t - kMatrix], i));
      } else {
        rows.back().push_back(Elem(v, key_kind, i) + ":" + Elem(v, value_kind, key_kind == value_kind ? total + i : i));
      }
    }
  }
  return rows;
}

// A list column of the given element kind; numbers are parsed from the values' text.
static FlatVariantVector* ListColumn(int kind, const std::vector<Strs>& rows) {
  std::vector<int32_t> sizes{static_cast<int32_t>(rows.size())}, i32;
  std::vector<int64_t> i64;
  std::vector<float> f32;
  std::vector<double> f64;
  std::vector<const char*> strs;
  std::vector<size_t> lens;
  for (const auto& row : rows) {
    sizes.push_back(static_cast<int32_t>(row.size()));
    for (const auto& s : row) {
      if (kind == kString) strs.push_back(s.data()), lens.push_back(s.size());
      if (kind == kInt32) i32.push_back(ParseOr(s, int32_t()));
      if (kind == kInt64) i64.push_back(ParseOr(s, int64_t()));
      if (kind == kFloat) f32.push_back(ParseOr(s, 0.0f));
      if (kind == kDouble) f64.push_back(ParseOr(s, 0.0));
    }
  }
  FlatVariantVector* out = new FlatVariantVector();
  out->setAllData(kList + kind, nullptr, 0, i32.data(), i32.size(), i64.data(), i64.size(), f32.data(), f32.size(),
                  f64.data(), f64.size(), strs.data(), lens.data(), strs.size(), sizes.data(), sizes.size());
  return out;
}

static int Kind(const std::string& value_type) {
  static const Strs names{"string", "int32", "int64", "float", "double"};
  auto it = std::find(names.begin(), names.end(), value_type);
  if (it == names.end()) throw std::invalid_argument("unsupported value_type: " + value_type);
  return static_cast<int>(it - names.begin());
}

// "user:user_id" -> "user_id".
static std::string Strip(const std::string& expr) { return expr.substr(expr.find(':') + 1); }

// One configured feature: the input columns it reads, joined per row into one text each, and
// the text it gives, split into the output values.
struct Op {
  std::string name, join, seq_delim, sep;
  Strs inputs;
  int kind = kString;
  std::function<std::string(const Strs&)> gen;
};

// Makes op compute with feature f: bucket ids when bucketize and f has a bucketizer, else values.
template <typename F, typename V, typename B>
static void Use(Op& op, std::shared_ptr<F> f, bool bucketize, int kind, V value, B bucket) {
  bool b = bucketize && f->is_sparse();
  op.kind = b ? kInt64 : kind;
  op.gen = [f, b, value, bucket](const Strs& x) { return b ? Fmt(bucket(*f, x)) : Fmt(value(*f, x)); };
}

// Calls g with a value of the type that value_type names.
template <typename G> static void ByType(const std::string& value_type, G g) {
  switch (Kind(value_type)) {
    case kString: return g(std::string());
    case kInt32: return g(int32_t());
    case kInt64: return g(int64_t());
    case kFloat: return g(float());
    default: return g(double());
  }
}

// The op of one feature entry; seq is the sequence name of a sequence sub-feature.
static Op Build(json j, bool bucketize, const std::string& seq) {
  Op op;
  std::string type = j.value("feature_type", "");
  std::string vt = j.value("value_type", type == "raw_feature" ? "float" : "string");
  std::transform(vt.begin(), vt.end(), vt.begin(), ::tolower);
  j["value_type"] = vt;
  op.name = j.value("feature_name", "");
  op.join = op.sep = j.value("separator", "\x1d");
  auto in = [&j](const char* key) { return Strip(j.value(key, "")); };
  std::string cfg = j.dump();
  if (!seq.empty()) {
    op.inputs = {seq + "__" + in("expression")};
    op.join = op.seq_delim = j.value("sequence_delim", ";");
    if (type == "id_feature") {
      Use(op, std::make_shared<SequenceIdFeature>(cfg), bucketize, Kind(vt),
          [](SequenceIdFeature& f, const Strs& x) { return f.GenFeature(x[0], false); },
          [](SequenceIdFeature& f, const Strs& x) { return f.GenFeature(x[0], true); });
    } else if (type == "raw_feature") {
      Use(op, std::make_shared<SequenceRawFeature>(cfg), bucketize, Kind(vt),
          [](SequenceRawFeature& f, const Strs& x) { return f.GenFeature(x[0]); },
          [](SequenceRawFeature& f, const Strs& x) { return f.GenBucketizedFeature(x[0]); });
    } else {
      throw std::invalid_argument("invalid sub feature type of sequence feature: " + op.name);
    }
  } else if (type == "id_feature") {
    op.inputs = {in("expression")};
    Use(op, std::make_shared<IdFeature<std::string> >(cfg), bucketize, Kind(vt),
        [](IdFeature<std::string>& f, const Strs& x) { return f.GenSingleFeature(x[0]); },
        [](IdFeature<std::string>& f, const Strs& x) { return f.GenSingleBucketizedFeature(x[0]); });
  } else if (type == "raw_feature") {
    op.inputs = {in("expression")};
    ByType(vt, [&](auto zero) {
      typedef RawFeature<decltype(zero)> F;
      Use(op, std::make_shared<F>(cfg), bucketize, Kind(vt), [](F& f, const Strs& x) { return f.GenSingleFeature(x[0]); },
          [](F& f, const Strs& x) { return f.GenSingleBucketizedFeature(x[0]); });
    });
  } else if (type == "combo_feature") {
    for (const auto& e : j.value("expression", Strs())) op.inputs.push_back(Strip(e));
    Use(op, std::make_shared<ComboFeature>(cfg), bucketize, Kind(vt),
        [](ComboFeature& f, Strs x) { return f.GenSingleFeature(x); },
        [](ComboFeature& f, const Strs& x) { return f.GenSingleBucketizedFeature(x); });
  } else if (type == "lookup_feature") {
    op.inputs = {in("map"), in("key")};
    ByType(vt, [&](auto zero) {
      typedef LookupFeature<decltype(zero)> F;
      Use(op, std::make_shared<F>(cfg), bucketize, Kind(vt),
          [](F& f, const Strs& x) { return f.GenSingleFeature(x[0], x[1]); },
          [](F& f, const Strs& x) { return f.GenSingleBucketizedFeature(x[0], x[1]); });
    });
  } else if (type == "match_feature") {
    // A category or item of "ALL" is passed as it is, not read from a column.
    std::string cat = j.value("category", ""), item = j.value("item", "");
    op.inputs = {in("user"), Strip(cat), Strip(item)};
    auto args = [cat, item](const Strs& x) { return Strs{x[0], cat == "ALL" ? cat : x[1], item == "ALL" ? item : x[2]}; };
    ByType(vt, [&](auto zero) {
      typedef MatchFeature<decltype(zero)> F;
      Use(op, std::make_shared<F>(cfg), bucketize, Kind(vt),
          [args](F& f, const Strs& x) { Strs a = args(x); return f.GenSingleFeature(a[0], a[1], a[2]); },
          [args](F& f, const Strs& x) { Strs a = args(x); return f.GenSingleBucketizedFeature(a[0], a[1], a[2]); });
    });
  } else if (type == "expr_feature") {
    for (const auto& v : j.value("variables", Strs())) op.inputs.push_back(Strip(v));
    // A record that lacks a variable gives the default value (or its bucket).
    auto values = [](const Strs& x, std::vector<double>* out) {
      for (const auto& s : x) {
        out->push_back(0);
        if (!Parse(s, &out->back())) return false;
      }
      return true;
    };
    Use(op, std::make_shared<ExprFeature>(cfg), bucketize, kFloat,
        [values](ExprFeature& f, const Strs& x) {
          std::vector<double> v;
          return values(x, &v) ? f.Eval(v) : f.default_value();
        },
        [values](ExprFeature& f, const Strs& x) {
          std::vector<double> v;
          return values(x, &v) ? f.Bucketize(v) : f.default_bucketize_value();
        });
  } else if (type == "overlap_feature") {
    op.inputs = {in("query"), in("title")};
    Use(op, std::make_shared<OverlapFeature>(cfg), bucketize, kFloat,
        [](OverlapFeature& f, const Strs& x) { return f.GenSingleFeature(x[0], x[1]); },
        [](OverlapFeature& f, const Strs& x) { return f.GenSingleBucketizedFeature(x[0], x[1]); });
  } else if (type == "bm25_feature") {
    op.inputs = {in("query"), in("document")};
    Use(op, std::make_shared<BM25Score>(cfg), bucketize, kFloat,
        [](BM25Score& f, const Strs& x) { return f.GenSingleFeature(x[0], x[1]); },
        [](BM25Score& f, const Strs& x) { return f.GenSingleBucketizedFeature(x[0], x[1]); });
  } else if (type == "tokenize_feature") {
    op.inputs = {in("expression")};
    op.sep = j.value("output_delim", op.sep);
    std::ifstream file(j.value("vocab_file", ""));
    std::string vocab((std::istreambuf_iterator<char>(file)), std::istreambuf_iterator<char>());
    auto gen = [](TokenizeFeature& f, const Strs& x) { return f.GenSingleFeature(x[0]); };
    Use(op, std::make_shared<TokenizeFeature>(cfg, vocab), false, j.value("output_type", "") == "word" ? kString : kInt64,
        gen, gen);
  } else if (type == "text_normalizer") {
    op.inputs = {in("expression")};
    auto gen = [](TextNormalizer& f, const Strs& x) { return f.GenSingleFeature(x[0]); };
    Use(op, std::make_shared<TextNormalizer>(cfg), false, kString, gen, gen);
  } else {
    throw std::invalid_argument("unsupported feature_type: " + type);
  }
  return op;
}

struct FgHandlerWrapper::Impl {
  std::vector<Op> ops;
  std::set<std::string> outputs;  // from SetOutputs; empty gives every feature
};

FgHandlerWrapper::FgHandlerWrapper(const std::string& config_json, size_t thread_num, bool bucketize_only,
                                   bool is_cfg_path) {
  std::unique_ptr<Impl> impl(new Impl);
  std::string text = config_json;
  // A text that is no JSON object is a path too: the three-argument form gets one from the benchmark.
  size_t first = text.find_first_not_of(" \t\r\n");
  if (is_cfg_path || first == std::string::npos || text[first] != '{') {
    std::ifstream file(config_json);
    if (!file) throw std::invalid_argument("can not read fg config: " + config_json);
    text.assign(std::istreambuf_iterator<char>(file), std::istreambuf_iterator<char>());
  }
  const json cfg = json::parse(text);
  for (const auto& f : cfg.value("features", json::array())) {
    if (!f.contains("sequence_name")) {
      impl->ops.push_back(Build(f, bucketize_only, ""));
      continue;
    }
    // Sub-feature "<sequence_name>__<feature_name>" reads column "<sequence_name>__<expression>".
    for (json sub : f.value("features", json::array())) {
      sub["feature_name"] = f["sequence_name"].get<std::string>() + "__" + sub.value("feature_name", "");
      sub["sequence_delim"] = f.value("sequence_delim", ";");
      sub["sequence_length"] = f.value("sequence_length", 0);
      impl->ops.push_back(Build(sub, bucketize_only, f["sequence_name"].get<std::string>()));
    }
  }
  impl_ = impl.release();
}

FgHandlerWrapper::~FgHandlerWrapper() { delete impl_; }

void FgHandlerWrapper::SetOutputs(const std::vector<std::string>& outputs) {
  impl_->outputs = std::set<std::string>(outputs.begin(), outputs.end());
}

std::vector<std::string> FgHandlerWrapper::AllFeatureNames() {
  Strs names;
  for (const Op& op : impl_->ops) names.push_back(op.name);
  return names;
}

FlatVariantVectorMap* FgHandlerWrapper::Process(FlatVariantVectorMap* inputs) {
  std::map<std::string, std::vector<Strs> > columns;
  size_t rows = 0;
  for (const auto& key : inputs->keys()) rows = std::max(rows, (columns[key] = Rows(*inputs->get(key))).size());
  std::unique_ptr<FlatVariantVectorMap> out(new FlatVariantVectorMap());
  for (const Op& op : impl_->ops) {
    if (!impl_->outputs.empty() && !impl_->outputs.count(op.name)) continue;
    std::vector<Strs> values(rows);
    Strs x(op.inputs.size());
    for (size_t r = 0; r < rows; ++r) {
      // A missing column, or a row past its end, reads as "".
      for (size_t i = 0; i < x.size(); ++i) {
        auto it = columns.find(op.inputs[i]);
        x[i] = it != columns.end() && r < it->second.size() ? Join(it->second[r], op.join) : "";
      }
      for (const auto& element : Split(op.gen(x), op.seq_delim)) {
        for (auto& v : Split(element, op.sep)) values[r].push_back(v);
      }
    }
    std::unique_ptr<FlatVariantVector> column(ListColumn(op.kind, values));
    out->put(op.name, column.get());
  }
  return out.release();
}

}  // namespace fg
