/*
 * Wraps a native C++ tokenization feature for use from Java through JavaCPP. Loading the class
 * loads the library set up by the inherited TokenizeConfig. NativeTokenizeFeature builds a native
 * object from a JSON config, or from a JSON config plus a tokenizer config file. It then turns
 * JSON records into feature strings through GenSingleFeature and reports metadata such as the
 * column type and the vocabulary size. Tokenizer is only an opaque handle for the native
 * tokenizers type.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Opaque;
import org.bytedeco.javacpp.annotation.StdString;

public class TokenizeFeature extends TokenizeConfig {
    static {
        Loader.load();
    }

    @Namespace("tokenizers")
    @Opaque
    public static class Tokenizer extends Pointer {
        /**
         * Empty constructor.  Calls {@code super((Pointer)null)}.
         */
        public Tokenizer() {
            super((Pointer) null);
        }

        /**
         * Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}.
         */
        public Tokenizer(Pointer p) {
            super(p);
        }
    }

    /**
     * Maps to fg::TokenizeFeature without computing member offsets. Each constructor first sets a
     * null address and then calls allocate to create the native object.
     */
    @NoOffset
    @Name("fg::TokenizeFeature")
    public static class NativeTokenizeFeature extends Presets.IFeature {
        static {
            Loader.load();
        }

        public NativeTokenizeFeature(Pointer p) {
            super(p);
        }

        //动态json配置
        public NativeTokenizeFeature(@StdString BytePointer jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        //动态json配置
        public NativeTokenizeFeature(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        //动态json配置
        public NativeTokenizeFeature(@StdString BytePointer jsonStr, @StdString BytePointer tokenConfigFile) {
            super((Pointer) null);
            allocate(jsonStr, tokenConfigFile);
        }

        private native void allocate(@StdString BytePointer jsonStr, @StdString BytePointer tokenConfigFile);

        //动态json配置
        public NativeTokenizeFeature(@StdString String jsonStr, @StdString String tokenConfigFile) {
            super((Pointer) null);
            allocate(jsonStr, tokenConfigFile);
        }

        private native void allocate(@StdString String jsonStr, @StdString String tokenConfigFile);

        /**
         * Tokenizes one JSON record and returns the native std::string result as a BytePointer.
         * The String overload converts the text both ways.
         */
        @StdString
        public native BytePointer GenSingleFeature(
                @StdString BytePointer json_data);

        @StdString
        public native String GenSingleFeature(
                @StdString String json_data);

        @Override
        @StdString
        public native BytePointer feature_type();

        @Override
        @StdString
        public native BytePointer value_type();

        @Override
        @StdString
        public native BytePointer default_str_value();

        @Override
        @Cast("bool")
        public native boolean is_sparse();

        /**
         * Besides the base metadata, this feature reports a column type and, below, its vocabulary
         * size. size_t is carried as a Java long.
         */
        @Override
        @StdString
        public native BytePointer column_type();

        /**
         * 词表大小
         */
        @Cast("size_t")
        public native long vocab_size();
    }
}
