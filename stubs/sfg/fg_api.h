// Stand-in of the native FG library (libsfg), written from the project's JavaCPP bindings: the
// batch API that com.aliyun.pai.fg.FgHandler, VariantVector and VariantVectorMap bind. Declared
// here; the definitions are in fg_api.cc.
#pragma once
#include <cstddef>
#include <cstdint>
#include <map>
#include <string>
#include <vector>

namespace fg {

// One column of values: a type tag and flat arrays of bytes, numbers, strings and sizes.
class FlatVariantVector {
 public:
  FlatVariantVector();
  void setType(uint8_t type);
  uint8_t getType();
  std::string debugString();
  FlatVariantVector* deepCopy();
  void setAllData(uint8_t type, const uint8_t* byteData, size_t byteSize, const int32_t* int32Data,
                  size_t int32Size, const int64_t* int64Data, size_t int64Size, const float* floatData,
                  size_t floatSize, const double* doubleData, size_t doubleSize, const char** stringData,
                  const size_t* stringLengths, size_t stringCount, const int32_t* sizeData, size_t sizeCount);
  uint8_t* getByteDataPtr();
  int32_t* getInt32DataPtr();
  int64_t* getInt64DataPtr();
  float* getFloatDataPtr();
  double* getDoubleDataPtr();
  int32_t* getSizeDataPtr();
  size_t getByteDataSize();
  size_t getInt32DataSize();
  size_t getInt64DataSize();
  size_t getFloatDataSize();
  size_t getDoubleDataSize();
  size_t getSizeDataSize();
  std::string getStringAt(int index);

 private:
  uint8_t type_ = 0;
  std::vector<uint8_t> bytes_;
  std::vector<int32_t> int32s_;
  std::vector<int64_t> int64s_;
  std::vector<float> floats_;
  std::vector<double> doubles_;
  std::vector<std::string> strings_;
  std::vector<int32_t> sizes_;
};

// Columns by name.
class FlatVariantVectorMap {
 public:
  FlatVariantVectorMap();
  ~FlatVariantVectorMap();
  void put(const std::string& key, const FlatVariantVector* value);
  FlatVariantVector* get(const std::string& key);
  FlatVariantVector* getCopy(const std::string& key);
  std::vector<std::string> keys();
  size_t size();
  bool contains(const std::string& key);
  void clear();

 private:
  std::map<std::string, FlatVariantVector*> columns_;
};

// Runs a whole feature config over columns of input.
class FgHandlerWrapper {
 public:
  typedef std::map<std::string, std::string> StringStringMap;
  explicit FgHandlerWrapper(const std::string& config_json, size_t thread_num = 1, bool bucketize_only = false,
                            bool is_cfg_path = false);
  ~FgHandlerWrapper();
  FlatVariantVectorMap* Process(FlatVariantVectorMap* inputs);
  void SetOutputs(const std::vector<std::string>& outputs);
  StringStringMap TableSchema();
  std::vector<std::string> ItemInputNames();
  std::vector<std::string> UserInputNames();
  std::vector<std::string> ContextInputNames();
  std::vector<std::string> AllFeatureNames();
  std::vector<std::string> ReserveColumns();
  std::vector<std::string> UserSideFeatures();
  std::vector<std::string> SequenceFeatures();
  std::vector<std::string> FeatureInputs(const std::string& feature_name);
  std::string DefaultFeatureValue(const std::string& name);
  int64_t DefaultBucketizedFeatureValue(const std::string& name);
  size_t GetFeatureValueDim(const std::string& name);
  bool HasBucketizer(const std::string& name);
  bool IsOnlyBucketize();
  std::string& Version();

 private:
  struct Impl;
  Impl* impl_;
};

}  // namespace fg
