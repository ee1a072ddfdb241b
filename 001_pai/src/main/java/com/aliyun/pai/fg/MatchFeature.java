/*
 * Java bindings, in the JavaCPP style, for five specializations of a native C++ match-feature
 * template, keyed by value type: std::string, int32_t, int64_t, float and double. Each nested
 * class wraps a native object built from a config string. It turns a user value, a category and an
 * item into one feature value or a bucketized string. In batch form it fills a caller-supplied
 * native vector whose element type matches the specialization. The Java objects hold only the
 * native address, and all calls run in the native library that the static initializers load. The
 * five classes have the same shape and differ only in the return types of the value and default
 * getters and in the batch output vector.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

public class MatchFeature extends MatchFeatureConfig {
    static {Loader.load();}
  
    @NoOffset @Name("fg::MatchFeature<std::string>")
    public static class StrMatchFeature extends Presets.IFeature {
        static { Loader.load(); }
        /**
         * Wraps the native object at the address already held by p and allocates nothing, for
         * example to view a Presets.IFeature obtained elsewhere as this type.
         */
        public StrMatchFeature(Pointer p) { super(p); }

        /**
         * The superclass constructor runs with a null address first; the native allocate then
         * constructs the C++ object from the config and stores its address in this Pointer.
         */
        public StrMatchFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        /**
         * Same as the BytePointer form, except that JavaCPP converts the Java String into a
         * std::string before the native constructor sees it.
         */
        public StrMatchFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        /**
         * Computes one value for a single user, category and item. Both overloads reach the same
         * native method and differ only in how the std::string arguments and result cross into
         * Java.
         */
        public native @StdString BytePointer GenSingleFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleFeature(@StdString String user, @StdString String category, @StdString String item);

        /**
         * In every specialization this returns a string, whereas the return type of
         * GenSingleFeature follows the template argument.
         */
        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleBucketizedFeature(@StdString String user, @StdString String category, @StdString String item);

        /**
         * Inputs and outputs are passed by reference, so the native side writes into the caller's
         * own vector. The caller must create outputs beforehand and read it after the call.
         */
        public native @Cast("bool") boolean GenFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.StrVector outputs);
        /**
         * Only the string specialization binds a bucketized batch call. Its results are int64_t
         * values in an Int64Vector, matching the hand-written signature in the mapper.
         */
        public native @Cast("bool") boolean GenBucketizedFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.Int64Vector outputs);

        /**
         * The setters turn on the cate and item wild-match flags of the native object, and the is_
         * getters read them back. The setters take no argument and no binding here clears either
         * flag, so a feature that needs them off must be a fresh instance.
         */
        public native void set_cate_wild_match();
        public native void set_item_wild_match();
        public native @Cast("bool") boolean is_cate_wild_match();
        public native @Cast("bool") boolean is_item_wild_match();

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        /**
         * Unlike default_str_value, this returns the default in the specialization's own type: a
         * std::string here, and int, int64_t, float or double in the other classes.
         */
        public native @StdString BytePointer default_value();
        public native @StdString BytePointer match_type();
        public native @Cast("bool") boolean need_discrete();
        /**
         * size_t results arrive as a signed Java long, so a count above Long.MAX_VALUE would read
         * as negative.
         */
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }
  
    /**
     * int32_t specialization: GenSingleFeature and default_value return a Java int, and the batch
     * call fills an Int32Vector. There is no bucketized batch call.
     */
    @NoOffset @Name("fg::MatchFeature<int32_t>")
    public static class Int32MatchFeature extends Presets.IFeature {
        static { Loader.load(); }
        public Int32MatchFeature(Pointer p) { super(p); }

        public Int32MatchFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        public Int32MatchFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        public native int GenSingleFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native int GenSingleFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleBucketizedFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @Cast("bool") boolean GenFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.Int32Vector outputs);

        public native void set_cate_wild_match();
        public native void set_item_wild_match();
        public native @Cast("bool") boolean is_cate_wild_match();
        public native @Cast("bool") boolean is_item_wild_match();

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native int default_value();
        public native @StdString BytePointer match_type();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }

    @NoOffset @Name("fg::MatchFeature<int64_t>")
    public static class Int64MatchFeature extends Presets.IFeature {
        static { Loader.load(); }
        public Int64MatchFeature(Pointer p) { super(p); }

        public Int64MatchFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        public Int64MatchFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        public native @Cast("int64_t") long GenSingleFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @Cast("int64_t") long GenSingleFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleBucketizedFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @Cast("bool") boolean GenFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.Int64Vector outputs);

        public native void set_cate_wild_match();
        public native void set_item_wild_match();
        public native @Cast("bool") boolean is_cate_wild_match();
        public native @Cast("bool") boolean is_item_wild_match();

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        /**
         * The const in the cast only affects the generated C++ glue; Java still receives a plain
         * long.
         */
        public native @Cast("const int64_t") long default_value();
        public native @StdString BytePointer match_type();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }
  
    /**
     * float specialization: the single value and the default are Java floats, and the batch call
     * fills a FloatVector.
     */
    @NoOffset @Name("fg::MatchFeature<float>")
    public static class FloatMatchFeature extends Presets.IFeature {
        static { Loader.load(); }
        public FloatMatchFeature(Pointer p) { super(p); }

        public FloatMatchFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        public FloatMatchFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        public native float GenSingleFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native float GenSingleFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleBucketizedFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @Cast("bool") boolean GenFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.FloatVector outputs);

        public native void set_cate_wild_match();
        public native void set_item_wild_match();
        public native @Cast("bool") boolean is_cate_wild_match();
        public native @Cast("bool") boolean is_item_wild_match();

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native float default_value();
        public native @StdString BytePointer match_type();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }
  
    /**
     * double specialization: the single value and the default are Java doubles, and the batch call
     * fills a DoubleVector.
     */
    @NoOffset @Name("fg::MatchFeature<double>")
    public static class DoubleMatchFeature extends Presets.IFeature {
        static { Loader.load(); }
        public DoubleMatchFeature(Pointer p) { super(p); }

        public DoubleMatchFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        public DoubleMatchFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        public native double GenSingleFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native double GenSingleFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @StdString BytePointer GenSingleBucketizedFeature(@StdString BytePointer user, @StdString BytePointer category, @StdString BytePointer item);
        public native @StdString String GenSingleBucketizedFeature(@StdString String user, @StdString String category, @StdString String item);

        public native @Cast("bool") boolean GenFeatures(@ByRef Presets.StrVector user_id_list, @ByRef Presets.StrVector user_cate_list, @ByRef Presets.StrVector item_cate_list, @ByRef Presets.DoubleVector outputs);
    
        public native void set_cate_wild_match();
        public native void set_item_wild_match();
        public native @Cast("bool") boolean is_cate_wild_match();
        public native @Cast("bool") boolean is_item_wild_match();

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native double default_value();
        public native @StdString BytePointer match_type();
        public native @Cast("bool") boolean need_discrete();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @Cast("bool") boolean is_sparse();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }
  
    /**
     * A free native function bound as a static method of the outer class, not as a member of any
     * specialization. It relies on the outer static block having loaded the library.
     */
    static public native void fg_reset_config();
}
