/*
 * JavaCPP binding for the native fg::ComboFeature, which crosses several string inputs into one
 * feature. Each instance is built from a JSON config. GenFeatures works on a batch of rows held in
 * Presets vectors, and the single-feature methods take one row. The generator settings and native
 * library come from ComboFeatureConfig.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

public class ComboFeature extends ComboFeatureConfig {
  static {
    Loader.load();
  }

  @Name("fg::ComboFeature")
  @NoOffset
  public static class NativeComboFeature extends Presets.IFeature {
    static {
      Loader.load();
    }

    public NativeComboFeature(Pointer p) {
      super(p);
    }

    /**
     * Creates the native feature from its JSON config, using the same null-super-then-allocate
     * pattern as the other feature wrappers.
     */
    public NativeComboFeature(@StdString BytePointer jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString BytePointer jsonStr);

    public NativeComboFeature(@StdString String jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString String jsonStr);

    /**
     * Reads a vector of string vectors, one inner vector per row, and fills outputs. The bool
     * result comes back from C++ as a Java boolean.
     */
    public native @Cast("bool") boolean GenFeatures(
        @ByRef Presets.StrVecVector inputs, @ByRef Presets.StrVector outputs);

    /**
     * Unlike the next method, this one returns a Java String, as set by the javaText override in
     * ComboFeatureConfig.
     */
    public native @StdString String GenSingleFeature(@ByRef Presets.StrVector inputs);

    /**
     * The input vector is passed as a const reference, so this call cannot modify it.
     */
    public native @StdString BytePointer GenSingleBucketizedFeature(
        @Const @ByRef Presets.StrVector inputs);

    @Override
    @StdString
    public native BytePointer feature_type();

    @Override
    @StdString
    public native BytePointer value_type();

    @Override
    @StdString
    public native BytePointer column_type();

    @StdString
    public native BytePointer separator();

    @Override
    @StdString
    public native BytePointer default_str_value();

    public native int combo_cnt();

    public native @Cast("bool") boolean need_prefix();

    public native @Cast("size_t") long hash_bucket_size();

    public native @Cast("size_t") long vocab_list_size();

    @Override
    public native @Cast("bool") boolean is_sparse();

    @Override
    public native @Cast("size_t") long value_dimension();
  }
}
