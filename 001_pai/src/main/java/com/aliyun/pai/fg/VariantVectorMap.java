/*
 * Wraps a native map from string keys to typed column vectors (VariantVector) through JavaCPP, and
 * adds Java-side helpers for building, reading and converting it. The static initializer loads the
 * native library and fills a shared registry from type code to type reference; getList reads a
 * vector's code, takes the matching entry and hands both to toTypedList, which picks the converter
 * that fits. Values enter through put, putAll, fromJavaMap or the Builder, and leave either as
 * borrowed wrappers (get, toBorrowedJavaMap) or as copies (getCopy, toJavaMap) that closeValues
 * can close in bulk. An instance owns native memory, and close empties the map before releasing
 * its pointer.
 */
package com.aliyun.pai.fg;

import com.aliyun.pai.fg.presets.FgApiPresets;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * High level helper to manage fg::FlatVariantVectorMap (map<string, list<T>> or map<string, list<map<k,v>>>).
 */
@Properties(inherit = FgApiPresets.class)
@Name("fg::FlatVariantVectorMap")
public class VariantVectorMap extends Pointer implements AutoCloseable{

    /**
     * 类型注册表：类型代码 -> 类型引用
     */
    private static final Map<Byte, TypeReference<?>> TYPE_REGISTRY;

    static {
        // Runs once during class initialization, before any constructor can reach the native
        // allocate() or any other native method of this class.
        Loader.load(FgApi.class);

        // The registry must exist before the registerType calls below, because registerType writes
        // straight into it. A later registration with the same code replaces the earlier entry.
        TYPE_REGISTRY = new HashMap<>();

        // 基础类型
        registerType(VariantVector.OPTIONAL_STRING, new TypeReference<String>() {});
        // Like the string entry above, each optional code maps to a bare boxed class, because
        // toTypedList checks these codes with == against String.class, Integer.class and so on.
        registerType(VariantVector.OPTIONAL_INT32, new TypeReference<Integer>() {});
        registerType(VariantVector.OPTIONAL_INT64, new TypeReference<Long>() {});
        registerType(VariantVector.OPTIONAL_FLOAT, new TypeReference<Float>() {});
        registerType(VariantVector.OPTIONAL_DOUBLE, new TypeReference<Double>() {});

        // 列表类型
        registerType(VariantVector.LIST_STRING, new TypeReference<List<String>>() {});
        // List codes map to List<E> and are checked by the one-argument isParameterizedType, so
        // the element class must match exactly.
        registerType(VariantVector.LIST_INT32, new TypeReference<List<Integer>>() {});
        registerType(VariantVector.LIST_INT64, new TypeReference<List<Long>>() {});
        registerType(VariantVector.LIST_FLOAT, new TypeReference<List<Float>>() {});
        registerType(VariantVector.LIST_DOUBLE, new TypeReference<List<Double>>() {});

        // Map<String, T>类型
        registerType(VariantVector.MAP_STRING_STRING, new TypeReference<Map<String, String>>() {});
        // Map codes need both the key and the value class to match. For example, Map<String,
        // Integer> passes for MAP_STRING_INT32 but Map<String, Long> does not.
        registerType(VariantVector.MAP_STRING_INT32, new TypeReference<Map<String, Integer>>() {});
        registerType(VariantVector.MAP_STRING_INT64, new TypeReference<Map<String, Long>>() {});
        registerType(VariantVector.MAP_STRING_FLOAT, new TypeReference<Map<String, Float>>() {});
        registerType(VariantVector.MAP_STRING_DOUBLE, new TypeReference<Map<String, Double>>() {});

        // Map<Integer, T>类型
        registerType(VariantVector.MAP_INT32_STRING, new TypeReference<Map<Integer, String>>() {});
        // Same pattern with Integer keys; each code converts to a list holding one Map<Integer, V>
        // per row.
        registerType(VariantVector.MAP_INT32_INT32, new TypeReference<Map<Integer, Integer>>() {});
        registerType(VariantVector.MAP_INT32_INT64, new TypeReference<Map<Integer, Long>>() {});
        registerType(VariantVector.MAP_INT32_FLOAT, new TypeReference<Map<Integer, Float>>() {});
        registerType(VariantVector.MAP_INT32_DOUBLE, new TypeReference<Map<Integer, Double>>() {});

        // Map<Long, T>类型
        registerType(VariantVector.MAP_INT64_STRING, new TypeReference<Map<Long, String>>() {});
        // Same pattern with Long keys, matched by the two-argument isParameterizedType.
        registerType(VariantVector.MAP_INT64_INT32, new TypeReference<Map<Long, Integer>>() {});
        registerType(VariantVector.MAP_INT64_INT64, new TypeReference<Map<Long, Long>>() {});
        registerType(VariantVector.MAP_INT64_FLOAT, new TypeReference<Map<Long, Float>>() {});
        registerType(VariantVector.MAP_INT64_DOUBLE, new TypeReference<Map<Long, Double>>() {});

        // 矩阵类型
        registerType(VariantVector.MATRIX_FLOAT, new TypeReference<List<List<Float>>>() {});
        // Matrix codes map to List<List<E>> and are checked by isMatrixType. Only the float, int64
        // and string matrices are registered here.
        registerType(VariantVector.MATRIX_INT64, new TypeReference<List<List<Long>>>() {});
        registerType(VariantVector.MATRIX_STRING, new TypeReference<List<List<String>>>() {});
    }


    /**
     * Starts from a null address and then lets the native allocate() create the map and set this
     * wrapper's address. That is why allocate() runs after super().
     */
    public VariantVectorMap() {
        super((Pointer) null);
        allocate();
    }

    /**
     * Wraps a pointer that already exists without allocating a new native map.
     */
    public VariantVectorMap(Pointer p) {
        super(p);
    }

    /** Native allocation. */
    private native void allocate();

    /**
     * 实现AutoCloseable接口的close方法
     * 用于try-with-resources语句
     */
    @Override
    public void close() {
        // 先清理底层数据，再调用父类的close
        clear();
        // clear() runs while the address is still valid; JavaCPP's Pointer.close then handles the
        // pointer itself. Reversing the order would make clear() run on a released pointer.
        super.close();
    }

    /** Internal native map access. */
    @Name("put")
    private native void putNative(@StdString String key, @Cast("const fg::FlatVariantVector*") VariantVector value);

    /**
     * Bound to the native get, and the returned address is cast to a FlatVariantVector pointer
     * that still lives inside this map.
     */
    @Name("get")
    private native @Cast("fg::FlatVariantVector*") VariantVector getNative(@StdString String key);

    /**
     * Bound to the native getCopy; the wrapper it returns is separate from the map's own entry.
     */
    @Name("getCopy")
    private native @Cast("fg::FlatVariantVector*") VariantVector getCopyNative(@StdString String key);

    /**
     * Changes the static registry, so it affects getList on every instance. The registered type
     * must be one that toTypedList accepts for that code, or getList throws a type mismatch.
     */
    public static void registerType(byte type, TypeReference<?> typeRef) {
        TYPE_REGISTRY.put(type, typeRef);
    }

    /**
     * Stops a null Java reference or a wrapper with a null address before it reaches native code,
     * where a null const pointer would be dereferenced.
     */
    public void put(String key, VariantVector value) {
        if(value == null || value.isNull()) {
            throw new IllegalArgumentException("VariantVector value is null");
        }
        putNative(key, value);
    }

    /**
     * Because close() clears the map first, a vector obtained here should not be used once this
     * map is closed or cleared.
     */
    public VariantVector get(String key) {
        return getNative(key); // Borrow pointer (not copied)
    }

    /**
     * The caller owns the result and closes it. Results collected into a map can be released
     * together with closeValues.
     */
    public VariantVector getCopy(String key) {
        return getCopyNative(key); // Copy semantics (caller closes)
    }

    /** Functional-style: fetch keys returned as std::vector<std::string>. */
    public native @ByVal StrVector keys();

    /**
     * Native size_t is widened to a Java long.
     */
    public native @Cast("size_t") long size();

    public native @Name("contains") boolean contains(@StdString String key);

    /**
     * Also called by close() before the pointer is released.
     */
    public native void clear();

    /**
     * 获取值 - 用户只需要指定类型参数
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        // The element type T is not checked. For an INT64 list column the registry gives
        // List<Long>, so the real result is List<List<Long>>; asking for List<String> compiles,
        // and the error shows up only as a ClassCastException when an element is read.
        VariantVector result = get(key);
        TypeReference<?> typeRef = TYPE_REGISTRY.get(result.getType());
        // A code with no registry entry is reported with its numeric value rather than being
        // converted.
        if(typeRef == null) {
            throw new IllegalArgumentException("Unknown type: " + result.getType());
        }
        // The type reference comes from the registry for this same code, so for the built-in
        // entries the match inside toTypedList succeeds.
        return (List<T>) toTypedList(result, typeRef);
    }

    public List<String> getKeys() {
        // keys() returns the vector by value. try-with-resources closes it after the strings have
        // been copied into Java, including when the loop throws.
        try (StrVector keyVec = keys()) {
            int cnt = (int)keyVec.size();
            List<String> result = new ArrayList<>(cnt);
            for (int i = 0; i < cnt; ++i) {
                result.add(keyVec.get(i));
            }
            return result; // StrVector released
        }
    }

    /**
     * Entries go through put one by one, so its null check applies. A null value throws partway
     * through, and the entries already inserted stay in the map.
     */
    public void putAll(Map<String, VariantVector> map) {
        for(Map.Entry<String, VariantVector> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 遍历并提供短生命周期借用（不复制），调用方不得缓存或释放底层指针。
     */
    public Map<String, VariantVector> toBorrowedJavaMap() {
        // The result is a new HashMap, but its values point into this map's native storage, per
        // the borrowed get.
        Map<String, VariantVector> result = new HashMap<>();
        // A wrapper with a null address returns an empty map instead of calling native keys() on
        // null.
        if (isNull()) {
            return result; // 空指针安全
        }
        try (StrVector keyVec = keys()) { // functional style keys
            // Entries whose get result is null or has a null address are skipped, so the result
            // can have fewer entries than size().
            for (int i = 0; i < keyVec.size(); i++) {
                String key = keyVec.get(i);
                VariantVector value = get(key); // native get returns @Cast pointer (not copied)
                if (value != null && !value.isNull()) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * 遍历并返回复制的独立 Java Map
     */
    public Map<String, VariantVector> toJavaMap() {
        // Same traversal as toBorrowedJavaMap, but each value comes from getCopy.
        Map<String, VariantVector> result = new HashMap<>();
        if (isNull()) {
            return result;
        }
        try (StrVector keyVec = keys()) {
            for (int i = 0; i < keyVec.size(); i++) {
                String key = keyVec.get(i);
                // Each copied value belongs to the caller afterwards, for example to be released
                // with closeValues.
                VariantVector value = getCopy(key); // deep copy
                if (value != null && !value.isNull()) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    public boolean isEmpty() {
        // Asks native size(). This is not a null-address check, unlike the traversal methods.
        return size() == 0;
    }

    /**
     * 由 Java Map 构建新的 VariantVectorMap（{@link #toJavaMap()} 的反向操作）。
     */
    public static VariantVectorMap fromJavaMap(Map<String, VariantVector> map) {
        // The map is allocated first and then filled in the given map's entrySet order; a null
        // value makes putAll throw.
        VariantVectorMap result = new VariantVectorMap();
        result.putAll(map);
        return result;
    }

    // ===============================
    // Batch / Builder 支持
    // ===============================
    /**
     * Builder 便捷构造：链式添加字段后一次性 build 出 FlatVariantVectorMap。
     * 设计要点：
     * 1. Builder 仅做 Java 端收集，build 时一次性 putAll 到新的 map。
     * 2. 泛型 put 通过后缀区分 (如 putListInt32)。
     * 3. build 后 Builder 不销毁，可复用继续追加。
     */
    public static class Builder {
        /**
         * Each putXxx converts its input to a VariantVector right away, so conversion errors show
         * up at the put call, not at build(). Putting the same key again replaces the earlier
         * value in this map.
         */
        private final Map<String, VariantVector> data = new HashMap<>();

        // 基础可选类型(单值可空)
        public Builder put(String key, VariantVector value) { data.put(key, value); return this; }
        /**
         * Optional columns take one value per row, given as a flat list.
         */
        public Builder putOptionalString(String key, List<String> values) { data.put(key, VariantVector.fromOptionalString(values)); return this; }
        public Builder putOptionalInt32(String key, List<Integer> values) { data.put(key, VariantVector.fromOptionalInt32(values)); return this; }
        public Builder putOptionalInt64(String key, List<Long> values) { data.put(key, VariantVector.fromOptionalInt64(values)); return this; }
        public Builder putOptionalFloat(String key, List<Float> values) { data.put(key, VariantVector.fromOptionalFloat(values)); return this; }
        public Builder putOptionalDouble(String key, List<Double> values) { data.put(key, VariantVector.fromOptionalDouble(values)); return this; }

        // 列表类型
        public Builder putListString(String key, List<List<String>> values) { data.put(key, VariantVector.fromListString(values)); return this; }
        /**
         * List columns take one inner list per row.
         */
        public Builder putListInt32(String key, List<List<Integer>> values) { data.put(key, VariantVector.fromListInt32(values)); return this; }
        public Builder putListInt64(String key, List<List<Long>> values) { data.put(key, VariantVector.fromListInt64(values)); return this; }
        public Builder putListFloat(String key, List<List<Float>> values) { data.put(key, VariantVector.fromListFloat(values)); return this; }
        public Builder putListDouble(String key, List<List<Double>> values) { data.put(key, VariantVector.fromListDouble(values)); return this; }

        // Map 系列
        public Builder putMapStringString(String key, List<Map<String,String>> maps) { data.put(key, VariantVector.fromMapStringString(maps)); return this; }
        /**
         * Map columns take one map per row, and the key and value types pick the VariantVector
         * factory.
         */
        public Builder putMapStringInt32(String key, List<Map<String,Integer>> maps) { data.put(key, VariantVector.fromMapStringInt32(maps)); return this; }
        public Builder putMapStringInt64(String key, List<Map<String,Long>> maps) { data.put(key, VariantVector.fromMapStringInt64(maps)); return this; }
        public Builder putMapStringFloat(String key, List<Map<String,Float>> maps) { data.put(key, VariantVector.fromMapStringFloat(maps)); return this; }
        public Builder putMapStringDouble(String key, List<Map<String,Double>> maps) { data.put(key, VariantVector.fromMapStringDouble(maps)); return this; }
        public Builder putMapInt32String(String key, List<Map<Integer,String>> maps) { data.put(key, VariantVector.fromMapInt32String(maps)); return this; }
        public Builder putMapInt32Int32(String key, List<Map<Integer,Integer>> maps) { data.put(key, VariantVector.fromMapInt32Int32(maps)); return this; }
        public Builder putMapInt32Int64(String key, List<Map<Integer,Long>> maps) { data.put(key, VariantVector.fromMapInt32Int64(maps)); return this; }
        public Builder putMapInt32Float(String key, List<Map<Integer,Float>> maps) { data.put(key, VariantVector.fromMapInt32Float(maps)); return this; }
        public Builder putMapInt32Double(String key, List<Map<Integer,Double>> maps) { data.put(key, VariantVector.fromMapInt32Double(maps)); return this; }
        public Builder putMapInt64String(String key, List<Map<Long,String>> maps) { data.put(key, VariantVector.fromMapInt64String(maps)); return this; }
        public Builder putMapInt64Int32(String key, List<Map<Long,Integer>> maps) { data.put(key, VariantVector.fromMapInt64Int32(maps)); return this; }
        public Builder putMapInt64Int64(String key, List<Map<Long,Long>> maps) { data.put(key, VariantVector.fromMapInt64Int64(maps)); return this; }
        public Builder putMapInt64Float(String key, List<Map<Long,Float>> maps) { data.put(key, VariantVector.fromMapInt64Float(maps)); return this; }
        public Builder putMapInt64Double(String key, List<Map<Long,Double>> maps) { data.put(key, VariantVector.fromMapInt64Double(maps)); return this; }

        // 矩阵系列
        public Builder putMatrixFloat(String key, List<List<List<Float>>> matrices) { data.put(key, VariantVector.fromMatrixFloat(matrices)); return this; }
        /**
         * Matrix columns take one list of lists per row, so the argument nests three levels deep.
         */
        public Builder putMatrixInt64(String key, List<List<List<Long>>> matrices) { data.put(key, VariantVector.fromMatrixInt64(matrices)); return this; }
        public Builder putMatrixString(String key, List<List<List<String>>> matrices) { data.put(key, VariantVector.fromMatrixString(matrices)); return this; }

        // 语义友好的单值包装（内部转单元素 optional）
        public Builder putSingleOptionalString(String key, String v) { data.put(key, VariantVector.fromOptionalString(Arrays.asList(v))); return this; }
        /**
         * Arrays.asList(v) wraps a non-array argument in a one-element array, so a null v gives a
         * one-row column that holds null.
         */
        public Builder putSingleOptionalInt32(String key, Integer v) { data.put(key, VariantVector.fromOptionalInt32(Arrays.asList(v))); return this; }
        public Builder putSingleOptionalInt64(String key, Long v) { data.put(key, VariantVector.fromOptionalInt64(Arrays.asList(v))); return this; }
        public Builder putSingleOptionalFloat(String key, Float v) { data.put(key, VariantVector.fromOptionalFloat(Arrays.asList(v))); return this; }
        public Builder putSingleOptionalDouble(String key, Double v) { data.put(key, VariantVector.fromOptionalDouble(Arrays.asList(v))); return this; }

        /**
         * Only the type code is set on a newly created vector, which gives a column of the
         * requested type with no rows added here.
         */
        public Builder putEmpty(String key, byte type) {
            VariantVector empty = new VariantVector();
            empty.setType(type);
            data.put(key, empty);
            return this;
        }

        /**
         * Copies references as they are, with no null check; a null value is rejected only later,
         * when build() calls put.
         */
        public Builder putAll(Map<String, VariantVector> map) { data.putAll(map); return this; }
        /**
         * Drops the collected references without closing their vectors.
         */
        public Builder clear() { data.clear(); return this; }
        public Builder remove(String key) { data.remove(key); return this; }
        public boolean containsKey(String key) { return data.containsKey(key); }
        public int size() { return data.size(); }
        public boolean isEmpty() { return data.isEmpty(); }

        /**
         * Each call allocates a new native map. The Builder keeps its data, so calling build()
         * twice passes the same VariantVector objects to two maps.
         */
        public VariantVectorMap build() {
            VariantVectorMap map = new VariantVectorMap();
            map.putAll(data); // putAll 内部会 put 每个 VariantVector (带 null 检查)
            return map;
        }
    }

    // ===============================
    // 批量资源管理辅助
    // ===============================
    /**
     * 遍历并 close 所有 VariantVector（复制后的 Java Map 使用）。
     */
    public static void closeValues(Map<String, VariantVector> map) {
        // A null map is a no-op.
        if (map == null) return;
        for (VariantVector v : map.values()) {
            if (v != null) {
                // Close failures are swallowed so that one failing vector does not stop the rest
                // from being closed.
                try { v.close(); } catch (Exception ignore) {}
            }
        }
    }

    // ===============================
    // 类型转换实现
    // ===============================

    /**
     * 类型安全的强制转换
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> toTypedList(VariantVector vv, TypeReference<T> typeRef) {
        // The requested type is compared by identity with Class objects and parameterized types,
        // so only exact matches are accepted.
        Type type = typeRef.getType();

        // The vector's runtime code picks the case, and the requested type must fit that case. For
        // example, an OPTIONAL_INT32 vector with TypeReference<Long> fails the Integer.class test,
        // breaks out, and reaches the mismatch exception.
        switch (vv.getType()) {
            case VariantVector.OPTIONAL_STRING: // S_VARIANT_OPTIONAL_STRING
                // == works here because each loaded class has a single Class object.
                if (type == String.class) {
                    return (List<T>) vv.toOptionalStringList();
                }
                break;
            case VariantVector.OPTIONAL_INT32: // S_VARIANT_OPTIONAL_INT32
                if (type == Integer.class) {
                    return (List<T>) vv.toOptionalInt32List();
                }
                break;
            case VariantVector.OPTIONAL_INT64: // S_VARIANT_OPTIONAL_INT64
                if (type == Long.class) {
                    return (List<T>) vv.toOptionalInt64List();
                }
                break;
            case VariantVector.OPTIONAL_FLOAT: // S_VARIANT_OPTIONAL_FLOAT
                if (type == Float.class) {
                    return (List<T>) vv.toOptionalFloatList();
                }
                break;
            case VariantVector.OPTIONAL_DOUBLE: // S_VARIANT_OPTIONAL_DOUBLE
                if (type == Double.class) {
                    return (List<T>) vv.toOptionalDoubleList();
                }
                break;
            case VariantVector.LIST_STRING: // S_VARIANT_LIST_STRING
                // For List<String> the raw type must be List.class and the only argument must be
                // String.class.
                if (isParameterizedType(type, List.class, String.class)) {
                    return (List<T>) vv.toListStringList();
                }
                break;
            case VariantVector.LIST_INT32: // S_VARIANT_LIST_INT32
                if (isParameterizedType(type, List.class, Integer.class)) {
                    return (List<T>) vv.toListInt32List();
                }
                break;
            case VariantVector.LIST_INT64: // S_VARIANT_LIST_INT64
                if (isParameterizedType(type, List.class, Long.class)) {
                    return (List<T>) vv.toListInt64List();
                }
                break;
            case VariantVector.LIST_FLOAT: // S_VARIANT_LIST_FLOAT
                if (isParameterizedType(type, List.class, Float.class)) {
                    return (List<T>) vv.toListFloatList();
                }
                break;
            case VariantVector.LIST_DOUBLE: // S_VARIANT_LIST_DOUBLE
                if (isParameterizedType(type, List.class, Double.class)) {
                    return (List<T>) vv.toListDoubleList();
                }
                break;
            // Map<String, T> 类型
            case VariantVector.MAP_STRING_STRING:
                // The key argument is checked before the value argument, so swapped types such as
                // Map<String, Integer> against MAP_INT32_STRING fail.
                if (isParameterizedType(type, Map.class, String.class, String.class)) {
                    return (List<T>) vv.toMapStringStringList();
                }
                break;
            case VariantVector.MAP_STRING_INT32:
                if (isParameterizedType(type, Map.class, String.class, Integer.class)) {
                    return (List<T>) vv.toMapStringInt32List();
                }
                break;
            case VariantVector.MAP_STRING_INT64:
                if (isParameterizedType(type, Map.class, String.class, Long.class)) {
                    return (List<T>) vv.toMapStringInt64List();
                }
                break;
            case VariantVector.MAP_STRING_FLOAT:
                if (isParameterizedType(type, Map.class, String.class, Float.class)) {
                    return (List<T>) vv.toMapStringFloatList();
                }
                break;
            case VariantVector.MAP_STRING_DOUBLE:
                if (isParameterizedType(type, Map.class, String.class, Double.class)) {
                    return (List<T>) vv.toMapStringDoubleList();
                }
                break;
            // Map<Integer, T> 类型
            case VariantVector.MAP_INT32_STRING:
                if (isParameterizedType(type, Map.class, Integer.class, String.class)) {
                    return (List<T>) vv.toMapInt32StringList();
                }
                break;
            case VariantVector.MAP_INT32_INT32:
                if (isParameterizedType(type, Map.class, Integer.class, Integer.class)) {
                    return (List<T>) vv.toMapInt32Int32List();
                }
                break;
            case VariantVector.MAP_INT32_INT64:
                if (isParameterizedType(type, Map.class, Integer.class, Long.class)) {
                    return (List<T>) vv.toMapInt32Int64List();
                }
                break;
            case VariantVector.MAP_INT32_FLOAT:
                if (isParameterizedType(type, Map.class, Integer.class, Float.class)) {
                    return (List<T>) vv.toMapInt32FloatList();
                }
                break;
            case VariantVector.MAP_INT32_DOUBLE:
                if (isParameterizedType(type, Map.class, Integer.class, Double.class)) {
                    return (List<T>) vv.toMapInt32DoubleList();
                }
                break;
            // Map<Long, T> 类型
            case VariantVector.MAP_INT64_STRING:
                if (isParameterizedType(type, Map.class, Long.class, String.class)) {
                    return (List<T>) vv.toMapInt64StringList();
                }
                break;
            case VariantVector.MAP_INT64_INT32:
                if (isParameterizedType(type, Map.class, Long.class, Integer.class)) {
                    return (List<T>) vv.toMapInt64Int32List();
                }
                break;
            case VariantVector.MAP_INT64_INT64:
                if (isParameterizedType(type, Map.class, Long.class, Long.class)) {
                    return (List<T>) vv.toMapInt64Int64List();
                }
                break;
            case VariantVector.MAP_INT64_FLOAT:
                if (isParameterizedType(type, Map.class, Long.class, Float.class)) {
                    return (List<T>) vv.toMapInt64FloatList();
                }
                break;
            case VariantVector.MAP_INT64_DOUBLE:
                if (isParameterizedType(type, Map.class, Long.class, Double.class)) {
                    return (List<T>) vv.toMapInt64DoubleList();
                }
                break;
            // 矩阵类型
            case VariantVector.MATRIX_FLOAT: // S_VARIANT_MATRIX_FLOAT
                // A matrix is accepted only as List<List<E>> whose innermost element class
                // matches.
                if (isMatrixType(type, Float.class)) {
                    return (List<T>) vv.toMatrixFloatList();
                }
                break;
            case VariantVector.MATRIX_INT64: // S_VARIANT_MATRIX_INT64
                if (isMatrixType(type, Long.class)) {
                    return (List<T>) vv.toMatrixInt64List();
                }
                break;
            case VariantVector.MATRIX_STRING: // S_VARIANT_MATRIX_STRING
                if (isMatrixType(type, String.class)) {
                    return (List<T>) vv.toMatrixStringList();
                }
                break;
            // Codes without a case end up at the same exception as type mismatches.
            default:
                // 不支持的类型
                break;
        }

        // The message includes the numeric code and the requested type's name, which helps find
        // which registry entry or request is wrong.
        throw new IllegalArgumentException(
                "Type mismatch: cannot convert FlatVariantVector type " + vv.getType() + " to " + type.getTypeName());
    }

    // 辅助方法：检查参数化类型（单参数）
    private boolean isParameterizedType(Type type, Class<?> rawType, Class<?> argType) {
        // A raw Class such as List.class is not a ParameterizedType, so a raw request is rejected.
        if (!(type instanceof ParameterizedType)) return false;
        ParameterizedType pType = (ParameterizedType) type;
        // The raw type is compared by identity, so ArrayList<String> does not match List.class.
        if (pType.getRawType() != rawType) return false;

        Type[] args = pType.getActualTypeArguments();
        // Wildcards, type variables and nested types are not Class objects, so a request such as
        // List<? extends Number> fails this test.
        return args.length == 1 && args[0] == argType;
    }

    // 辅助方法：检查参数化类型（双参数，用于 Map）
    private boolean isParameterizedType(Type type, Class<?> rawType, Class<?> keyType, Class<?> valueType) {
        if (!(type instanceof ParameterizedType)) return false;
        ParameterizedType pType = (ParameterizedType) type;
        if (pType.getRawType() != rawType) return false;

        Type[] args = pType.getActualTypeArguments();
        // Both arguments must be exact Class objects in key-then-value order.
        return args.length == 2 && args[0] == keyType && args[1] == valueType;
    }

    // 辅助方法：检查矩阵类型（List<List<T>>）
    private boolean isMatrixType(Type type, Class<?> elementType) {
        // Removes two layers of List. For List<List<Float>>, the outer raw type is List, its
        // argument is List<Float>, and the inner argument is Float.class, so the result is true.
        if (!(type instanceof ParameterizedType)) return false;
        ParameterizedType pType = (ParameterizedType) type;
        if (pType.getRawType() != List.class) return false;

        Type[] args = pType.getActualTypeArguments();
        // The single outer argument must itself be parameterized, so List<Float> or a raw
        // List<List> is rejected here.
        if (args.length != 1 || !(args[0] instanceof ParameterizedType)) return false;

        ParameterizedType innerType = (ParameterizedType) args[0];
        if (innerType.getRawType() != List.class) return false;

        Type[] innerArgs = innerType.getActualTypeArguments();
        return innerArgs.length == 1 && innerArgs[0] == elementType;
    }
}
