/*
 * Exposes the C++ classes fg::SequenceIdFeature and fg::SequenceRawFeature to Java through
 * JavaCPP, using the library settings that SequenceFeatureConfig supplies. Each wrapper is either
 * constructed in C++ from a string passed to its Java constructor or adopts an existing Pointer,
 * and then forwards calls to native code. Input arrives as a single string or as a
 * Presets.StrVector, and each generating method returns one std::string, even when the input was a
 * whole vector. Accessors report the native object's settings, and set_sequence_length lets the
 * raw wrapper change one of them.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.StdVector;

public class SequenceFeature extends SequenceFeatureConfig {
    static {
        Loader.load();
    }

    /**
     * Bound to fg::SequenceIdFeature. Besides the accessors it shares with IFeature, it exposes
     * size accessors that SeqRawFeature does not declare: hash_bucket_size, vocab_list_size and
     * num_buckets.
     */
    @Name("fg::SequenceIdFeature")
    @NoOffset
    public static class SeqIdFeature extends Presets.IFeature {
        public SeqIdFeature(Pointer p) {
            super(p);
        }

        static {
            // Repeated here so that using SeqIdFeature directly still loads the library.
            Loader.load();
        }

        /**
         * super((Pointer) null) comes first so no address is adopted, and allocate then runs the
         * C++ constructor on the string and stores the resulting address.
         */
        public SeqIdFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public SeqIdFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * bucketize is passed as a C++ bool. The overloads without it call the C++ function with
         * that argument left out.
         */
        @StdString
        public native BytePointer GenFeature(@ByRef Presets.StrVector inputs, @Cast("bool") boolean bucketize);

        /**
         * The vector input is bound by non-const reference, whereas the vector overload of
         * SeqRawFeature's GenBucketizedFeature takes a const one.
         */
        @StdString
        public native BytePointer GenFeature(@ByRef Presets.StrVector inputs);

        @StdString
        public native BytePointer GenFeature(@StdString BytePointer input, @Cast("bool") boolean bucketize);

        @StdString
        public native BytePointer GenFeature(@StdString BytePointer input);

        /**
         * The String overloads convert the input to std::string and convert the returned
         * std::string back into a Java String.
         */
        @StdString
        public native String GenFeature(@StdString String input, @Cast("bool") boolean bucketize);

        @StdString
        public native String GenFeature(@StdString String input);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @Override
        @StdString
        public native BytePointer default_str_value();

        @StdString
        public native BytePointer separator();

        @Override
        @StdString
        public native BytePointer sequence_delim();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Cast("bool")
        public native boolean need_prefix();

        /**
         * sequence_length maps a C++ int with no cast, while the other sizes are size_t values
         * carried in a Java long.
         */
        public native int sequence_length();

        @Cast("size_t")
        public native long hash_bucket_size();

        @Cast("size_t")
        public native long vocab_list_size();

        @Cast("size_t")
        public native long num_buckets();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        @Override
        @StdString
        public native BytePointer column_type();
    }

    /**
     * Bound to fg::SequenceRawFeature. Bucketizing is a separate method here,
     * GenBucketizedFeature, rather than a flag passed to GenFeature.
     */
    @Name("fg::SequenceRawFeature")
    @NoOffset
    public static class SeqRawFeature extends Presets.IFeature {
        public SeqRawFeature(Pointer p) {
            super(p);
        }

        static {
            Loader.load();
        }

        public SeqRawFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        public SeqRawFeature(@StdString String jsonStr) {
            super((Pointer) null);
            this.allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * The whole vector yields a single std::string result, in the same way as the
         * single-string overloads further down.
         */
        @StdString
        public native BytePointer GenFeature(@ByRef Presets.StrVector inputs);

        @StdString
        public native BytePointer GenBucketizedFeature(@StdString BytePointer input);

        @StdString
        public native String GenBucketizedFeature(@StdString String input);

        /**
         * A const reference, so the caller's vector is read in place and the signature does not
         * allow it to be changed.
         */
        @StdString
        public native BytePointer GenBucketizedFeature(@Const @ByRef Presets.StrVector inputs);

        @StdString
        public native BytePointer GenFeature(@StdString BytePointer input);

        @StdString
        public native String GenFeature(@StdString String input);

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
        public native BytePointer sequence_delim();

        @Override
        @Cast("size_t")
        public native long value_dimension();

        @Override
        @StdString
        public native BytePointer default_str_value();

        /**
         * The default values come back through the std::vector adapter as a FloatPointer.
         */
        @StdVector
        public native FloatPointer default_value();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        public native int sequence_length();

        /**
         * Calls the C++ set_sequence_length on the wrapped object. The getter above reads the
         * value back through the matching C++ accessor.
         */
        public native void set_sequence_length(int sequenceLength);

        @Override
        @StdString
        public native BytePointer column_type();
    }
}
