package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * The classes that CommonConfig maps once for all feature bindings: the fg::IFeature base and the
 * std::vector adapters, which only the batch forms that no job calls take as parameter types.
 * Written by hand, as the JavaCPP Builder needs it before it builds the other configs.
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
    }

    @Name("std::vector<int32_t>") public static class Int32Vector extends Pointer {
        static { Loader.load(); }

        public Int32Vector(Pointer p) { super(p); }
    }

    @Name("std::vector<int64_t>") public static class Int64Vector extends Pointer {
        static { Loader.load(); }

        public Int64Vector(Pointer p) { super(p); }
    }

    @Name("std::vector<float>") public static class FloatVector extends Pointer {
        static { Loader.load(); }

        public FloatVector(Pointer p) { super(p); }
    }

    @Name("std::vector<double>") public static class DoubleVector extends Pointer {
        static { Loader.load(); }

        public DoubleVector(Pointer p) { super(p); }
    }
}
