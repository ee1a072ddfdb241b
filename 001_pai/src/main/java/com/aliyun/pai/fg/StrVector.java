/*
 * Binds Java to a native `std::vector<std::string>` through JavaCPP. Size, resize, element access
 * and iterators are native calls, with element access going through `at`, which checks bounds in
 * C++. The Java helpers (`empty`, `clear`, `front`, `back`, `push_back`, `pop_back`, the bulk
 * `put` methods and array conversion) are built only from `size`, `resize`, `get` and the indexed
 * `put`. The `Iterator` class exposes the native iterator for begin/end walks.
 */
package com.aliyun.pai.fg;

import com.aliyun.pai.fg.presets.FgApiPresets;

import java.util.Arrays;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Index;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.ValueSetter;

@Properties(inherit = FgApiPresets.class)
@Name("std::vector<std::string>") 
public class StrVector extends Pointer {
    static {
        // The native library must be loaded before `allocate` or any other native method here can
        // run.
        Loader.load(FgApi.class);
    }

    /** Pointer constructor */
    public StrVector(Pointer p) { super(p); }

    /** Create a vector with one single string */
    public StrVector(String value) { this(1); put(0, value); }

    /** Create a vector with initial string contents */
    public StrVector(String ... array) { this(array.length); put(array); }

    /** Create an empty vector */
    public StrVector() { allocate(); }

    /** Create a vector with n elements */
    public StrVector(long n) { allocate(n); }

    /**
     * The no-argument form makes an empty vector; the `n` form makes `n` empty strings.
     */
    private native void allocate();
    private native void allocate(@Cast("size_t") long n);

    /**
     * Copies every element of `x` into this vector, replacing its contents, and returns this
     * vector.
     */
    @Name("operator =")  
    public native @ByRef StrVector put(@ByRef StrVector x);

    /**
     * Both are derived from `size`/`resize`, so `clear` empties the vector by shrinking it to
     * zero.
     */
    public boolean    empty() { return size() == 0; }
    public void       clear() { resize(0); }

    public native void resize(@Cast("size_t") long n);
    public native long size();

    /**
     * Both read through `get`, so an empty vector depends on `at`'s native bounds check.
     */
    public String     front() { return get(0); }
    public String     back() { return get(size() - 1); }

    /**
     * Using `at` instead of `operator[]` means a bad index is checked in C++ instead of reading
     * past the end.
     */
    @Index(function="at")
    public native @StdString String get(@Cast("size_t") long i);
    /**
     * Assigns element `i` through `at` and returns this vector, so calls can be chained.
     */
    @ValueSetter @Index(function="at")
    public native StrVector put(@Cast("size_t") long i, @StdString String p);

    /**
     * `insert` puts a string before `i` and returns an iterator to it; `erase` returns the
     * iterator that follows the removed element.
     */
    public native @ByVal Iterator insert(@ByVal Iterator i, @StdString String p);
    public native @ByVal Iterator erase(@ByVal Iterator i);
    public native @ByVal Iterator begin();
    public native @ByVal Iterator end();

    /**
     * `NoOffset` stops JavaCPP from adding this `Pointer`'s position to the native iterator's
     * address.
     */
    @NoOffset @Name("iterator")
    public static class Iterator extends Pointer {
        public Iterator(Pointer p) { super(p); }
        public Iterator() { }

        public native @Name("operator ++") @ByRef Iterator increment();
        /**
         * A walk runs `it = begin()`, reading `get()` and calling `increment()` until
         * `it.equals(end())` is true.
         */
        public native @Name("operator ==") boolean equals(@ByRef Iterator it);
        public native @Name("operator *") @StdString String get();
    }

    public String[] get() {
        // Java arrays are `int`-indexed, so the length is capped at `Integer.MAX_VALUE`.
        String[] array = new String[size() < Integer.MAX_VALUE ? (int)size() : Integer.MAX_VALUE];
        for (int i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }

    @Override
    public String toString() {
        return Arrays.toString(get());
    }

    /**
     * Reads the last element before shrinking, because the resize removes it; for [a,b] it returns
     * b and leaves [a].
     */
    public String pop_back() {
        long pos = size();
        String value = get(pos - 1);
        resize(pos - 1);
        return value;
    }

    /**
     * Growing by one adds an empty string at index `pos`, which is then overwritten; for size 2 it
     * resizes to 3 and sets index 2.
     */
    public StrVector push_back(String value) {
        long pos = size();
        resize(pos + 1);
        return put(pos, value);
    }

    public StrVector put(String value) {
        // Any extra elements are dropped, so the vector ends with exactly one entry.
        if (size() != 1) {
            resize(1);
        }
        return put(0, value);
    }

    public StrVector put(String ... array) {
        // Resizing to the array length first makes the vector match the array exactly; a longer
        // vector is trimmed and a shorter one is grown before the overwrite loop.
        if (size() != array.length) {
            resize(array.length);
        }
        for (int i = 0; i < array.length; i++) {
            put(i, array[i]);
        }
        return this;
    }
}
