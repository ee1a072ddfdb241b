package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Index;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.ValueSetter;

/**
 * The classes that CommonConfig maps once for all feature bindings: the fg::IFeature base and the
 * std::vector adapters. Written by hand, as the JavaCPP Builder needs it before it builds the other
 * configs.
 */
@Properties(inherit = CommonConfig.class)
public class Presets extends CommonConfig {
    static {
        Loader.load();
    }

    /** fg::IFeature, the base of every feature class. */
    @Namespace("fg") public static class IFeature extends Pointer {
        static { Loader.load(); }

        /** Pointer cast constructor. Invokes {@link org.bytedeco.javacpp.Pointer#Pointer(Pointer)}. */
        public IFeature(Pointer p) { super(p); }

        public native @StdString BytePointer feature_type();
        public native @StdString BytePointer value_type();
        public native @StdString BytePointer default_str_value();
        public native @StdString BytePointer column_type();
        public native @StdString BytePointer sequence_delim();
        public native @Cast("bool") boolean is_sparse();
        public native @Cast("size_t") long value_dimension();
    }

    /**
     * std::vector<std::string>: the methods of the StrVector it extends; only its own allocation is
     * declared here.
     */
    @Name("std::vector<std::string>") public static class StrVector extends com.aliyun.pai.fg.StrVector {
        static { Loader.load(); }

        public StrVector(Pointer p) { super(p); }
        public StrVector(String value) { this(1); put(0, value); }
        public StrVector(String ... array) { this(array.length); put(array); }
        public StrVector() { super((Pointer) null); allocate(); }
        public StrVector(long n) { super((Pointer) null); allocate(n); }
        private native void allocate();
        private native void allocate(@Cast("size_t") long n);
    }

    @Name("std::vector<std::vector<std::string> >") public static class StrVecVector extends Pointer {
        static { Loader.load(); }

        public StrVecVector(Pointer p) { super(p); }
        public StrVecVector() { allocate(); }
        public StrVecVector(long n) { allocate(n); }
        private native void allocate();
        private native void allocate(@Cast("size_t") long n);

        public native long size();
        public native void resize(@Cast("size_t") long n);
        @Index(function = "at") public native @StdString String get(@Cast("size_t") long i, @Cast("size_t") long j);
        @ValueSetter @Index(function = "at") public native StrVecVector put(@Cast("size_t") long i, @Cast("size_t") long j, @StdString String value);
        @Index(function = "at") public native @ByRef StrVector get(@Cast("size_t") long i);
    }

    @Name("std::vector<int32_t>") public static class Int32Vector extends Pointer {
        static { Loader.load(); }

        public Int32Vector(Pointer p) { super(p); }
        public Int32Vector() { allocate(); }
        private native void allocate();

        public native long size();
        public native void resize(@Cast("size_t") long n);
        @Index(function = "at") public native int get(@Cast("size_t") long i);
        public native IntPointer data();
    }

    @Name("std::vector<int64_t>") public static class Int64Vector extends Pointer {
        static { Loader.load(); }

        public Int64Vector(Pointer p) { super(p); }
        public Int64Vector() { allocate(); }
        private native void allocate();

        public native long size();
        public native void resize(@Cast("size_t") long n);
        @Index(function = "at") public native long get(@Cast("size_t") long i);
        public native @Cast("int64_t*") LongPointer data();
    }

    @Name("std::vector<float>") public static class FloatVector extends Pointer {
        static { Loader.load(); }

        public FloatVector(Pointer p) { super(p); }
        public FloatVector() { allocate(); }
        private native void allocate();

        public native long size();
        public native void resize(@Cast("size_t") long n);
        @Index(function = "at") public native float get(@Cast("size_t") long i);
        public native FloatPointer data();
    }

    @Name("std::vector<double>") public static class DoubleVector extends Pointer {
        static { Loader.load(); }

        public DoubleVector(Pointer p) { super(p); }
        public DoubleVector() { allocate(); }
        private native void allocate();

        public native long size();
        public native void resize(@Cast("size_t") long n);
        @Index(function = "at") public native double get(@Cast("size_t") long i);
        public native DoublePointer data();
    }
}
