/*
 * JavaCPP bindings for a native overlap feature that compares a query with a title and returns
 * either a float value or a long bucket value. The outer class also holds integer constants for
 * the overlap kinds and a native function that maps a name to one of them. The nested class wraps
 * a native object built from a config string. Both the outer and nested static blocks load the
 * native library.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

public class OverlapFeature extends OverlapFeatureConfig {
    static {Loader.load();}
  
    @NoOffset @Name("fg::OverlapFeature")
    public static class NativeOverlapFeature extends Presets.IFeature {
        static { Loader.load(); }
        public NativeOverlapFeature(Pointer p) { super(p); }

        public NativeOverlapFeature(@StdString BytePointer config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString BytePointer config);
        public NativeOverlapFeature(@StdString String config) {
            super((Pointer) null); allocate(config);
        }
        private native void allocate(@StdString String config);

        /**
         * Both overloads reach the same native method; the String form has JavaCPP convert query
         * and title to std::string first.
         */
        public native float GenSingleFeature(@StdString BytePointer query, @StdString BytePointer title);
        public native float GenSingleFeature(@StdString String query, @StdString String title);

        public native @ByVal long GenSingleBucketizedFeature(@StdString BytePointer query, @StdString BytePointer title);
        public native @ByVal long GenSingleBucketizedFeature(@StdString String query, @StdString String title);

        @Override public native @StdString BytePointer feature_type();
        @Override public native @StdString BytePointer value_type();
        public native @StdString BytePointer separator();
        @Override public native @StdString BytePointer default_str_value();
        public native float default_value();
        @Override public native @Cast("bool") boolean is_sparse();
        public native @Cast("size_t") long hash_bucket_size();
        public native @Cast("size_t") long vocab_list_size();
        public native @Cast("size_t") long boundary_size();
        public native @Cast("size_t") long num_buckets();
        @Override public native @StdString BytePointer column_type();
        @Override public native @Cast("size_t") long value_dimension();
    }
  
    /**
     * Compare the int returned by strToOverlapType against these values. They are fixed in Java,
     * so they hold only while they match the native enum's numbering.
     */
    public static final int OT_EQUAL = 0;
    public static final int OT_CONTAIN = 1;
    public static final int OT_INDEX_OF = 2;
    public static final int OT_QUERY_RATIO = 3;
    public static final int OT_TITLE_RATIO = 4;
    public static final int OT_PROXIMITY_MIN_DIST = 5;
    public static final int OT_PROXIMITY_MAX_DIST = 6;
    public static final int OT_PROXIMITY_AVG_DIST = 7;
    public static final int OT_PROXIMITY_MIN_COVER = 8;
    public static final int OT_INVALID = 9;

    public static native @Namespace("fg") @Cast("fg::OverlapType") int strToOverlapType(@StdString BytePointer str);
    public static native @Namespace("fg") @Cast("fg::OverlapType") int strToOverlapType(@StdString String str);
}
