/*
 * Wraps a native C++ text-normalization feature for use from Java through JavaCPP. Loading the
 * class loads the native library whose header and link settings come from the inherited
 * TextNormalizerConfig. NativeTextNormalizer builds one native object from a JSON config string,
 * then turns JSON records into feature strings through GenSingleFeature. Its metadata methods
 * override the shared Presets.IFeature base.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * 文本标准化特征
 *
 */
public class TextNormalizer extends TextNormalizerConfig {
    static {
        // Loads the native library before any native method can be called; the build settings it
        // uses are the @Properties on TextNormalizerConfig.
        Loader.load();
    }


    @NoOffset
    @Name("fg::TextNormalizer")
    public static class NativeTextNormalizer extends Presets.IFeature {
        static {
            Loader.load();
        }

        public NativeTextNormalizer(Pointer p) {
            super(p);
        }

        //动态json配置
        public NativeTextNormalizer(@StdString BytePointer jsonStr) {
            // The Java object starts with a null address. allocate then builds the native object
            // from the JSON config and stores its address, so skipping allocate leaves every
            // native call on a null pointer.
            super((Pointer) null);
            allocate(jsonStr);
        }

        private native void allocate(@StdString BytePointer jsonStr);

        //动态json配置

        public NativeTextNormalizer(@StdString String jsonStr) {
            super((Pointer) null);
            allocate(jsonStr);
        }

        private native void allocate(@StdString String jsonStr);

        /**
         * Turns one JSON record into its normalized feature value and returns the native
         * std::string as a BytePointer. The String overload below converts the text both ways.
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
    }

}
