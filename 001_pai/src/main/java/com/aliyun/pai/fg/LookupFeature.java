package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * A calculation unit related to generating features by lookup.
 */
public class LookupFeature extends LookupFeatureConfig {
    static {
        // Loads the library from the @Properties inherited through LookupFeatureConfig. The nested
        // classes repeat the call because initializing one of them does not initialize this class.
        Loader.load();
    }

    @Name("fg::LookupFeature<std::string>") @NoOffset
    public static class StrLookupFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public StrLookupFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public StrLookupFeature(@StdString BytePointer jsonStr) {
            // Java requires the super call first. Passing null yields a wrapper at address 0,
            // which allocate then fills in.
            super((Pointer) null);
            // Builds the C++ object from the JSON config. Until this returns, every native method
            // on this wrapper would run on a null address.
            allocate(jsonStr);
        }
        /**
         * Native constructor. The wrapper holds the new object and releases it when the wrapper is
         * deallocated.
         */
        private native void allocate(@StdString BytePointer jsonStr);

        /**
         * The String form converts the text to a std::string. Otherwise it matches the BytePointer
         * constructor.
         */
        public StrLookupFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the bucketized feature by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer kv, @StdString BytePointer key);
        /**
         * kv and key have the same type, so swapping them still compiles. kv must come first and
         * key second. The bucketized result is a string in every instantiation.
         */
        public native @StdString String GenSingleBucketizedFeature(@StdString String kv, @StdString String key);

        /**
         * Generate the feature value by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return feature output.
         */
        public native @StdString BytePointer GenSingleFeature(@StdString BytePointer kv, @StdString BytePointer key);
        /**
         * The return type follows the template argument: text for std::string, a number for the
         * numeric instantiations.
         */
        public native @StdString String GenSingleFeature(@StdString String kv, @StdString String key);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        /**
         * combiner, need_discrete, need_key and boundary_size exist only on the lookup types, not
         * on the IdFeature types.
         */
        public native @StdString BytePointer combiner();
        @Override public native @StdString BytePointer default_str_value();
        /**
         * default_value changes type per instantiation, so it cannot override a shared member.
         * default_str_value is the shared, string-typed form.
         */
        public native @StdString BytePointer default_value();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("bool") boolean need_key();
        public native @Cast("size_t") long hash_bucket_size();
        /**
         * A size_t value arrives in a signed Java long, so anything above Long.MAX_VALUE reads as
         * negative.
         */
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

    /**
     * This class has the same members as StrLookupFeature. Only GenSingleFeature and default_value
     * change type, to int, which needs no cast from int32_t.
     */
    @Name("fg::LookupFeature<int32_t>") @NoOffset
    public static class Int32LookupFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public Int32LookupFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public Int32LookupFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString BytePointer jsonStr);

        public Int32LookupFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the bucketized feature by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer kv, @StdString BytePointer key);
        public native @StdString String GenSingleBucketizedFeature(@StdString String kv, @StdString String key);

        /**
         * Generate the feature value by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return feature output.
         */
        public native int GenSingleFeature(@StdString BytePointer kv, @StdString BytePointer key);
        /**
         * The String overload converts both arguments to std::string. The order is still kv, then
         * key.
         */
        public native int GenSingleFeature(@StdString String kv, @StdString String key);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        public native @StdString BytePointer combiner();
        @Override public native @StdString BytePointer default_str_value();
        public native int default_value();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("bool") boolean need_key();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

    /**
     * GenSingleFeature and default_value carry int64_t casts because int64_t is not always the C++
     * type behind Java long.
     */
    @Name("fg::LookupFeature<int64_t>") @NoOffset
    public static class Int64LookupFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public Int64LookupFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public Int64LookupFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString BytePointer jsonStr);

        public Int64LookupFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the bucketized feature by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer kv, @StdString BytePointer key);
        public native @StdString String GenSingleBucketizedFeature(@StdString String kv, @StdString String key);

        /**
         * Generate the feature value by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return feature output.
         */
        public native @Cast("int64_t") long GenSingleFeature(@StdString BytePointer kv, @StdString BytePointer key);
        /**
         * Without the cast the generated call may not compile on platforms where int64_t and
         * Java's long differ.
         */
        public native @Cast("int64_t") long GenSingleFeature(@StdString String kv, @StdString String key);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        public native @StdString BytePointer combiner();
        @Override public native @StdString BytePointer default_str_value();
        /**
         * The cast keeps the declared const int64_t return type of the native getter.
         */
        public native @Cast("const int64_t") long default_value();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("bool") boolean need_key();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

    /**
     * float maps directly to Java float, so GenSingleFeature and default_value need no cast.
     */
    @Name("fg::LookupFeature<float>") @NoOffset
    public static class FloatLookupFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public FloatLookupFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public FloatLookupFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString BytePointer jsonStr);

        public FloatLookupFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the bucketized feature by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer kv, @StdString BytePointer key);
        public native @StdString String GenSingleBucketizedFeature(@StdString String kv, @StdString String key);

        /**
         * Generate the feature value by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return feature output.
         */
        public native float GenSingleFeature(@StdString BytePointer kv, @StdString BytePointer key);
        public native float GenSingleFeature(@StdString String kv, @StdString String key);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        public native @StdString BytePointer combiner();
        @Override public native @StdString BytePointer default_str_value();
        public native float default_value();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("bool") boolean need_key();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

    /**
     * double maps directly to Java double, so GenSingleFeature and default_value need no cast.
     */
    @Name("fg::LookupFeature<double>") @NoOffset
    public static class DoubleLookupFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public DoubleLookupFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public DoubleLookupFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString BytePointer jsonStr);

        public DoubleLookupFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the bucketized feature by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer kv, @StdString BytePointer key);
        public native @StdString String GenSingleBucketizedFeature(@StdString String kv, @StdString String key);

        /**
         * Generate the feature value by the config and the two input strings.
         *
         * @param kv first input string.
         * @param key second input string.
         * @return feature output.
         */
        public native double GenSingleFeature(@StdString BytePointer kv, @StdString BytePointer key);
        /**
         * The result is a double, while GenSingleBucketizedFeature still returns a string for the
         * same inputs.
         */
        public native double GenSingleFeature(@StdString String kv, @StdString String key);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        public native @StdString BytePointer combiner();
        @Override public native @StdString BytePointer default_str_value();
        public native double default_value();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("bool") boolean need_key();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

}
