/*
 * Exposes five instantiations of a C++ RawFeature template to Java through JavaCPP, one per value
 * type: std::string, int32_t, int64_t, float and double. Each nested class wraps a native object.
 * The object is either constructed in C++ from a string passed to the Java constructor or adopted
 * from an existing Pointer, and every method forwards straight to native code. Raw inputs go in as
 * a Presets.StrVector of strings. The Gen methods write results typed by the template parameter or
 * as int bucket ids, ToJaggedTensor fills a value vector together with an int offsets vector, and
 * the remaining accessors report the native object's settings. The native library has to be loaded
 * before any of these calls, which the static blocks in the outer and each nested class take care
 * of on first use.
 */
package com.aliyun.pai.fg;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.StdVector;

public class RawFeature extends RawFeatureConfig {
    static {
        // Loader.load() with no argument resolves the calling class, so this loads the native
        // library when RawFeature itself is initialized.
        Loader.load();
    }

    @Name("fg::RawFeature<std::string>")
    @NoOffset
    public static class StrRawFeature extends Presets.IFeature {
        /**
         * Adopts the address held by p instead of constructing anything, so no C++ constructor
         * runs for this wrapper.
         */
        public StrRawFeature(Pointer p) {
            super(p);
        }

        static {
            // Repeated in each nested class so that using the nested class directly, without
            // touching RawFeature first, still loads the library.
            Loader.load();
        }

        /**
         * super((Pointer) null) leaves the address unset. allocate then runs the C++ constructor
         * with the bytes as a std::string and stores the new object's address in this wrapper.
         */
        public StrRawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        /**
         * Same as the BytePointer constructor, but takes a Java String, which JavaCPP converts to
         * a std::string before the native constructor runs.
         */
        public StrRawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * values is a Presets.StrVector passed by reference, so the C++ side writes into the
         * native vector the caller holds. offsets goes through JavaCPP's std::vector adapter
         * instead. The IntBuffer and int[] overloads below call the same C++ function and differ
         * only in the Java type that carries offsets.
         */
        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @ByRef Presets.StrVector values, @StdVector IntPointer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @ByRef Presets.StrVector values, @StdVector IntBuffer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @ByRef Presets.StrVector values, @StdVector int[] offsets);

        /**
         * Turns one raw input string into one result string. The BytePointer form keeps both
         * strings as native bytes, while the String overload converts in both directions.
         */
        @StdString
        public native BytePointer GenSingleFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleFeature(@StdString String input);

        /**
         * Bucketized counterpart of GenSingleFeature, and it likewise returns its result as a
         * string rather than as a number.
         */
        @StdString
        public native BytePointer GenSingleBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleBucketizedFeature(@StdString String input);

        /**
         * inputs is a const reference, so the C++ side reads the caller's vector in place without
         * changing it. outputs is a non-const reference that receives the string results.
         */
        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @ByRef Presets.StrVector outputs);

        /**
         * Bucket ids come back as 32-bit ints in all five instantiations, whereas the element type
         * of GenFeatures outputs follows the template parameter.
         */
        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The vector is returned by value, so JavaCPP hands back a new Presets.StrVector holding a
         * copy of the C++ result rather than a view into the feature.
         */
        @ByVal
        public native Presets.StrVector default_value();

        /**
         * The C++ size_t is carried in a Java long, so a size above Long.MAX_VALUE would show up
         * as negative.
         */
        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }

    /**
     * The int32_t instantiation. Unlike the string version, the values of ToJaggedTensor and the
     * outputs of GenFeatures are int vectors here rather than a Presets.StrVector.
     */
    @Name("fg::RawFeature<int32_t>")
    @NoOffset
    public static class Int32RawFeature extends Presets.IFeature {
        public Int32RawFeature(Pointer p) {
            super(p);
        }

        static {
            Loader.load();
        }

        public Int32RawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public Int32RawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * Both values and offsets pass through the std::vector adapter with int elements.
         * IntPointer, IntBuffer and int[] are alternative Java carriers for the same C++ call.
         */
        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector IntPointer values, @StdVector IntPointer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector IntBuffer values, @StdVector IntBuffer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector int[] values, @StdVector int[] offsets);

        @StdString
        public native BytePointer GenSingleFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleFeature(@StdString String input);

        @StdString
        public native BytePointer GenSingleBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleBucketizedFeature(@StdString String input);

        /**
         * These outputs have the same int element type as those of GenBucketizedFeatures, but the
         * two methods call different C++ functions.
         */
        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The default is returned through the std::vector adapter as an IntPointer, where the
         * string version returns a vector object by value.
         */
        @StdVector
        public native IntPointer default_value();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }

    @Name("fg::RawFeature<int64_t>")
    @NoOffset
    public static class Int64RawFeature extends Presets.IFeature {
        public Int64RawFeature(Pointer p) {
            super(p);
        }

        static {
            Loader.load();
        }

        public Int64RawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public Int64RawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * Only values is 64-bit here. offsets stays a vector of 32-bit ints, as in the other
         * instantiations.
         */
        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector LongPointer values, @StdVector IntPointer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector LongBuffer values, @StdVector IntBuffer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector long[] values, @StdVector int[] offsets);

        @StdString
        public native BytePointer GenSingleFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleFeature(@StdString String input);

        @StdString
        public native BytePointer GenSingleBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleBucketizedFeature(@StdString String input);

        /**
         * The same int64_t cast is applied to outputs, so results are written as int64_t into the
         * LongPointer, LongBuffer or long[] that the caller supplies.
         */
        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector LongPointer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector LongBuffer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @Cast("int64_t*") @StdVector long[] outputs);

        /**
         * Bucket ids stay 32-bit ints even though the raw values of this instantiation are 64-bit.
         */
        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The cast is repeated on the return type so that the default vector's data is read as
         * int64_t into the returned LongPointer.
         */
        @Cast("int64_t*")
        @StdVector
        public native LongPointer default_value();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }

    /**
     * The float instantiation. The numeric vectors use FloatPointer, FloatBuffer or float[], while
     * offsets and bucket ids remain int.
     */
    @Name("fg::RawFeature<float>")
    @NoOffset
    public static class FloatRawFeature extends Presets.IFeature {
        public FloatRawFeature(Pointer p) {
            super(p);
        }

        static {
            Loader.load();
        }

        public FloatRawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public FloatRawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector FloatPointer values, @StdVector IntPointer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector FloatBuffer values, @StdVector IntBuffer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector float[] values, @StdVector int[] offsets);

        @StdString
        public native BytePointer GenSingleFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleFeature(@StdString String input);

        @StdString
        public native BytePointer GenSingleBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleBucketizedFeature(@StdString String input);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector FloatPointer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector FloatBuffer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector float[] outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The default values come back through the std::vector adapter as a FloatPointer.
         */
        @StdVector
        public native FloatPointer default_value();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }

    /**
     * The double instantiation, mirroring the float one with DoublePointer, DoubleBuffer and
     * double[] for the value vectors.
     */
    @Name("fg::RawFeature<double>")
    @NoOffset
    public static class DoubleRawFeature extends Presets.IFeature {
        public DoubleRawFeature(Pointer p) {
            super(p);
        }

        static {
            Loader.load();
        }

        public DoubleRawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public DoubleRawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector DoublePointer values, @StdVector IntPointer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector DoubleBuffer values, @StdVector IntBuffer offsets);

        public native void ToJaggedTensor(@ByRef Presets.StrVector inputs, @StdVector double[] values, @StdVector int[] offsets);

        @StdString
        public native BytePointer GenSingleFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleFeature(@StdString String input);

        @StdString
        public native BytePointer GenSingleBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenSingleBucketizedFeature(@StdString String input);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector DoublePointer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector DoubleBuffer outputs);

        public native void GenFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector double[] outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntPointer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector IntBuffer outputs);

        public native void GenBucketizedFeatures(@Const @ByRef Presets.StrVector inputs, @StdVector int[] outputs);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The default values come back through the std::vector adapter as a DoublePointer.
         */
        @StdVector
        public native DoublePointer default_value();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }
}
