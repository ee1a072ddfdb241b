/*
 * JavaCPP binding for the native fg::ExprFeature, which evaluates an expression over numeric
 * variables given in a JSON config. The Eval and Bucketize methods each accept the variable values
 * as a DoublePointer, a DoubleBuffer or a double[], and each form is passed as a
 * std::vector<double>. The generator settings and native library come from ExprFeatureConfig.
 */
package com.aliyun.pai.fg;

import java.nio.DoubleBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.StdVector;

public class ExprFeature extends ExprFeatureConfig {
  static {
    Loader.load();
  }

  @Name("fg::ExprFeature")
  @NoOffset
  public static class ExpressionFeature extends Presets.IFeature {
    static {
      Loader.load();
    }

    public ExpressionFeature(Pointer p) {
      super(p);
    }

    /**
     * Constructs the native expression feature from its JSON config and binds it to this wrapper.
     */
    public ExpressionFeature(@StdString BytePointer jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString BytePointer jsonStr);

    public ExpressionFeature(@StdString String jsonStr) {
      super((Pointer) null);
      allocate(jsonStr);
    }

    private native void allocate(@StdString String jsonStr);

    /**
     * Evaluates the expression on the given values and returns a double.
     */
    public native double Eval(@StdVector DoublePointer values);

    public native double Eval(@StdVector DoubleBuffer values);

    public native double Eval(@StdVector double[] values);

    /**
     * Returns the bucket id as a long passed by value, with the same three input forms as Eval.
     */
    public native @ByVal long Bucketize(@StdVector DoublePointer values);

    public native @ByVal long Bucketize(@StdVector DoubleBuffer values);

    public native @ByVal long Bucketize(@StdVector double[] values);

    /**
     * Returns the bucket value reported when no bucket can be computed, as a const value.
     */
    public native @Const @ByVal long default_bucketize_value();

    public native @Override
    @StdString BytePointer feature_type();

    public native @Override
    @StdString BytePointer value_type();

    public native @Override
    @StdString BytePointer default_str_value();

    public native float default_value();

    public native @StdString BytePointer expression();

    /**
     * variable_num and boundary_size return size_t values widened to Java long.
     */
    public native @Cast("size_t") long variable_num();

    public native @Cast("size_t") long boundary_size();

    @Override
    public native @Cast("bool") boolean is_sparse();

    @Override
    @StdString
    public native BytePointer column_type();

    @Override
    @Cast("size_t")
    public native long value_dimension();

    /**
     * Static native method, so it can be called without creating a feature instance.
     */
    public static native @Cast("size_t") long generateUniqueId();
  }
}
