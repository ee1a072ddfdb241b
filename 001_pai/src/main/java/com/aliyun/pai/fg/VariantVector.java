/*
 * Wraps a native fg::FlatVariantVector through JavaCPP so Java code can build, inspect and unpack
 * a batch of optional, list, map or matrix values. The values are stored as flat typed arrays plus
 * either a byte null-flag array (Optional types) or an int32 size array (all other types). The
 * from* factories flatten Java collections into primitive arrays and hand them to Builder. Builder
 * places them in direct buffers and passes everything to setAllData in a single native call. The
 * to* readers check the type code, then walk the flags or the size data while advancing cursors
 * over the typed arrays and the indexed strings, and isEmpty, size, totalElementCount and the
 * get*Size helpers read the same layout in place.
 */
package com.aliyun.pai.fg;

import com.aliyun.pai.fg.presets.FgApiPresets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Vector container storing multiple native fg::FlatVariant values.
 */
@Properties(inherit = FgApiPresets.class)
@Name("fg::FlatVariantVector")
public class VariantVector extends Pointer implements AutoCloseable{

    static {
        // Loads the native library through FgApi's JavaCPP configuration when this class is first
        // initialised, so the native methods below, including allocate in the no-argument
        // constructor, are bound before any of them runs.
        Loader.load(FgApi.class);
    }

    /**
     * Allocates a fresh native object owned by this wrapper; its memory lives outside the Java
     * heap, so callers should close it or use try-with-resources.
     */
    public VariantVector() {
        // The base Pointer starts with no address; allocate then stores the address of the native
        // object it constructs.
        super((Pointer) null);
        allocate();
    }

    /**
     * Wraps an existing native address without allocating anything; wrap adds a null check and a
     * position reset on top of this.
     */
    public VariantVector(Pointer p) {
        super(p);
    }

    /**
     * Native constructor bound by JavaCPP; it creates the C++ object and records its address in
     * this Pointer.
     */
    private native void allocate();

    /**
     * Only delegates to Pointer.close, which lets instances sit in try-with-resources; once
     * closed, the native accessors must not be called on this object again.
     */
    public void close() {
        super.close();
    }

    /**
     * Returns null instead of a wrapper when the pointer is missing or holds address zero, so
     * callers must null-check the result before calling any accessor.
     */
    public static VariantVector wrap(Pointer p) {
        if (p == null || p.isNull()) {
            return null;
        }
        VariantVector v = new VariantVector(p);
        // Resets the JavaCPP element position so the wrapper addresses the object at the given
        // address itself, not an offset into an array of such objects.
        v.position(0);
        return v;
    }

    // =====================================================================
    // 公共访问方法
    // =====================================================================

    @Name("setType")
    public native void setType(@Cast("uint8_t") byte type);

    /**
     * The type code decides which data arrays carry meaning and how the flags or size data are
     * laid out. It is one of the byte constants declared below, and every helper and every to*
     * reader dispatches on it.
     */
    @Name("getType")
    public native @Cast("uint8_t") byte getType();

    /**
     * 获取字符串表示（用于调试）
     */
    @StdString
    public native String debugString();

    /**
     * 深拷贝 VariantVector，返回新对象
     */
    @Name("deepCopy")
    public native VariantVector deepCopy();
    // =====================================================================
    // 7字段访问方法
    // =====================================================================

    /**
     * 设置所有数据字段
     */
    @Name("setAllData")
    public native void setAllData(
            @Cast("uint8_t") byte type,
            @Cast("const uint8_t*") BytePointer byteData,
            @Cast("size_t") long byteSize,
            @Cast("const int32_t*") IntPointer int32Data,
            @Cast("size_t") long int32Size,
            @Cast("const int64_t*") LongPointer int64Data,
            @Cast("size_t") long int64Size,
            @Cast("const float*") FloatPointer floatData,
            @Cast("size_t") long floatSize,
            @Cast("const double*") DoublePointer doubleData,
            @Cast("size_t") long doubleSize,
            @Cast("const char**") PointerPointer  stringData,
            @Cast("const size_t*") SizeTPointer  stringLengths,
            @Cast("size_t") long stringCount,
            @Cast("const int32_t*") IntPointer sizeData,
            @Cast("size_t") long sizeCount
    );

    /**
     * 获取字节数据指针
     */
    public native @Cast("uint8_t*") BytePointer getByteDataPtr();

    /**
     * 获取 Int32 数据指针
     */
    public native @Cast("int32_t*") IntPointer getInt32DataPtr();

    /**
     * 获取 Int64 数据指针
     */
    public native @Cast("int64_t*") LongPointer getInt64DataPtr();

    /**
     * 获取 Float 数据指针
     */
    public native FloatPointer getFloatDataPtr();

    /**
     * 获取 Double 数据指针
     */
    public native DoublePointer getDoubleDataPtr();

    /**
     * 获取尺寸数据指针
     */
    public native @Cast("int32_t*") IntPointer getSizeDataPtr();

    /**
     * 获取各数据数组的大小
     */
    public native @Cast("size_t") long getByteDataSize();
    /**
     * These counts pair with the pointer getters above. The readers use getSizeDataSize only as an
     * emptiness guard and getByteDataSize as the row count of Optional types; list, map and matrix
     * readers otherwise trust the counts stored inside the size data itself.
     */
    public native @Cast("size_t") long getInt32DataSize();
    public native @Cast("size_t") long getInt64DataSize();
    public native @Cast("size_t") long getFloatDataSize();
    public native @Cast("size_t") long getDoubleDataSize();
    public native @Cast("size_t") long getSizeDataSize();

    /**
     * 访问字符串数据
     */
    public native @StdString String getStringAt(int index);

    // =====================================================================
    // 便捷检查方法
    // =====================================================================

    /**
     * 检查是否为空集合
     */
    public boolean isEmpty() {
        // Emptiness is judged from the layout of the current type: the flag array for Optional
        // types and the leading count of the size data for list, map and matrix types. The element
        // arrays are never inspected, so a list batch holding one empty list, sizes {1,0}, is not
        // empty.
        byte type = getType();

        // Unlike the to* readers, this switch does not throw on an unexpected code; it ends in a
        // default branch.
        switch (type) {
            // 空判定依赖null flags数据（OptionalXXX）或尺寸为0（ListXXX/MapXXX/MatrixXXX）
            case OPTIONAL_STRING:
            case OPTIONAL_INT32:
            case OPTIONAL_INT64:
            case OPTIONAL_FLOAT:
            case OPTIONAL_DOUBLE: {
                // Optional类型：检查null flags是否为空
                BytePointer nullFlags = getByteDataPtr();
                // A flag array of length 0 gives true, while {1}, a single null row, gives false,
                // because a null row still counts as a row.
                return (nullFlags == null || nullFlags.isNull() || getByteDataSize() == 0);
            }
            case LIST_STRING:
            case LIST_INT32:
            case LIST_INT64:
            case LIST_FLOAT:
            case LIST_DOUBLE: {
                // List类型：检查尺寸数组是否为空
                IntPointer sizes = getSizeDataPtr();
                // The null and length checks run before sizes.get(0) so the read never goes
                // through a missing pointer; the list factories write the batch count at index 0.
                return (sizes == null || sizes.isNull() || getSizeDataSize() == 0 ||
                        sizes.get(0) == 0); // 第一个元素是数量
            }
            case MAP_STRING_STRING:
            case MAP_STRING_INT32:
            case MAP_STRING_INT64:
            case MAP_STRING_FLOAT:
            case MAP_STRING_DOUBLE:
            case MAP_INT32_STRING:
            case MAP_INT32_INT32:
            case MAP_INT32_INT64:
            case MAP_INT32_FLOAT:
            case MAP_INT32_DOUBLE:
            case MAP_INT64_STRING:
            case MAP_INT64_INT32:
            case MAP_INT64_INT64:
            case MAP_INT64_FLOAT:
            case MAP_INT64_DOUBLE: {
                // Map类型：检查尺寸数组是否为空
                IntPointer mapSizes = getSizeDataPtr();
                // For maps sizes[0] counts maps rather than pairs, so a batch of two empty maps,
                // sizes {2,0,0}, is reported as not empty.
                return (mapSizes == null || mapSizes.isNull() || getSizeDataSize() == 0 ||
                        mapSizes.get(0) == 0); // 第一个元素是批次数
            }
            case MATRIX_FLOAT:
            case MATRIX_INT64:
            case MATRIX_STRING: {
                // Matrix类型：检查尺寸数据是否为空
                IntPointer matrixSizes = getSizeDataPtr();
                // Only the matrix count is checked, so sizes {1,0,0}, written for a single null
                // matrix, counts as not empty.
                return (matrixSizes == null || matrixSizes.isNull() || getSizeDataSize() == 0 ||
                        matrixSizes.get(0) == 0);
            }
            default:
                // Any code outside the declared constants is treated as empty, so an unknown type
                // looks empty to callers instead of raising an error.
                return true;
        }
    }

    /**
     * 获取矢量大小（不考虑展平细节）
     */
    public int size() {
        // Returns the number of rows in the batch: the flag count for Optional types and the
        // leading count of the size data for every other code.
        byte type = getType();

        switch (type) {
            case OPTIONAL_STRING:
            case OPTIONAL_INT32:
            case OPTIONAL_INT64:
            case OPTIONAL_FLOAT:
            case OPTIONAL_DOUBLE: {
                // Optional类型：返回null flags的大小
                BytePointer nullFlags = getByteDataPtr();
                // Narrows the size_t flag count to int; there is one flag per row, null or not, so
                // an Optional built from [5, null, 7] reports 3.
                return (nullFlags != null && !nullFlags.isNull()) ? (int) getByteDataSize() : 0;
            }

            // Lists, maps, matrices and any unknown code share this branch; the list, map and
            // matrix factories all store the row count at sizes[0].
            default: {
                // 其他类型：返回尺寸数组的第一个元素（数量）
                long sizeDataSize = getSizeDataSize();
                // Checking the element count before the pointer keeps the read off a zero-length
                // size array and returns 0 for it.
                if (sizeDataSize > 0) {
                    IntPointer sizes = getSizeDataPtr();
                    if (sizes != null && !sizes.isNull()) {
                        return sizes.get(0);
                    }
                }
                return 0;
            }
        }
    }

    /**
     * 获取总元素数（用于List/Matrix等嵌套类型）
     */
    public int totalElementCount() {
        // For List and Map types this adds up sizes[1..sizes[0]], giving the element or pair
        // total. sizes {2,2,1} gives 3. For Matrix types it adds up rows * cols of each matrix, so
        // sizes {2,2,3,4,5} gives 26. For Optional types it equals size().
        byte type = getType();
        int elementCount = size(); // 使用size()方法获取基本大小

        switch (type) {
            case OPTIONAL_STRING:
            case OPTIONAL_INT32:
            case OPTIONAL_INT64:
            case OPTIONAL_FLOAT:
            case OPTIONAL_DOUBLE: {
                // Optional类型：元素数即为null flags的数量
                return elementCount;
            }

            default: {
                // 其他类型：累加尺寸数组中第一个元素之后各项的大小
                IntPointer listSizes = getSizeDataPtr();
                // Non-Optional types depend on the size data; when the pointer is missing the
                // total is 0 and no entries are read.
                if (listSizes != null && !listSizes.isNull()) {
                    int totalList = 0;
                    int listCount = listSizes.get(0);  // 第一个元素是 list 数量
                    // The loop reads sizes[0] entries after the count (two per matrix), so the
                    // size data must hold at least 1 + sizes[0] ints (1 + 2 * sizes[0] for a matrix).
                    for (int i = 1; i <= listCount; i++) {
                        // isMatrixType re-reads the type through native code on every pass; for a
                        // matrix the i-th rows/cols pair sits at indices 2i-1 and 2i, so i = 1
                        // reads sizes[1] * sizes[2].
                        int listSize = isMatrixType() ? listSizes.get(2 * i - 1) * listSizes.get(2 * i)
                                : listSizes.get(i);  // 每个 sublist 的长度
                        totalList += listSize;
                    }
                    return totalList;
                }
                return 0;
            }
        }
    }

    /**
     * 获取指定索引处的列表大小（适用于List类型）
     */
    public int getListSize(int index) {
        // Returns the element count of one list in a LIST_* batch. The type check comes first, so
        // map vectors, which share the same size layout, are rejected here and must use
        // getMapSize.
        if (!isListType()) {
            throw new IllegalStateException("Not a list type: " + getType());
        }

        IntPointer sizes = getSizeDataPtr();
        // A missing size array yields 0 before any bounds check, so every index is accepted in
        // that case.
        if (sizes == null || sizes.isNull()) {
            return 0;
        }

        int listCount = sizes.get(0);
        // The bound comes from sizes[0], not from getSizeDataSize, so the size data must really
        // hold sizes[0] + 1 entries for the read below to stay inside it.
        if (index < 0 || index >= listCount) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + listCount);
        }

        // Offset by one past the leading count: for sizes {3,2,0,5}, index 2 returns 5 and index 3
        // throws.
        return sizes.get(index + 1);
    }

    /**
     * 获取指定索引处的映射大小（适用于Map类型）
     */
    public int getMapSize(int index) {
        // Same lookup as getListSize but for MAP_* types. The value returned is the number of
        // key-value pairs in that map, which is also how many keys and values it owns in the flat
        // arrays.
        if (!isMapType()) {
            throw new IllegalStateException("Not a map type: " + getType());
        }

        IntPointer sizes = getSizeDataPtr();
        if (sizes == null || sizes.isNull()) {
            return 0;
        }

        int mapCount = sizes.get(0);
        if (index < 0 || index >= mapCount) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + mapCount);
        }

        // sizes {2,1,2} gives 1 for index 0 and 2 for index 1.
        return sizes.get(index + 1);
    }

    /**
     * 获取指定索引处的矩阵尺寸（适用于Matrix类型）
     */
    public int[] getMatrixDimensions(int index) {
        // Returns {rows, cols} for one matrix. Each matrix takes two ints after the leading count,
        // and a missing or too-short size array yields {0, 0} instead of an error.
        if (!isMatrixType()) {
            throw new IllegalStateException("Not a matrix type: " + getType());
        }

        IntPointer sizes = getSizeDataPtr();
        if (sizes == null || sizes.isNull()) {
            return new int[]{0, 0};
        }

        int matrixCount = sizes.get(0);
        if (index < 0 || index >= matrixCount) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + matrixCount);
        }

        // For index 1 the pair starts at 1 + 2 = 3, so sizes {2,2,3,4,5} returns {4, 5}.
        int idx = 1 + index * 2;
        // Both idx and idx + 1 must fall inside the size data; in the example above that needs at
        // least 5 ints, and a shorter array yields {0, 0}.
        if (idx + 1 >= getSizeDataSize()) {
            return new int[]{0, 0};
        }

        return new int[]{sizes.get(idx), sizes.get(idx + 1)};
    }

    /**
     * 检查是否为Optional类型
     */
    public boolean isOptionalType() {
        byte type = getType();
        // Each kind check is a range test over the constants, so the codes of one kind must stay
        // contiguous and in declared order; inserting a code inside a range changes which kind its
        // neighbours belong to.
        return type >= OPTIONAL_STRING && type <= OPTIONAL_DOUBLE;
    }

    /**
     * 检查是否为List类型
     */
    public boolean isListType() {
        byte type = getType();
        return type >= LIST_STRING && type <= LIST_DOUBLE;
    }

    /**
     * 检查是否为Map类型
     */
    public boolean isMapType() {
        byte type = getType();
        return type >= MAP_STRING_STRING && type <= MAP_INT64_DOUBLE;
    }

    /**
     * 检查是否为Matrix类型
     */
    public boolean isMatrixType() {
        byte type = getType();
        return type >= MATRIX_FLOAT && type <= MATRIX_STRING;
    }

    // =====================================================================
    // 类型常量
    // =====================================================================

    public static final byte OPTIONAL_STRING = 1;
    /**
     * Optional codes 1 to 5 keep one null flag per row in the byte data, 1 for null and 0 for
     * present. Only the present values are packed into the matching value array or into the
     * strings.
     */
    public static final byte OPTIONAL_INT32 = 2;
    public static final byte OPTIONAL_INT64 = 3;
    public static final byte OPTIONAL_FLOAT = 4;
    public static final byte OPTIONAL_DOUBLE = 5;

    /**
     * List codes 6 to 10: the size data holds the list count followed by each list's length, and
     * the elements of all lists sit back to back in one array.
     */
    public static final byte LIST_STRING = 6;
    public static final byte LIST_INT32 = 7;
    public static final byte LIST_INT64 = 8;
    public static final byte LIST_FLOAT = 9;
    public static final byte LIST_DOUBLE = 10;

    /**
     * Map codes 11 to 25, named key type then value type. The size data holds the map count
     * followed by each map's pair count. When key and value share a storage kind (string/string,
     * int32/int32, int64/int64), all keys come first and all values follow in that one array;
     * otherwise keys and values use two different arrays at matching indices.
     */
    public static final byte MAP_STRING_STRING = 11;
    public static final byte MAP_STRING_INT32 = 12;
    public static final byte MAP_STRING_INT64 = 13;
    public static final byte MAP_STRING_FLOAT = 14;
    public static final byte MAP_STRING_DOUBLE = 15;
    public static final byte MAP_INT32_STRING = 16;
    public static final byte MAP_INT32_INT32 = 17;
    public static final byte MAP_INT32_INT64 = 18;
    public static final byte MAP_INT32_FLOAT = 19;
    public static final byte MAP_INT32_DOUBLE = 20;
    public static final byte MAP_INT64_STRING = 21;
    public static final byte MAP_INT64_INT32 = 22;
    public static final byte MAP_INT64_INT64 = 23;
    public static final byte MAP_INT64_FLOAT = 24;
    public static final byte MAP_INT64_DOUBLE = 25;

    /**
     * Matrix codes 26 to 28: the size data holds the matrix count followed by a rows/cols pair per
     * matrix, and the cells are stored row by row, one matrix after another.
     */
    public static final byte MATRIX_FLOAT = 26;
    public static final byte MATRIX_INT64 = 27;
    public static final byte MATRIX_STRING = 28;



    // =====================================================================
    // Builder类（用于方便构建）
    // =====================================================================

    public static class Builder {
        /**
         * Collects the arrays for one vector ahead of a single setAllData call. Every field is
         * optional: a field left null reaches native code as a null pointer with size 0, and
         * calling the same with* method again replaces the earlier buffer.
         */
        private final byte type;
        private ByteBuffer byteBuffer;
        private IntBuffer int32Buffer;
        private LongBuffer int64Buffer;
        private FloatBuffer floatBuffer;
        private DoubleBuffer doubleBuffer;
        private List<String> strings;
        private IntBuffer sizeBuffer;

        /**
         * The type given here is used twice in build, once for setType and again as the first
         * argument of setAllData.
         */
        public Builder(byte type) {
            this.type = type;
        }

        public Builder withByteData(byte[] data) {
            // Direct allocation gives the buffer memory that a BytePointer can wrap; byte order
            // does not matter for single bytes, so none is set.
            byteBuffer = ByteBuffer.allocateDirect(data.length);
            byteBuffer.put(data);
            byteBuffer.flip();
            return this;
        }

        public Builder withInt32Data(int[] data) {
            // Native byte order is needed because native code reads these ints through the wrapped
            // address; a big-endian buffer would scramble the values on a little-endian machine.
            // The byte count is computed in int arithmetic, so an array longer than about 536
            // million ints overflows it and allocateDirect rejects the negative size.
            ByteBuffer bb = ByteBuffer.allocateDirect(data.length * Integer.BYTES).order(ByteOrder.nativeOrder());
            int32Buffer = bb.asIntBuffer();
            int32Buffer.put(data);
            // flip sets the limit to the number of values written and the position to 0, so
            // remaining() in build reports the element count.
            int32Buffer.flip();
            return this;
        }

        public Builder withInt64Data(long[] data) {
            ByteBuffer bb = ByteBuffer.allocateDirect(data.length * Long.BYTES).order(ByteOrder.nativeOrder());
            int64Buffer = bb.asLongBuffer();
            int64Buffer.put(data);
            int64Buffer.flip();
            return this;
        }

        public Builder withFloatData(float[] data) {
            ByteBuffer bb = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder());
            floatBuffer = bb.asFloatBuffer();
            floatBuffer.put(data);
            floatBuffer.flip();
            return this;
        }

        public Builder withDoubleData(double[] data) {
            ByteBuffer bb = ByteBuffer.allocateDirect(data.length * Double.BYTES).order(ByteOrder.nativeOrder());
            doubleBuffer = bb.asDoubleBuffer();
            doubleBuffer.put(data);
            doubleBuffer.flip();
            return this;
        }

        public Builder withStrings(List<String> strings) {
            // Keeps the caller's list reference, not a copy; it is read only when build runs, so
            // changes made to the list before then are picked up.
            this.strings = strings;
            return this;
        }

        public Builder withSizes(int[] sizes) {
            // Uses the same native-order int layout as the int32 data, since the size data reaches
            // native code as int32_t.
            ByteBuffer bb = ByteBuffer.allocateDirect(sizes.length * Integer.BYTES).order(ByteOrder.nativeOrder());
            sizeBuffer = bb.asIntBuffer();
            sizeBuffer.put(sizes);
            sizeBuffer.flip();
            return this;
        }

        public VariantVector build() {
            // Allocates the native vector first, then wraps each buffer in a JavaCPP pointer of
            // the matching element type and passes them all to setAllData. The sizes passed are
            // element counts from remaining(), not byte counts.
            VariantVector vector = new VariantVector();
            vector.setType(type);

            // 准备各个数据数组
            BytePointer bytePtr = null;
            long byteSize = 0;
            // Unset arrays keep a null pointer and size 0; a LIST_STRING vector, for example,
            // supplies only strings and sizes and leaves the numeric arrays at zero length.
            if (byteBuffer != null) {
                bytePtr = new BytePointer(byteBuffer);
                byteSize = byteBuffer.remaining();
            }

            IntPointer int32Ptr = null;
            long int32Size = 0;
            if (int32Buffer != null) {
                int32Ptr = new IntPointer(int32Buffer);
                int32Size = int32Buffer.remaining();
            }

            LongPointer int64Ptr = null;
            long int64Size = 0;
            if (int64Buffer != null) {
                int64Ptr = new LongPointer(int64Buffer);
                int64Size = int64Buffer.remaining();
            }

            FloatPointer floatPtr = null;
            long floatSize = 0;
            if (floatBuffer != null) {
                floatPtr = new FloatPointer(floatBuffer);
                floatSize = floatBuffer.remaining();
            }

            DoublePointer doublePtr = null;
            long doubleSize = 0;
            if (doubleBuffer != null) {
                doublePtr = new DoublePointer(doubleBuffer);
                doubleSize = doubleBuffer.remaining();
            }

            IntPointer sizePtr = null;
            long sizeSize = 0;
            if (sizeBuffer != null) {
                sizePtr = new IntPointer(sizeBuffer);
                sizeSize = sizeBuffer.remaining();
            }

            // 处理字符串
            PointerPointer stringArray = null;
            SizeTPointer stringLengths = null;
            long stringCount = 0;
            BytePointer[] cstr = null;
            try {
                // A null or empty string list skips string setup and passes a null array with
                // count 0. Otherwise each string becomes its own null-terminated native byte
                // string, and its address is stored in a PointerPointer of the same length; the
                // lengths argument is passed as null.
                if (strings != null && !strings.isEmpty()) {
                    stringCount = strings.size();
                    cstr = new BytePointer[strings.size()];
                    stringArray = new PointerPointer<>(stringCount);

                    for (int i = 0; i < strings.size(); i++) {
                        cstr[i] = new BytePointer(strings.get(i));
                        // cstr keeps each BytePointer reachable until the finally block frees it,
                        // while the PointerPointer holds only their raw addresses.
                        stringArray.put(i, cstr[i]);
                    }
                }

                // 调用native方法
                vector.setAllData(
                        type,
                        bytePtr, byteSize,
                        int32Ptr, int32Size,
                        int64Ptr, int64Size,
                        floatPtr, floatSize,
                        doublePtr, doubleSize,
                        stringArray, null, stringCount,
                        sizePtr, sizeSize
                );
            } finally {
                // Runs whether setAllData returns or throws. Only the per-string buffers and the
                // pointer array are freed explicitly; the buffer-backed pointers for the numeric
                // data are left to garbage collection.
                if (cstr != null) {
                    for (BytePointer p : cstr) {
                        if (p != null) {
                            p.deallocate();
                        }
                    }
                }
                if (stringArray != null) {
                    stringArray.deallocate();
                }
            }


            // The caller owns the returned vector and is responsible for closing it.
            return vector;
        }
    }

    // =====================================================================
    // 静态工厂方法
    // =====================================================================

    public static VariantVector fromOptionalString(List<String> values) {
        // Encodes a list that may hold nulls as OPTIONAL_STRING: one flag per element and only the
        // present strings, in order. ["a", null, "b"] gives flags {0,1,0} and strings a, b. A null
        // list argument throws NullPointerException in the first loop.
        int nonNullCount = 0;
        for (String s : values) {
            if (s != null) nonNullCount++;
        }

        // One flag per input element is required, because readers take the row count from the flag
        // array length.
        byte[] nullFlags = new byte[values.size()];
        List<String> strings = new ArrayList<>(nonNullCount);

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (value == null) {
                nullFlags[i] = 1;
            } else {
                nullFlags[i] = 0;
                strings.add(value);
            }
        }

        // Strings are stored with no gaps for nulls. toOptionalStringList takes the next string
        // only at a 0 flag, so flag order and string order must line up.
        return new Builder(OPTIONAL_STRING)
                .withByteData(nullFlags)
                .withStrings(strings)
                .build();
    }

    /**
     * Same encoding as fromOptionalString, with present values packed into int32 data. [5, null,
     * 7] becomes flags {0,1,0} and data {5,7}; the first pass counts non-nulls so the data array
     * is sized exactly.
     */
    public static VariantVector fromOptionalInt32(List<Integer> values) {
        int nonNullCount = 0;
        for (Integer v : values) {
            if (v != null) nonNullCount++;
        }

        byte[] nullFlags = new byte[values.size()];
        int[] data = new int[nonNullCount];

        int dataIdx = 0;
        for (int i = 0; i < values.size(); i++) {
            Integer value = values.get(i);
            if (value == null) {
                nullFlags[i] = 1;
            } else {
                nullFlags[i] = 0;
                // dataIdx advances only on present values, so after the loop it equals
                // nonNullCount and the array holds no padding.
                data[dataIdx++] = value;
            }
        }

        return new Builder(OPTIONAL_INT32)
                .withByteData(nullFlags)
                .withInt32Data(data)
                .build();
    }

    /**
     * Int64 version of the Optional encoding: flags in the byte data, present values packed into
     * int64 data in input order.
     */
    public static VariantVector fromOptionalInt64(List<Long> values) {
        int nonNullCount = 0;
        for (Long v : values) {
            if (v != null) nonNullCount++;
        }

        byte[] nullFlags = new byte[values.size()];
        long[] data = new long[nonNullCount];

        int dataIdx = 0;
        for (int i = 0; i < values.size(); i++) {
            Long value = values.get(i);
            if (value == null) {
                nullFlags[i] = 1;
            } else {
                nullFlags[i] = 0;
                data[dataIdx++] = value;
            }
        }

        return new Builder(OPTIONAL_INT64)
                .withByteData(nullFlags)
                .withInt64Data(data)
                .build();
    }

    /**
     * Float version of the Optional encoding: flags in the byte data, present values packed into
     * float data.
     */
    public static VariantVector fromOptionalFloat(List<Float> values) {
        int nonNullCount = 0;
        for (Float v : values) {
            if (v != null) nonNullCount++;
        }

        byte[] nullFlags = new byte[values.size()];
        float[] data = new float[nonNullCount];

        int dataIdx = 0;
        for (int i = 0; i < values.size(); i++) {
            Float value = values.get(i);
            if (value == null) {
                nullFlags[i] = 1;
            } else {
                nullFlags[i] = 0;
                data[dataIdx++] = value;
            }
        }

        return new Builder(OPTIONAL_FLOAT)
                .withByteData(nullFlags)
                .withFloatData(data)
                .build();
    }

    /**
     * Double version of the Optional encoding: flags in the byte data, present values packed into
     * double data.
     */
    public static VariantVector fromOptionalDouble(List<Double> values) {
        int nonNullCount = 0;
        for (Double v : values) {
            if (v != null) nonNullCount++;
        }

        byte[] nullFlags = new byte[values.size()];
        double[] data = new double[nonNullCount];

        int dataIdx = 0;
        for (int i = 0; i < values.size(); i++) {
            Double value = values.get(i);
            if (value == null) {
                nullFlags[i] = 1;
            } else {
                nullFlags[i] = 0;
                data[dataIdx++] = value;
            }
        }

        return new Builder(OPTIONAL_DOUBLE)
                .withByteData(nullFlags)
                .withDoubleData(data)
                .build();
    }


    /**
     * Builds a LIST_STRING batch: the strings of all rows go into one list in row order, and the
     * size data tells the reader where each row ends. A null outer list gives sizes {0}, and a
     * null row records length 0. [["a","b"],null,["c"]] gives sizes {3,2,0,1} and strings a, b, c.
     */
    public static VariantVector fromListString(List<List<String>> values){
        int batch = values == null ? 0 : values.size();

        // 1) 预拼接 strings，并构造 sizes：
        //    sizes[0] = batch；sizes[1 + i] = 第 i 个子列表的长度
        List<String> flat = new ArrayList<>();
        // One slot for the count plus one length per row; Java zero-fills, so rows are only ever
        // written once below.
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;

        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<String> row = values.get(i);
                int len = (row == null) ? 0 : row.size();
                sizes[1 + i] = len;
                if (row != null) {
                    for (String s : row) {
                        // A null element becomes an empty string, so after a round trip it cannot
                        // be told apart from a real empty string.
                        flat.add(s != null ? s : ""); // null 转成空串
                    }
                }
            }
        }
        return new Builder(LIST_STRING)
                    .withStrings(flat)
                    .withSizes(sizes)
                    .build();
    }


    /**
     * Int32 list batch in two passes: the first sums row lengths to size the data array, the
     * second records each length and copies the values with null elements mapped to 0.
     * [[1,null],[],[4]] gives sizes {3,2,0,1} and data {1,0,4}.
     */
    public static VariantVector fromListInt32(List<List<Integer>> values) {
        int batch = (values == null) ? 0 : values.size();
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;
        // 统计总元素数
        int total = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Integer> row = values.get(i);
                if (row != null) total += row.size();
            }
        }
        int[] data = new int[total];
        int idx = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Integer> row = values.get(i);
                // A null row is recorded as length 0 and adds nothing to the data, so reading back
                // yields an empty list in its place.
                if (row == null) { sizes[i + 1] = 0; continue; }
                sizes[1 + i] = row.size();
                for (Integer x : row) {
                    data[idx++] = (x != null) ? x : 0;
                }
            }
        }
        return new Builder(LIST_INT32)
                .withInt32Data(data)
                .withSizes(sizes)
                .build();
    }

    /**
     * Same two-pass layout as fromListInt32 for int64 rows, with null elements becoming 0L and
     * null rows length 0. The order of withSizes and withInt64Data does not matter, because build
     * reads the fields only at the end.
     */
    public static VariantVector fromListInt64(List<List<Long>> values){
        int batch = values == null ? 0 : values.size();

        int totalLongs = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Long> list = values.get(i);
                if (list != null) totalLongs += list.size();
            }
        }
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是 list 的数量
        long[] allData = new long[totalLongs];
        int dataIdx = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Long> list = values.get(i);
                if (list == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = list.size();
                for (Long v : list) {
                    allData[dataIdx++] = v != null ? v : 0L;
                }
            }
        }
        return new Builder(LIST_INT64)
                    .withSizes(sizes)
                    .withInt64Data(allData)
                    .build();

    }

    /**
     * Float version of the list layout: row lengths in the size data and all elements back to
     * back, with null elements stored as 0.0f.
     */
    public static VariantVector fromListFloat(List<List<Float>> values) {
        int batch = values == null ? 0 : values.size();

        int totalFloats = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Float> list = values.get(i);
                if (list != null) totalFloats += list.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是 list 的数量
        float[] allData = new float[totalFloats];
        int dataIdx = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Float> list = values.get(i);
                if (list == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = list.size();  // 存入每个 list 的长度
                for (Float v : list) {
                    allData[dataIdx++] = v != null ? v : 0.0f;
                }
            }
        }
        return new Builder(LIST_FLOAT)
                    .withSizes(sizes)
                    .withFloatData(allData)
                    .build();
    }

    /**
     * Double version of the list layout: row lengths in the size data and all elements back to
     * back, with null elements stored as 0.0.
     */
    public static VariantVector fromListDouble(List<List<Double>> values) {
        int batch = values == null ? 0 : values.size();

        int totalDoubles = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Double> list = values.get(i);
                if (list != null) totalDoubles += list.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是 list 的数量
        double[] allData = new double[totalDoubles];
        int dataIdx = 0;
        if (values != null) {
            for (int i = 0; i < batch; i++) {
                List<Double> list = values.get(i);
                if (list == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = list.size();  // 存入每个 list 的长度
                for (Double v : list) {
                    allData[dataIdx++] = v != null ? v : 0.0;
                }
            }
        }
        return new Builder(LIST_DOUBLE)
                    .withSizes(sizes)
                    .withDoubleData(allData)
                    .build();
    }

    /**
     * Builds MAP_STRING_STRING: every key of every map first, then every value, in one string
     * list. Null keys and values become empty strings, and a null map records 0 pairs.
     */
    public static VariantVector fromMapStringString(List<Map<String,String>> maps){
        int batch = maps == null ? 0 : maps.size();

        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, String> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;

        // Keys and values are gathered apart and joined at the end, so that values start at offset
        // totalPairs, where toMapStringStringList looks for them.
        List<String> keys = new ArrayList<>(totalPairs);
        List<String> values = new ArrayList<>(totalPairs);

        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, String> map = maps.get(i);
                if (map == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = map.size();
                // Each key and its value are appended in the same step, so the k-th key and the
                // k-th value belong to the same pair whatever order the map iterates in.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    keys.add(entry.getKey() != null ? entry.getKey() : "");
                    values.add(entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }
        // For [{a=x},{b=y,c=z}] the sizes are {2,1,2}, and the strings are a,b,c,x,y,z when the
        // second map iterates b before c.
        List<String> allStrings = new ArrayList<>(totalPairs * 2);
        allStrings.addAll(keys);
        allStrings.addAll(values);
        return new Builder(MAP_STRING_STRING)
                    .withSizes(sizes)
                    .withStrings(allStrings)
                    .build();
    }

    /**
     * MAP_STRING_INT32 keeps keys in the strings and values in int32 data at the same pair index.
     * A null value becomes 0, so a stored 0 cannot be told from a missing value when read back.
     */
    public static VariantVector fromMapStringInt32(List<Map<String,Integer>>maps){
        int batch = maps == null ? 0 : maps.size();

        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Integer> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;

        List<String> keys = new ArrayList<>(totalPairs);
        int[] values = new int[totalPairs];

        int valueIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Integer> map = maps.get(i);
                if (map == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = map.size();
                for (Map.Entry<String, Integer> entry : map.entrySet()) {
                    keys.add(entry.getKey() != null ? entry.getKey() : "");
                    values[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0;
                }
            }
        }
        return new Builder(MAP_STRING_INT32)
                   .withSizes(sizes)
                   .withStrings(keys)
                   .withInt32Data(values)
                   .build();
    }

    /**
     * String-to-int64 version of the split layout: keys as strings, values as int64 data at
     * matching indices, with null keys stored as empty strings and null values as 0L.
     */
    public static VariantVector fromMapStringInt64(List<Map<String,Long>>maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Long> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建 strings（所有键）和 int64_data（所有值）
        List<String> keys = new ArrayList<>(totalPairs);
        long[] values = new long[totalPairs];

        int valueIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Long> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    keys.add(entry.getKey() != null ? entry.getKey() : "");
                    values[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0L;
                }
            }
        }
        return new Builder(MAP_STRING_INT64)
                    .withSizes(sizes)
                    .withStrings(keys)
                    .withInt64Data(values)
                    .build();

    }


    /**
     * String-to-float version of the split layout: keys as strings, values as float data at
     * matching indices, with null values stored as 0.0f.
     */
    public static VariantVector fromMapStringFloat(List<Map<String, Float>> maps){
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Float> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }
        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;
        // 构建 strings（所有键）和 float_data（所有值）
        List<String> keys = new ArrayList<>(totalPairs);
        float[] values = new float[totalPairs];

        int valueIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Float> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }
                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<String, Float> entry : map.entrySet()) {
                    keys.add(entry.getKey() != null ? entry.getKey() : "");
                    values[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0.0f;
                }
            }
        }
        return new Builder(MAP_STRING_FLOAT)
                    .withSizes(sizes)
                    .withStrings(keys)
                    .withFloatData(values)
                    .build();

    }

    /**
     * String-to-double version of the split layout: keys as strings, values as double data at
     * matching indices, with null values stored as 0.0.
     */
    public static VariantVector fromMapStringDouble(List<Map<String, Double>> maps){
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Double> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;

        List<String> keys = new ArrayList<>(totalPairs);
        double[] values = new double[totalPairs];

        int valueIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<String, Double> map = maps.get(i);
                if (map == null) {
                    sizes[i + 1] = 0;
                    continue;
                }
                sizes[i + 1] = map.size();
                for (Map.Entry<String, Double> entry : map.entrySet()) {
                    keys.add(entry.getKey() != null ? entry.getKey() : "");
                    values[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0.0;
                }
            }
        }
        return new Builder(MAP_STRING_DOUBLE)
                    .withSizes(sizes)
                    .withStrings(keys)
                    .withDoubleData(values)
                    .build();
    }

    /**
     * MAP_INT32_STRING mirrors the string-key maps: keys go to int32 data and values to the
     * strings at the same pair index. Null keys become 0; if one map held both a null key and a 0
     * key, both come back as key 0 and the reader keeps the value it puts last.
     */
    public static VariantVector fromMapInt32String(List<Map<Integer, String>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, String> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建 int32_data（所有键）和 strings（所有值）
        int[] keys = new int[totalPairs];
        List<String> values = new ArrayList<>(totalPairs);

        int keyIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, String> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Integer, String> entry : map.entrySet()) {
                    keys[keyIdx++] = entry.getKey() != null ? entry.getKey() : 0;
                    values.add(entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }

        return new Builder(MAP_INT32_STRING)
                .withSizes(sizes)
                .withInt32Data(keys)
                .withStrings(values)
                .build();
    }


    /**
     * Both keys and values are int32, so they share the one int32 array: the first totalPairs
     * slots hold keys and the rest hold values. [{1=10},{2=20,3=30}] gives sizes {2,1,2} and, if
     * the second map iterates 2 first, data {1,2,3,10,20,30}.
     */
    public static VariantVector fromMapInt32Int32(List<Map<Integer, Integer>> maps){
        int batch = maps == null ? 0 : maps.size();

        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Integer> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建合并数据（所有键+值）
        int[] allData = new int[totalPairs * 2];  // 键和值合并
        int keyIdx = 0;
        // Values start right after the last key; both cursors advance once per pair, so keyIdx
        // ends at totalPairs and valueIdx at 2 * totalPairs.
        int valueIdx = totalPairs;  // 值在键之后

        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Integer> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                    allData[keyIdx++] = entry.getKey() != null ? entry.getKey() : 0;
                    allData[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0;
                }
            }
        }
        return new Builder(MAP_INT32_INT32)
                    .withSizes(sizes)
                    .withInt32Data(allData)
                    .build();

    }

    /**
     * Int32 keys go to the int32 array and int64 values to the int64 array, with null keys stored
     * as 0 and null values as 0L.
     */
    public static VariantVector fromMapInt32Int64(List<Map<Integer, Long>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Long> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        int[] keys = new int[totalPairs];
        long[] values = new long[totalPairs];

        // One index serves both arrays, which keeps each key at the same position as its value.
        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Long> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Integer, Long> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0L;
                    idx++;
                }
            }
        }
        return new Builder(MAP_INT32_INT64)
                    .withSizes(sizes)
                    .withInt32Data(keys)
                    .withInt64Data(values)
                    .build();

    }

    /**
     * Int32-to-float version of the split layout: keys in int32 data, values in float data, one
     * shared index for both.
     */
    public static VariantVector fromMapInt32Float(List<Map<Integer, Float>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Float> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        int[] keys = new int[totalPairs];
        float[] values = new float[totalPairs];

        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Float> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Integer, Float> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0.0f;
                    idx++;
                }
            }
        }

        return new Builder(MAP_INT32_FLOAT)
                   .withSizes(sizes)
                   .withInt32Data(keys)
                   .withFloatData(values)
                   .build();
    }

    /**
     * Int32-to-double version of the split layout: keys in int32 data, values in double data, one
     * shared index for both.
     */
    public static VariantVector fromMapInt32Double(List<Map<Integer, Double>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Double> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        int[] keys = new int[totalPairs];
        double[] values = new double[totalPairs];

        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Integer, Double> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Integer, Double> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0.0;
                    idx++;
                }
            }
        }
        // 构建VariantVector
        return new Builder(MAP_INT32_DOUBLE)
                .withSizes(sizes)
                .withInt32Data(keys)
                .withDoubleData(values)
                .build();
    }

    /**
     * Int64 keys go to int64 data and values to the strings at the same pair index; null keys
     * become 0L and null values empty strings.
     */
    public static VariantVector fromMapInt64String(List<Map<Long, String>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, String> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建 int64_data（所有键）和 strings（所有值）
        long[] keys = new long[totalPairs];
        List<String> values = new ArrayList<>(totalPairs);

        int keyIdx = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, String> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Long, String> entry : map.entrySet()) {
                    keys[keyIdx++] = entry.getKey() != null ? entry.getKey() : 0L;
                    values.add(entry.getValue() != null ? entry.getValue() : "");
                }
            }
        }
        return new Builder(MAP_INT64_STRING)
                .withSizes(sizes)
                .withInt64Data(keys)
                .withStrings(values)
                .build();
    }


    /**
     * Int64 keys go to int64 data and int32 values to int32 data; this is the mirror of
     * MAP_INT32_INT64 with the two arrays swapped.
     */
    public static VariantVector fromMapInt64Int32(List<Map<Long, Integer>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Integer> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        long[] keys = new long[totalPairs];
        int[] values = new int[totalPairs];

        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Integer> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Long, Integer> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0L;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0;
                    idx++;
                }
            }
        }
        return new Builder(MAP_INT64_INT32)
                .withSizes(sizes)
                .withInt64Data(keys)
                .withInt32Data(values)
                .build();
    }


    /**
     * Both sides are int64, so keys fill the first half of the int64 array and values the second
     * half, exactly as fromMapInt32Int32 does with int32 data.
     */
    public static VariantVector fromMapInt64Int64(List<Map<Long, Long>> maps){
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Long> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 将所有键值对放入同一连续数组
        long[] allData = new long[totalPairs * 2];
        int keyIdx = 0;
        // With three pairs in total the keys occupy indices 0 to 2 and the values indices 3 to 5.
        int valueIdx = totalPairs;  // 值在键之后（前半部分是所有键，后半部分是所有值）

        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Long> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对到数据数组
                for (Map.Entry<Long, Long> entry : map.entrySet()) {
                    allData[keyIdx++] = entry.getKey() != null ? entry.getKey() : 0L;
                    allData[valueIdx++] = entry.getValue() != null ? entry.getValue() : 0L;
                }
            }
        }

        // 构建VariantVector
        return new Builder(MAP_INT64_INT64)
                .withSizes(sizes)
                .withInt64Data(allData)
                .build();
    }

    /**
     * Int64-to-float version of the split layout: keys in int64 data, values in float data, one
     * shared index for both.
     */
    public static VariantVector fromMapInt64Float(List<Map<Long, Float>> maps) {
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Float> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        long[] keys = new long[totalPairs];
        float[] values = new float[totalPairs];

        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Float> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Long, Float> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0L;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0.0f;
                    idx++;
                }
            }
        }
        // 构建VariantVector
        return new Builder(MAP_INT64_FLOAT)
                .withSizes(sizes)
                .withInt64Data(keys)
                .withFloatData(values)
                .build();
    }

    /**
     * Int64-to-double version of the split layout: keys in int64 data, values in double data, one
     * shared index for both.
     */
    public static VariantVector fromMapInt64Double(List<Map<Long, Double>> maps){
        int batch = maps == null ? 0 : maps.size();

        // 计算总键值对数量
        int totalPairs = 0;
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Double> map = maps.get(i);
                if (map != null) totalPairs += map.size();
            }
        }

        // 构建 data_sizes（包含批次数 + 每个样本的键值对数量）
        int[] sizes = new int[1 + batch];
        sizes[0] = batch;  // 第一个元素是批次数

        // 构建键和值的独立数组
        long[] keys = new long[totalPairs];
        double[] values = new double[totalPairs];

        int idx = 0;  // 统一索引（对应样本的连续键值对）
        if (maps != null) {
            for (int i = 0; i < batch; i++) {
                Map<Long, Double> map = maps.get(i);
                if (map == null) {
                    // 空Map：size=0，不添加键值对
                    sizes[i + 1] = 0;
                    continue;
                }

                // 记录当前map的键值对数量
                sizes[i + 1] = map.size();

                // 添加键值对
                for (Map.Entry<Long, Double> entry : map.entrySet()) {
                    keys[idx] = entry.getKey() != null ? entry.getKey() : 0L;
                    values[idx] = entry.getValue() != null ? entry.getValue() : 0.0;
                    idx++;
                }
            }
        }
        // 构建VariantVector
        return new Builder(MAP_INT64_DOUBLE)
                .withSizes(sizes)
                .withInt64Data(keys)
                .withDoubleData(values)
                .build();
    }



    /**
     * Builds a MATRIX_FLOAT batch. For each matrix the size data receives its row count and the
     * length of its first row as the column count, and the cells are appended row by row. A single
     * matrix [[1,2],[3,4],[5,6]] gives sizes {1,3,2} and data {1,2,3,4,5,6}.
     */
    public static VariantVector fromMatrixFloat(List<List<List<Float>>> matrices) {
        int batch = matrices == null ? 0 : matrices.size();

        // 构建 data_sizes（包含批次数 + 每个 matrix 的 row/col）
        List<Integer> sizes = new ArrayList<>();
        sizes.add(batch);  // 第一个元素是批次数

        // 构建所有元素的扁平数组（按矩阵顺序展开）
        List<Float> allData = new ArrayList<>();

        if (matrices != null) {
            for (int i = 0; i < batch; i++) {
                List<List<Float>> matrix = matrices.get(i);

                // A null matrix records rows 0 and cols 0 and adds no cells, which reads back as
                // an empty matrix.
                if (matrix == null) {
                    // 空矩阵：row=0, col=0，不添加元素
                    sizes.add(0);
                    sizes.add(0);
                    continue;
                }

                // 计算当前 matrix 的维度
                int rows = matrix.size();
                sizes.add(rows);  // row
                int cols = 0;
                // The column count comes from the first row only, and a null first row or an empty
                // matrix gives 0. The reader pulls rows * cols values per matrix, so each non-null
                // row must hold exactly cols cells for later matrices to stay aligned.
                if (rows > 0 && matrix.get(0) != null) {
                    cols = matrix.get(0).size();
                }
                sizes.add(cols);  // col

                // 添加元素到扁平数组（按行主序）
                for (List<Float> row : matrix) {
                    // A null row is padded with cols zeros so that its slots still exist in the
                    // flat data.
                    if (row == null) {
                        // 空行：填充全0
                        for (int c = 0; c < cols; c++) {
                            allData.add(0.0f);
                        }
                        continue;
                    }

                    // 填充行元素（假设列数一致）
                    for (Float value : row) {
                        // Null cells become 0.0f; the row is copied as it stands, with no check of
                        // its width.
                        allData.add(value != null ? value : 0.0f);
                    }
                }
            }
        }

        // 转换为数组
        float[] floatData = new float[allData.size()];
        // Unboxes the collected cells into the primitive array that withFloatData takes.
        for (int i = 0; i < allData.size(); i++) {
            floatData[i] = allData.get(i);
        }

        // 转换 sizes 为 int[]
        int[] sizeArray = sizes.stream().mapToInt(Integer::intValue).toArray();

        // 构建 VariantVector
        return new Builder(MATRIX_FLOAT)
                .withSizes(sizeArray)
                .withFloatData(floatData)
                .build();
    }


    /**
     * Int64 version of fromMatrixFloat with the same size layout, the same first-row column count,
     * and 0L for null rows and cells.
     */
    public static VariantVector fromMatrixInt64(List<List<List<Long>>> matrices) {
        int batch = matrices == null ? 0 : matrices.size();

        // 1. 构建 data_sizes：包含批次数 + 每个 matrix 的 row（行数）和 col（每行长度）
        List<Integer> sizes = new ArrayList<>();
        sizes.add(batch);  // 第一个元素是 matrix 数量

        // 2. 构建所有元素的扁平数组（按矩阵顺序展开）
        List<Long> allData = new ArrayList<>();

        if (matrices != null) {
            for (int i = 0; i < batch; i++) {
                List<List<Long>> matrix = matrices.get(i);

                // 情况1：当前矩阵为null → 记录row=0、col=0，不添加元素
                if (matrix == null) {
                    sizes.add(0);  // row
                    sizes.add(0);  // col
                    continue;
                }

                // 计算当前矩阵的维度（row=行数，col=每行长度，假设规整矩阵）
                int rows = matrix.size();
                sizes.add(rows);  // 加入 row

                // 从第一行获取 col（若第一行为null或空，col=0）
                int cols = 0;
                // With [[7,8,9],null] this gives cols 3, so the null second row is padded with
                // three 0L cells.
                if (rows > 0 && matrix.get(0) != null) {
                    cols = matrix.get(0).size();
                }
                sizes.add(cols);  // 加入 col

                // 将当前矩阵的所有元素按行主序添加到扁平数组
                for (List<Long> row : matrix) {
                    // 情况2：当前行为null → 填充全0（确保col长度一致，避免数据错位）
                    if (row == null) {
                        for (int c = 0; c < cols; c++) {
                            allData.add(0L);  // 默认值（与列长度匹配）
                        }
                        continue;
                    }

                    // 情况3：当前行正常 → 填充行元素（假设列数一致）
                    for (Long value : row) {
                        // 若元素本身为null，替换为默认值0L
                        allData.add(value != null ? value : 0L);
                    }
                }
            }
        }

        // 3. 转换为数组格式（适配 setAllData 入参）
        long[] longData = new long[allData.size()];
        for (int i = 0; i < allData.size(); i++) {
            longData[i] = allData.get(i);
        }

        // 转换 sizes 为 int[]（setAllData 需 int32_t 类型的尺寸数组）
        int[] sizeArray = sizes.stream().mapToInt(Integer::intValue).toArray();

        // 4. 构建 VariantVector（MATRIX_INT64 类型）
        return new Builder(MATRIX_INT64)
            .withSizes(sizeArray)
            .withInt64Data(longData)
            .build();
    }

    /**
     * String version of the matrix factories: cells go into the string list row by row, and null
     * rows or cells become empty strings.
     */
    public static VariantVector fromMatrixString(List<List<List<String>>> matrices) {
        int batch = matrices == null ? 0 : matrices.size();

        // 构建 data_sizes（包含批次数 + 每个 matrix 的 row/col）
        List<Integer> sizes = new ArrayList<>();
        sizes.add(batch);  // 第一个元素是批次数

        // 构建所有元素的扁平数组（按矩阵顺序展开）
        List<String> allData = new ArrayList<>();

        if (matrices != null) {
            for (int i = 0; i < batch; i++) {
                List<List<String>> matrix = matrices.get(i);

                if (matrix == null) {
                    // 空矩阵：row=0, col=0，不添加元素
                    sizes.add(0);
                    sizes.add(0);
                    continue;
                }

                // 计算当前 matrix 的维度
                int rows = matrix.size();
                sizes.add(rows);  // row
                int cols = 0;
                if (rows > 0 && matrix.get(0) != null) {
                    cols = matrix.get(0).size();
                }
                sizes.add(cols);  // col

                // 添加元素到扁平数组（按行主序）
                for (List<String> row : matrix) {
                    // Padding a null row with cols empty strings keeps the string index of every
                    // later cell in step with rows * cols.
                    if (row == null) {
                        // 空行：填充空字符串（确保向量长度匹配）
                        for (int c = 0; c < cols; c++) {
                            allData.add("");
                        }
                        continue;
                    }

                    // 填充行元素（假设列数一致）
                    for (String value : row) {
                        allData.add(value != null ? value : "");
                    }
                }
            }
        }

        // 转换 sizes 为 int[]
        int[] sizeArray = sizes.stream().mapToInt(Integer::intValue).toArray();

        // 构建 VariantVector
        return new Builder(MATRIX_STRING)
            .withSizes(sizeArray)
            .withStrings(allData)
            .build();
    }




    // =====================================================================
    // JavaCpp转换方法
    // =====================================================================

    public List<String> toOptionalStringList() {
        // Masking with 0xFF turns the signed byte into its unsigned value so the message shows
        // codes above 127 correctly; the constants are all below 128, so the comparison matches
        // the unmasked checks in the list readers.
        int t = getType() & 0xFF;
        if (t != OPTIONAL_STRING) {
            throw new IllegalStateException("Type mismatch: expected OPTIONAL_STRING, got " + t);
        }
        // Returns an empty list rather than failing when there is no flag array.
        List<String> result = new ArrayList<>();
        BytePointer nullFlags = getByteDataPtr();
        if (nullFlags == null || nullFlags.isNull()) {
            return result;
        }
        // The row count is the flag array length narrowed to int, matching what size() reports for
        // this type.
        int count = (int) getByteDataSize();
        int dataIdx = 0;
        for (int i = 0; i < count; i++) {
            // A flag of 0 takes the next string, and any other value yields null; flags {0,1,0}
            // with strings a, b give [a, null, b].
            if (nullFlags.get(i) == 0) {
                result.add(getStringAt(dataIdx++));
            } else {
                result.add(null);
            }
        }
        return result;
    }


    /**
     * Int32 twin of toOptionalStringList: values are read through the int32 pointer with a cursor
     * that moves only on present rows.
     */
    public List<Integer> toOptionalInt32List() {
        int t = getType() & 0xFF;
        if (t != OPTIONAL_INT32) {
            throw new IllegalStateException("Type mismatch: expected OPTIONAL_INT32, got " + t);
        }
        List<Integer> result = new ArrayList<>();
        BytePointer nullFlags = getByteDataPtr();
        // The data pointer is fetched before the flag check but used only for rows whose flag is
        // 0, so an all-null vector never reads through it.
        IntPointer data = getInt32DataPtr();
        if (nullFlags == null || nullFlags.isNull()) {
            return result;
        }
        int count = (int) getByteDataSize();
        int dataIdx = 0;
        for (int i = 0; i < count; i++) {
            if (nullFlags.get(i) == 0) {
                result.add(data.get(dataIdx++));
            } else {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * Int64 twin of the Optional readers: flags give the row count, and present rows take the next
     * int64 value in order.
     */
    public List<Long> toOptionalInt64List() {
        int t = getType() & 0xFF;
        if (t != OPTIONAL_INT64) {
            throw new IllegalStateException("Type mismatch: expected OPTIONAL_INT64, got " + t);
        }
        List<Long> result = new ArrayList<>();
        BytePointer nullFlags = getByteDataPtr();
        LongPointer data = getInt64DataPtr();
        if (nullFlags == null || nullFlags.isNull()) {
            return result;
        }
        int count = (int) getByteDataSize();
        int dataIdx = 0;
        for (int i = 0; i < count; i++) {
            if (nullFlags.get(i) == 0) {
                result.add(data.get(dataIdx++));
            } else {
                result.add(null);
            }
        }
        return result;
    }


    /**
     * Float twin of the Optional readers: flags give the row count, and present rows take the next
     * float value in order.
     */
    public List<Float> toOptionalFloatList() {
        int t = getType() & 0xFF;
        if (t != OPTIONAL_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected OPTIONAL_FLOAT, got " + t);
        }
        List<Float> result = new ArrayList<>();
        BytePointer nullFlags = getByteDataPtr();
        FloatPointer data = getFloatDataPtr();
        if (nullFlags == null || nullFlags.isNull()) {
            return result;
        }
        int count = (int) getByteDataSize();
        int dataIdx = 0;
        for (int i = 0; i < count; i++) {
            if (nullFlags.get(i) == 0) {
                result.add(data.get(dataIdx++));
            } else {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * Double twin of the Optional readers: flags give the row count, and present rows take the
     * next double value in order.
     */
    public List<Double> toOptionalDoubleList() {
        int t = getType() & 0xFF;
        if (t != OPTIONAL_DOUBLE) {
            throw new IllegalStateException("Type mismatch: expected OPTIONAL_DOUBLE, got " + t);
        }
        List<Double> result = new ArrayList<>();
        BytePointer nullFlags = getByteDataPtr();
        DoublePointer data = getDoubleDataPtr();
        if (nullFlags == null || nullFlags.isNull()) {
            return result;
        }
        int count = (int) getByteDataSize();
        int dataIdx = 0;
        for (int i = 0; i < count; i++) {
            if (nullFlags.get(i) == 0) {
                result.add(data.get(dataIdx++));
            } else {
                result.add(null);
            }
        }
        return result;
    }


    /**
     * Rebuilds nested lists: sizes[0] gives the row count, sizes[i + 1] the length of row i, and
     * one cursor walks the strings across row boundaries. sizes {3,2,0,1} with strings a, b, c
     * give [[a,b],[],[c]].
     */
    public List<List<String>> toListStringList() {
        if (getType() != LIST_STRING) {
            throw new IllegalStateException("Type mismatch: expected LIST_STRING, got " + getType());
        }
        List<List<String>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        // An empty size array returns an empty list; otherwise the count at sizes[0] is trusted
        // without comparing it to getSizeDataSize.
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int listCount = sizes.get(0);
        int dataIdx = 0;
        for (int i = 0; i < listCount; i++) {
            int listSize = sizes.get(i + 1);
            List<String> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) {
                list.add(getStringAt(dataIdx++));
            }
            result.add(list);
        }
        return result;
    }


    /**
     * Int32 version of the list reader: per-row lengths from the size data, values taken from
     * int32 data by a cursor that carries over between rows.
     */
    public List<List<Integer>> toListInt32List() {
        if (getType() != LIST_INT32) {
            throw new IllegalStateException("Type mismatch: expected LIST_INT32, got " + getType());
        }
        List<List<Integer>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer data = getInt32DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int listCount = sizes.get(0);
        int dataIdx = 0;
        for (int i = 0; i < listCount; i++) {
            int listSize = sizes.get(i + 1);
            List<Integer> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) list.add(data.get(dataIdx++));
            result.add(list);
        }
        return result;
    }



    /**
     * Int64 version of the list reader: per-row lengths from the size data, values taken in order
     * from int64 data.
     */
    public List<List<Long>> toListInt64List() {
        if (getType() != LIST_INT64) {
            throw new IllegalStateException("Type mismatch: expected LIST_INT64, got " + getType());
        }
        List<List<Long>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer data = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int listCount = sizes.get(0);
        int dataIdx = 0;
        for (int i = 0; i < listCount; i++) {
            int listSize = sizes.get(i + 1);
            List<Long> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) list.add(data.get(dataIdx++));
            result.add(list);
        }
        return result;
    }

    /**
     * Float version of the list reader: per-row lengths from the size data, values taken in order
     * from float data.
     */
    public List<List<Float>> toListFloatList() {
        if (getType() != LIST_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected LIST_FLOAT, got " + getType());
        }
        List<List<Float>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        FloatPointer data = getFloatDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int listCount = sizes.get(0);
        int dataIdx = 0;
        for (int i = 0; i < listCount; i++) {
            int listSize = sizes.get(i + 1);
            List<Float> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) list.add(data.get(dataIdx++));
            result.add(list);
        }
        return result;
    }

    /**
     * Double version of the list reader: per-row lengths from the size data, values taken in order
     * from double data.
     */
    public List<List<Double>> toListDoubleList() {
        if (getType() != LIST_DOUBLE) {
            throw new IllegalStateException("Type mismatch: expected LIST_DOUBLE, got " + getType());
        }
        List<List<Double>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        DoublePointer data = getDoubleDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int listCount = sizes.get(0);
        int dataIdx = 0;
        for (int i = 0; i < listCount; i++) {
            int listSize = sizes.get(i + 1);
            List<Double> list = new ArrayList<>(listSize);
            for (int j = 0; j < listSize; j++) list.add(data.get(dataIdx++));
            result.add(list);
        }
        return result;
    }


    /**
     * Reads the key-first layout written by fromMapStringString. A first pass sums every pair
     * count to find where the values begin, then keys are read from offset 0 and values from
     * offset totalKeys, both in pair order.
     */
    public List<Map<String, String>> toMapStringStringList() {
        if (getType() != MAP_STRING_STRING) {
            throw new IllegalStateException("Type mismatch: expected MAP_STRING_STRING, got " + getType());
        }
        List<Map<String, String>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        // 计算所有键的总数量
        int keyIdx = 0;
        int valueIdx = 0;
        int totalKeys = 0;
        for (int i = 0; i < mapCount; i++) {
            totalKeys += sizes.get(i + 1);
        }
        // 解析数据：键在前半部分，值从 totalKeys 开始
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<String, String> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                String key = getStringAt(keyIdx++);
                // With sizes {2,1,2}, totalKeys is 3, so the first map pairs string 0 with string
                // 3, and the second pairs strings 1 and 2 with strings 4 and 5.
                String value = getStringAt(totalKeys + valueIdx++);
                // A HashMap is rebuilt for each row, so iteration order is not kept, and a key
                // appearing twice in one row keeps only its last value.
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Keys come from the strings and values from int32 data, read with two cursors that advance
     * together; no totals pass is needed, because keys and values live in different arrays.
     */
    public List<Map<String, Integer>> toMapStringInt32List() {
        if (getType() != MAP_STRING_INT32) {
            throw new IllegalStateException("Type mismatch: expected MAP_STRING_INT32, got " + getType());
        }
        List<Map<String, Integer>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer data = getInt32DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在strings中的索引
        int valueIdx = 0;  // 值在int32_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<String, Integer> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                String key = getStringAt(keyIdx++);
                Integer value = data.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * String-to-int64 map reader: keys from the strings, values from int64 data at the same
     * running index.
     */
    public List<Map<String, Long>> toMapStringInt64List() {
        if (getType() != MAP_STRING_INT64) {
            throw new IllegalStateException("Type mismatch: expected MAP_STRING_INT64, got " + getType());
        }
        List<Map<String, Long>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer data = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在strings中的索引
        int valueIdx = 0;  // 值在int64_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<String, Long> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                String key = getStringAt(keyIdx++);
                Long value = data.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * String-to-float map reader: keys from the strings, values from float data at the same
     * running index.
     */
    public List<Map<String, Float>> toMapStringFloatList() {
        if (getType() != MAP_STRING_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected MAP_STRING_FLOAT, got " + getType());
        }
        List<Map<String, Float>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        FloatPointer data = getFloatDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在strings中的索引
        int valueIdx = 0;  // 值在float_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<String, Float> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                String key = getStringAt(keyIdx++);
                Float value = data.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * String-to-double map reader: keys from the strings, values from double data at the same
     * running index.
     */
    public List<Map<String, Double>> toMapStringDoubleList() {
        if (getType() != MAP_STRING_DOUBLE) {
            throw new IllegalStateException("Type mismatch: expected MAP_STRING_DOUBLE, got " + getType());
        }
        List<Map<String, Double>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        DoublePointer data = getDoubleDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在strings中的索引
        int valueIdx = 0;  // 值在double_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<String, Double> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                String key = getStringAt(keyIdx++);
                Double value = data.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Keys come from int32 data and values from the strings at the same pair index, the reverse of
     * the string-key readers.
     */
    public List<Map<Integer, String>> toMapInt32StringList() {
        if (getType() != MAP_INT32_STRING) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT32_STRING, got " + getType());
        }
        List<Map<Integer, String>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer keys = getInt32DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键的索引
        int valueIdx = 0;  // 值的索引（在strings中）
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Integer, String> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Integer key = keys.get(keyIdx++);
                String value = getStringAt(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Both sides share the int32 array, keys from index 0 and values from index totalKeys,
     * matching fromMapInt32Int32. sizes {2,1,2} with data {1,2,3,10,20,30} give
     * [{1=10},{2=20,3=30}].
     */
    public List<Map<Integer, Integer>> toMapInt32Int32List() {
        if (getType() != MAP_INT32_INT32) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT32_INT32, got " + getType());
        }
        List<Map<Integer, Integer>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer data = getInt32DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        // 计算键和值的总数量（用于区分前半部分的键和后半部分的值）
        int totalKeys = 0;
        // The total covers every map before any reading starts, because the position of the first
        // value depends on how many keys the whole batch holds.
        for (int i = 0; i < mapCount; i++) {
            totalKeys += sizes.get(i + 1);
        }
        int keyIdx = 0;  // 键的索引
        int valueIdx = 0;  // 值的索引（全局值索引）
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Integer, Integer> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                // 键在data的前半部分，值在totalKeys之后
                Integer key = data.get(keyIdx++);
                Integer value = data.get(totalKeys + valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int32-to-int64 map reader: keys from int32 data and values from int64 data, both at the same
     * running index.
     */
    public List<Map<Integer, Long>> toMapInt32Int64List() {
        if (getType() != MAP_INT32_INT64) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT32_INT64, got " + getType());
        }
        List<Map<Integer, Long>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer keys = getInt32DataPtr();
        LongPointer values = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键的索引
        int valueIdx = 0;  // 值的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Integer, Long> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Integer key = keys.get(keyIdx++);
                Long value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Int32-to-float map reader: keys from int32 data and values from float data, both at the same
     * running index.
     */
    public List<Map<Integer, Float>> toMapInt32FloatList() {
        if (getType() != MAP_INT32_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT32_FLOAT, got " + getType());
        }
        List<Map<Integer, Float>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer keys = getInt32DataPtr();
        FloatPointer values = getFloatDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键的索引
        int valueIdx = 0;  // 值的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Integer, Float> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Integer key = keys.get(keyIdx++);
                Float value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int32-to-double map reader: keys from int32 data and values from double data, both at the
     * same running index.
     */
    public List<Map<Integer, Double>> toMapInt32DoubleList() {
        if (getType() != MAP_INT32_DOUBLE) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT32_DOUBLE, got " + getType());
        }
        List<Map<Integer, Double>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        IntPointer keys = getInt32DataPtr();
        DoublePointer values = getDoubleDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键的索引
        int valueIdx = 0;  // 值的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Integer, Double> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Integer key = keys.get(keyIdx++);
                Double value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int64-to-string map reader: keys from int64 data and values from the strings, both at the
     * same running index.
     */
    public List<Map<Long, String>> toMapInt64StringList() {
        if (getType() != MAP_INT64_STRING) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT64_STRING, got " + getType());
        }
        List<Map<Long, String>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer keys = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在int64_data中的索引
        int valueIdx = 0;  // 值在strings中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Long, String> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Long key = keys.get(keyIdx++);
                String value = getStringAt(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int64-to-int32 map reader: keys from int64 data and values from int32 data, both at the same
     * running index.
     */
    public List<Map<Long, Integer>> toMapInt64Int32List() {
        if (getType() != MAP_INT64_INT32) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT64_INT32, got " + getType());
        }
        List<Map<Long, Integer>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer keys = getInt64DataPtr();
        IntPointer values = getInt32DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在int64_data中的索引
        int valueIdx = 0;  // 值在int32_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Long, Integer> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Long key = keys.get(keyIdx++);
                Integer value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int64 twin of toMapInt32Int32List: keys sit in the first totalKeys slots of the int64 array
     * and the values follow them.
     */
    public List<Map<Long, Long>> toMapInt64Int64List() {
        if (getType() != MAP_INT64_INT64) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT64_INT64, got " + getType());
        }
        List<Map<Long, Long>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer data = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;
        int valueIdx = 0;
        int totalKeys = 0;
        for (int i = 0; i < mapCount; i++) {
            totalKeys += sizes.get(i + 1);
        }
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Long, Long> map = new HashMap<>(mapSize);

            for (int j = 0; j < mapSize; j++) {
                // keyIdx and valueIdx move in step, so the key at index k pairs with the value at
                // totalKeys + k.
                Long key = data.get(keyIdx++);
                // 值从 totalKeys 位置开始读取
                Long value = data.get(totalKeys + valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int64-to-float map reader: keys from int64 data and values from float data, both at the same
     * running index.
     */
    public List<Map<Long, Float>> toMapInt64FloatList() {
        if (getType() != MAP_INT64_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT64_FLOAT, got " + getType());
        }
        List<Map<Long, Float>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer keys = getInt64DataPtr();
        FloatPointer values = getFloatDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在int64_data中的索引
        int valueIdx = 0;  // 值在float_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Long, Float> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Long key = keys.get(keyIdx++);
                Float value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Int64-to-double map reader: keys from int64 data and values from double data, both at the
     * same running index.
     */
    public List<Map<Long, Double>> toMapInt64DoubleList() {
        if (getType() != MAP_INT64_DOUBLE) {
            throw new IllegalStateException("Type mismatch: expected MAP_INT64_DOUBLE, got " + getType());
        }
        List<Map<Long, Double>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer keys = getInt64DataPtr();
        DoublePointer values = getDoubleDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int mapCount = sizes.get(0);
        int keyIdx = 0;  // 键在int64_data中的索引
        int valueIdx = 0;  // 值在double_data中的索引
        for (int i = 0; i < mapCount; i++) {
            int mapSize = sizes.get(i + 1);
            Map<Long, Double> map = new HashMap<>(mapSize);
            for (int j = 0; j < mapSize; j++) {
                Long key = keys.get(keyIdx++);
                Double value = values.get(valueIdx++);
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }


    /**
     * Reads each matrix's rows and cols from consecutive size entries starting at index 1, then
     * takes rows * cols values in row order. sizes {1,3,2} with data {1,2,3,4,5,6} give
     * [[1,2],[3,4],[5,6]].
     */
    public List<List<List<Float>>> toMatrixFloatList() {
        if (getType() != MATRIX_FLOAT) {
            throw new IllegalStateException("Type mismatch: expected MATRIX_FLOAT, got " + getType());
        }
        List<List<List<Float>>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        FloatPointer data = getFloatDataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int matrixCount = sizes.get(0);
        int dataIdx = 0;  // 当前数据指针位置
        int sizeIdx = 1;   // 当前尺寸数组指针位置
        // dataIdx carries over between matrices, so a cols value that does not match the stored
        // cells shifts every later matrix.
        for (int i = 0; i < matrixCount; i++) {
            // 获取当前矩阵的行数
            int rows = sizes.get(sizeIdx++);
            // 获取当前矩阵的列数
            int cols = sizes.get(sizeIdx++);
            // 构建当前矩阵
            List<List<Float>> matrix = new ArrayList<>(rows);
            for (int r = 0; r < rows; r++) {
                List<Float> row = new ArrayList<>(cols);
                for (int c = 0; c < cols; c++) {
                    row.add(data.get(dataIdx++));
                }
                matrix.add(row);
            }
            result.add(matrix);
        }
        return result;
    }


    /**
     * Int64 version of the matrix reader, with the same rows/cols pairs read from index 1 and
     * cells read in row order from int64 data.
     */
    public List<List<List<Long>>> toMatrixInt64List() {
        if (getType() != MATRIX_INT64) {
            throw new IllegalStateException("Type mismatch: expected MATRIX_INT64, got " + getType());
        }
        List<List<List<Long>>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        LongPointer data = getInt64DataPtr();
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int matrixCount = sizes.get(0);
        int dataIdx = 0;  // 当前数据指针位置
        int sizeIdx = 1;  // 当前尺寸数组指针位置
        for (int i = 0; i < matrixCount; i++) {
            // 获取当前矩阵的行数
            int rows = sizes.get(sizeIdx++);
            // 获取当前矩阵的列数
            int cols = sizes.get(sizeIdx++);
            // 构建当前矩阵
            List<List<Long>> matrix = new ArrayList<>(rows);
            for (int r = 0; r < rows; r++) {
                List<Long> row = new ArrayList<>(cols);
                for (int c = 0; c < cols; c++) {
                    row.add(data.get(dataIdx++));
                }
                matrix.add(row);
            }
            result.add(matrix);
        }
        return result;
    }



    /**
     * String version of the matrix reader: each cell is fetched by its running index with
     * getStringAt, in row order across all matrices.
     */
    public List<List<List<String>>> toMatrixStringList() {
        if (getType() != MATRIX_STRING) {
            throw new IllegalStateException("Type mismatch: expected MATRIX_STRING, got " + getType());
        }
        List<List<List<String>>> result = new ArrayList<>();
        IntPointer sizes = getSizeDataPtr();
        // 1. 提取 matrix 数量（sizes[0]）
        if (sizes == null || sizes.isNull() || getSizeDataSize() == 0) {
            return result;
        }
        int matrixCount = sizes.get(0);
        // 2. 遍历每个 matrix，解析 row/col 并提取元素
        int dataIdx = 0;  // 当前数据（strings）索引
        int sizeIdx = 1;  // 当前 sizes 数组索引（从第1个元素开始读 row/col）
        for (int i = 0; i < matrixCount; i++) {
            // 2.1 读取当前 matrix 的 row（行数）和 col（列数）
            int rows = sizes.get(sizeIdx++);
            int cols = sizes.get(sizeIdx++);
            // 2.2 构建当前 matrix（二维 List）
            List<List<String>> matrix = new ArrayList<>(rows);
            for (int r = 0; r < rows; r++) {
                List<String> row = new ArrayList<>(cols);
                for (int c = 0; c < cols; c++) {
                    row.add(getStringAt(dataIdx++));
                }
                matrix.add(row);
            }
            result.add(matrix);
        }
        return result;
    }

}
