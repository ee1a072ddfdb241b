package com.aliyun.pai.fg;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.StdVector;

/**
 * A calculation unit related to generating categorical features.
 */
public class IdFeature extends IdFeatureConfig {
    static {
        // Loads the native library described by the @Properties that this class inherits from
        // IdFeatureConfig. Any native method here throws UnsatisfiedLinkError until this has run.
        Loader.load();
    }

    @Namespace("fg") @NoOffset public static class BaseIdFeature extends Presets.IFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public BaseIdFeature(Pointer p) { super(p); }

        /**
         * Declared on the shared base so that a BaseIdFeature reference can query it without
         * knowing the element type.
         */
        public native @Cast("const bool") boolean is_weighted();

    }

    @Name("fg::IdFeature<std::string>") @NoOffset
    public static class StrIdFeature extends BaseIdFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public StrIdFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public StrIdFeature(@StdString BytePointer jsonStr) { super((Pointer) null); allocate(jsonStr); }
        /**
         * Java requires the super call first, and super((Pointer) null) leaves the address at 0.
         * This native call builds the C++ object from the JSON config, stores its address and
         * registers its deallocation. Any native method called before it runs on a null address.
         */
        private native void allocate(@StdString BytePointer jsonStr);
        /**
         * The String form converts the text to a std::string first. Otherwise it matches the
         * BytePointer constructor.
         */
        public StrIdFeature(@StdString String jsonStr) { super((Pointer) null); allocate(jsonStr); }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the feature value by the config and input string.
         *
         * @param raw_feature input string.
         * @return feature output.
         */
        public native @StdString BytePointer GenSingleFeature(@StdString BytePointer raw_feature);
        /**
         * The String overload returns a Java string. The BytePointer overload returns the native
         * bytes unchanged.
         */
        public native @StdString String GenSingleFeature(@StdString String raw_feature);

        /**
         * Generate a batch of feature values by the config and batch of input strings.
         *
         * @param raw_features batch of input strings.
         * @param features batch of feature outputs.
         * @return execution status, true for success.
         */
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @ByRef Presets.StrVector features);

        /**
         * Generate the bucketized feature by the config and input string.
         *
         * @param raw_feature input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer raw_feature);
        public native @StdString String GenSingleBucketizedFeature(@StdString String raw_feature);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native @StdString BytePointer default_value();
        public native @Cast("bool") boolean need_prefix();
        /**
         * size_t is unsigned, but it arrives in a signed Java long, so a value above
         * Long.MAX_VALUE reads as negative.
         */
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @Cast("size_t") long value_dimension();
        @Override public native @StdString BytePointer column_type();
    }

    /**
     * This class has the same members as StrIdFeature, but single values are int, since int32_t
     * maps to Java int without a cast.
     */
    @Name("fg::IdFeature<int32_t>") @NoOffset
    public static class Int32IdFeature extends BaseIdFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public Int32IdFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public Int32IdFeature(@StdString BytePointer jsonStr) { super((Pointer) null); allocate(jsonStr); }
        private native void allocate(@StdString BytePointer jsonStr);
        public Int32IdFeature(@StdString String jsonStr) { super((Pointer) null); allocate(jsonStr); }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the feature value by the config and input string.
         *
         * @param raw_feature input string.
         * @return feature output.
         */
        public native int GenSingleFeature(@StdString BytePointer raw_feature);
        public native int GenSingleFeature(@StdString String raw_feature);

        /**
         * Generate a batch of feature values by the config and batch of input strings.
         *
         * @param raw_features batch of input strings.
         * @param features batch of feature outputs.
         * @return execution status, true for success.
         */
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @StdVector IntPointer features);
        /**
         * The batch output may be passed as an IntPointer, an IntBuffer or an int[]. All three
         * reach the same native method as a std::vector.
         */
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @StdVector IntBuffer features);
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @StdVector int[] features);

        /**
         * Generate the bucketized feature by the config and input string.
         *
         * @param raw_feature input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer raw_feature);
        public native @StdString String GenSingleBucketizedFeature(@StdString String raw_feature);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native int default_value();
        public native @Cast("bool") boolean need_prefix();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @Cast("size_t") long value_dimension();
        @Override public native @StdString BytePointer column_type();
    }

    /**
     * The int64_t casts in this class are needed because int64_t is not always the C++ type behind
     * Java long. Without them the generated code may not compile.
     */
    @Name("fg::IdFeature<int64_t>") @NoOffset
    public static class Int64IdFeature extends BaseIdFeature {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public Int64IdFeature(Pointer p) { super(p); }

        /**
         * Constructor for initializing the feature generator.
         * @param jsonStr json-formatted string: config of the feature.
         */
        public Int64IdFeature(@StdString BytePointer jsonStr) { super((Pointer) null); allocate(jsonStr); }
        private native void allocate(@StdString BytePointer jsonStr);
        public Int64IdFeature(@StdString String jsonStr) { super((Pointer) null); allocate(jsonStr); }
        private native void allocate(@StdString String jsonStr);

        /**
         * Generate the feature value by the config and input string.
         *
         * @param raw_feature input string.
         * @return feature output.
         */
        public native @Cast("int64_t") long GenSingleFeature(@StdString BytePointer raw_feature);
        public native @Cast("int64_t") long GenSingleFeature(@StdString String raw_feature);

        /**
         * Generate a batch of feature values by the config and batch of input strings.
         *
         * @param raw_features batch of input strings.
         * @param features batch of feature outputs.
         * @return execution status, true for success.
         */
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @Cast("int64_t*") @StdVector LongPointer features);
        /**
         * The int64_t* cast here serves the same purpose for the batch output vector.
         */
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @Cast("int64_t*") @StdVector LongBuffer features);
        public native @Cast("bool") boolean GenFeatures(@Const @ByRef Presets.StrVector raw_features, @Cast("int64_t*") @StdVector long[] features);

        /**
         * Generate the bucketized feature by the config and input string.
         *
         * @param raw_feature input string.
         * @return bucketized feature output.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer raw_feature);
        public native @StdString String GenSingleBucketizedFeature(@StdString String raw_feature);

        //////////////////////////////////////////////////////////
        // Gets of the config values of the feature.
        //////////////////////////////////////////////////////////
        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native @Cast("const int64_t") long default_value();
        public native @Cast("bool") boolean need_prefix();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @Cast("size_t") long value_dimension();
        @Override public native @StdString BytePointer column_type();
    }
}
