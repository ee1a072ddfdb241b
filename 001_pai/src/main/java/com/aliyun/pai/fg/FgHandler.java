/*
 * Exposes a native feature-generation handler (`fg::FgHandlerWrapper`) to Java through JavaCPP.
 * Each constructor starts with an empty `Pointer` and then calls a native `allocate` that builds
 * the native object from a JSON config string plus optional flags. `Process` checks its input and
 * then hands the map to native code. The name and schema getters copy native
 * `std::vector<std::string>` or map values into ordinary Java collections through two private
 * converters. `close` frees the native object, and `setOutputs(String...)` fills a temporary
 * `StrVector` before making the native call.
 */
package com.aliyun.pai.fg;

import com.aliyun.pai.fg.presets.FgApiPresets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Index;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.ValueGetter;
import org.bytedeco.javacpp.annotation.ValueSetter;

@Properties(inherit = FgApiPresets.class)
@Name("fg::FgHandlerWrapper")
public class FgHandler extends Pointer implements AutoCloseable  {
    static {
        // Loading `FgApi` first ensures the shared library exists before any native constructor or
        // method on this class runs.
        Loader.load(FgApi.class);
    }
    
    public FgHandler(@StdString String config_json){
        // The null super call leaves the address at zero, and `allocate` then stores the address
        // of the newly built native object; skipping `allocate` would leave every native call
        // pointing at nothing.
        super((Pointer) null);
        allocate(config_json);
    }

    public FgHandler(@StdString String config_json, @Cast("size_t") long thread_num){
        super((Pointer) null);
        allocate(config_json, thread_num);
    }
    public FgHandler(@StdString String config_json, @Cast("size_t") long thread_num, boolean bucketize_only){
        super((Pointer) null);
        allocate(config_json, thread_num, bucketize_only);
    }
    /**
     * Each overload passes its arguments unchanged to the matching native constructor;
     * `thread_num` is cast to `size_t`, so a negative Java value becomes a very large unsigned
     * count.
     */
    public FgHandler(@StdString String config_json, @Cast("size_t") long thread_num, boolean bucketize_only, boolean is_cfg_path){
        super((Pointer) null);
        allocate(config_json, thread_num, bucketize_only, is_cfg_path);
    }

    private native void allocate(@StdString String config_json);
    private native void allocate(@StdString String config_json, @Cast("size_t") long thread_num);
    private native void allocate(@StdString String config_json, @Cast("size_t") long thread_num, boolean bucketize_only);
    private native void allocate(@StdString String config_json, @Cast("size_t") long thread_num, boolean bucketize_only, boolean is_cfg_path);

    @Override
    public void close() {
        // `Pointer.close` releases the native object through JavaCPP's deallocator, so no method
        // on this handler may be called afterwards.
        super.close();
    }
    
    /**
     * Bound to native `Process` with no argument check; callers going through `Process` below get
     * the null check first.
     */
    @Name("Process")
    public native VariantVectorMap processNative(VariantVectorMap inputs);
    
    public VariantVectorMap Process(VariantVectorMap inputs) {
        // `isNull()` also rejects a Java object that exists but whose native address is zero, not
        // only a plain Java null.
        if (inputs == null || inputs.isNull()) {
            throw new IllegalArgumentException("Input VariantVectorMap cannot be null");
        }
        return processNative(inputs);
    }
    
    @Name("SetOutputs")
    public native void setOutputs(@Const @ByRef StrVector outputs);
    
    /**
     * Binds a native string-to-string map: `get` and `put` both map to `operator[]`, while `count`
     * and `erase` return how many entries match or were removed for a key.
     */
    @Name("StringStringMap")
    public static class StringStringMap extends Pointer
    {
        static { Loader.load(); }
        public StringStringMap() { allocate(); }
        /**
         * Wraps an existing native address without allocating, which is how by-value results such
         * as `TableSchema()` reach Java.
         */
        public StringStringMap(Pointer p) { super(p); }
    
        private native void allocate();
    
        @Cast("size_t") public native long size();
        @Cast("bool") public native boolean empty();
        public native void clear();
        @Name("operator[]")   @ValueGetter @Index public native @StdString String get(@StdString String key);
        @Name("operator[]")   @ValueSetter @Index public native void put(@StdString String key, @StdString String value);
        @Cast("size_t") public native long count(@StdString String key);
        @Cast("size_t") public native long erase(@StdString String key);
    }

    @ByVal public native StringStringMap TableSchema();
    @ByVal public native StrVector ItemInputNames();
    @ByVal public native StrVector UserInputNames();
    @ByVal public native StrVector ContextInputNames();
    @ByVal public native StrVector AllFeatureNames();
    @ByVal public native StrVector ReserveColumns();
    @ByVal public native StrVector UserSideFeatures();
    @ByVal public native StrVector SequenceFeatures();
    /**
     * The feature name is passed to native code as a const reference.
     */
    @ByVal public native StrVector FeatureInputs(@Const @ByRef String feature_name);

    @StdString
    public native String DefaultFeatureValue(@Const @ByRef String name);

    public native long DefaultBucketizedFeatureValue(@Const @ByRef String name);

    @Cast("size_t")
    public native long GetFeatureValueDim(@Const @ByRef String name);

    @Cast("bool")
    public native boolean HasBucketizer(@Const @ByRef String name);

    @Cast("bool")
    public native boolean IsOnlyBucketize();

    public native @ByRef @StdString String Version();
    
    /**
     * The result holds only names from `AllFeatureNames`, each looked up in the native schema; for
     * example, schema keys {a,b,c} with features [a,b] give a map of just a and b, and a repeated
     * feature name keeps a single entry.
     */
    public Map<String, String> GetTableSchema(){
        StringStringMap _schemaMap = TableSchema();
        long sz = _schemaMap.size();
        // The schema size is only a starting capacity for the `HashMap`, not a limit on its
        // contents.
        Map<String, String> schemaMap = new HashMap<>((int)sz);
        StrVector _featureList = AllFeatureNames();
        int featureNsize = (int)_featureList.size();
        for(int i=0; i<featureNsize; i++) {
            String name = _featureList.get(i);
            String v = _schemaMap.get(name);
            schemaMap.put(name, v);
        }
        return schemaMap;
    }

    public List<String> GetAllFeatureNames() {
        StrVector _featureList = AllFeatureNames();
        return convertToList(_featureList);
    }

    public Set<String> GetItemInputNames() {
        StrVector _featureList = ItemInputNames();
        return convertToSet(_featureList);
    }

    public Set<String> GetUserInputNames() {
        StrVector _featureList = UserInputNames();
        return convertToSet(_featureList);
    }

    public Set<String> GetContextInputNames() {
        StrVector _featureList = ContextInputNames();
        return convertToSet(_featureList);
    }

    public Set<String> GetReserveColumns() {
        StrVector _featureList = ReserveColumns();
        return convertToSet(_featureList);
    }

    public Set<String> GetUserSideFeatures() {
        StrVector _featureList = UserSideFeatures();
        return convertToSet(_featureList);
    }

    public Set<String> GetSequenceFeatures() {
        StrVector _featureList = SequenceFeatures();
        return convertToSet(_featureList);
    }

    public Set<String> GetFeatureInputs(String feature_name) {
        StrVector _featureList = FeatureInputs(feature_name);
        return convertToSet(_featureList);
    }

    /**
     * Keeps native order and duplicates, so [x,y,x] becomes the list [x,y,x].
     */
    private List<String> convertToList(StrVector vector) {
        int size = (int) vector.size();
        List<String> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(vector.get(i));
        }
        return result;
    }

    /**
     * Drops order and duplicates, so [x,y,x] becomes the set {x,y}.
     */
    private Set<String> convertToSet(StrVector vector) {
        int size = (int) vector.size();
        Set<String> result = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            result.add(vector.get(i));
        }
        return result;
    }

    /**
     * Builds a fresh native vector with one `push_back` per argument and passes it by const
     * reference to the native overload; an empty argument list sends an empty vector.
     */
    public void setOutputs(String... outputs) {
        StrVector vec = new StrVector();
        for (String output : outputs) {
            vec.push_back(output);
        }
        setOutputs(vec);
    }
}
