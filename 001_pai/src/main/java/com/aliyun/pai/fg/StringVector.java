/*
 * A small JavaCPP wrapper over a native std::vector<std::string> that supports appending, reading
 * the size, indexed access and clearing.
 */
package com.aliyun.pai.fg;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.StdString;

@Name("std::vector<std::string>")
public class StringVector extends Pointer {
    static {
        Loader.load();
    }

    /**
     * allocate constructs an empty C++ vector and stores its address in this wrapper.
     */
    public StringVector() {
        allocate();
    }

    public StringVector(Pointer p) {
        super(p);
    }

    private native void allocate();

    @Name("push_back")
    public native void pushBack(@StdString String value);

    @Name("size")
    @Cast("size_t")
    public native long size();

    /**
     * The index goes straight to operator[], which performs no bounds check, so it must be below
     * size().
     */
    @Name("operator[]")
    @StdString
    public native String get(@Cast("size_t") long index);

    @Name("clear")
    public native void clear();
}
