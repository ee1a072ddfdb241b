/*
 * JavaCPP binding for the native fg::BM25Score feature, which is built from a JSON config string.
 * The bound methods score a query against a document, either as a float or as a bucket id. Native
 * loading and linking come from the @Properties on BM25FeatureConfig, which this class extends.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;

public class BM25Feature extends BM25FeatureConfig {
  static {
    // Loads the native library built for this class from the inherited @Properties before any
    // native method is called.
    Loader.load();
  }

  @Namespace("fg")
  @NoOffset
  public static class BM25Score extends Presets.IFeature {
    static {
      Loader.load();
    }

    public BM25Score(Pointer p) {
      super(p);
    }

    /**
     * The superclass is given a null pointer, then allocate constructs the native object from the
     * JSON config and binds it to this wrapper.
     */
    public BM25Score(@StdString BytePointer jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString BytePointer jsonStr);

    public BM25Score(@StdString String jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString String jsonStr);

    /**
     * Both overloads take the query and document as std::string, from a BytePointer or a Java
     * String, and return the raw float score.
     */
    public native float GenSingleFeature(@StdString BytePointer query, @StdString BytePointer doc);

    public native float GenSingleFeature(@StdString String query, @StdString String doc);

    /**
     * Returns the score mapped to a bucket id, passed back by value as a Java long.
     */
    @ByVal
    public native long GenSingleBucketizedFeature(@StdString BytePointer query,
                                                  @StdString BytePointer doc);

    @ByVal
    public native long GenSingleBucketizedFeature(@StdString String query, @StdString String doc);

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

    public native float default_value();

    @Override
    @Cast("bool")
    public native boolean is_sparse();

    /**
     * Returns the count of bucket boundaries, with size_t exposed as long.
     */
    @Cast("size_t")
    public native long boundary_size();

    @Override
    @StdString
    public native BytePointer column_type();

    @Override
    @Cast("size_t")
    public native long value_dimension();

  }
}
