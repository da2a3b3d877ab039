/*
 * Holds an immutable array of longs addressed with an offset: position index reads values[index -
 * offset], and any position outside the stored range reads as 0. sum and diff build a new instance
 * that covers the union of both operands' ranges, combining position by position, and neg,
 * createShorterArray and getArrayClone also return new arrays instead of changing this one. Public
 * array constructors copy their input. The persistence hooks expose a single field, index 0 named
 * "array", and other indexes throw.
 */
package ln.imdb.persistent.collections;

import java.util.Arrays;
import java.util.function.BiFunction;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImmutableLongArray extends DefaultPersistentObject
        implements DefaultObjectGraphMember {

    /**
     * Log and snapshot constructors do not assign it here; _ln_setFieldValue(0, …) is the only
     * other place it is set.
     */
    @NotNull
    private long[] values;

    public ImmutableLongArray(long[] array) {
        this(array, false);
    }

    public ImmutableLongArray(long[] array, boolean negateValues) {
        // Copies or negates into a new array so later changes to the caller's array do not show
        // here; for example {1, -2} becomes {-1, 2}, and negating Long.MIN_VALUE wraps to
        // Long.MIN_VALUE.
        if (negateValues) {
            this.values = new long[array.length];
            for (int i = 0; i < array.length; ++i) {
                this.values[i] = -array[i];
            }
        } else {
            this.values = Arrays.copyOf(array, array.length);
        }
    }

    public ImmutableLongArray() {
        values = new long[0];
    }

    /**
     * Zero-filled array of the given size, used by neg to fill in place.
     */
    private ImmutableLongArray(int size) {
        values = new long[size];
    }

    /**
     * Log constructor.
     *
     * @param constructorElement the constructor element
     */
    public ImmutableLongArray(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    /**
     * Snapshot constructor.
     */
    public ImmutableLongArray(InstanceConstructorElement constructorElement) {
        super(constructorElement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImmutableLongArray)) {
            return false;
        }
        ImmutableLongArray that = (ImmutableLongArray) o;
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public long getValue(int index, int offset) {
        // For values {5, 6} with offset 3, position 4 gives 6, while positions 2 and 5 give 0.
        return valueAt(index, values, offset);
    }

    public boolean containsValues() {
        // True as soon as one entry is non-zero; an empty or all-zero array gives false.
        for (long value : values) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    public long[] getArrayClone() {
        // Returns a copy so callers cannot change the stored values.
        return Arrays.copyOf(this.values, this.values.length);
    }

    public int getLength() {
        return this.values.length;
    }

    public ImmutableLongArray sum(LongArray rhs, int offset) {
        return combine(rhs.getArray(), rhs.getOffset(), offset, (l, r) -> l + r);
    }

    public ImmutableLongArray diff(LongArray rhs, int offset) {
        return combine(rhs.getArray(), rhs.getOffset(), offset, (l, r) -> l - r);
    }

    @Nullable
    public ImmutableLongArray sum(ImmutableLongArray immutableLongArray, int rhsOffset, int offset) {
        return combine(immutableLongArray.values, rhsOffset, offset, (l, r) -> l + r);
    }

    public ImmutableLongArray diff(ImmutableLongArray immutableLongArray, int rhsOffset, int offset) {
        return combine(immutableLongArray.values, rhsOffset, offset, (l, r) -> l - r);
    }

    public ImmutableLongArray neg() {
        ImmutableLongArray longArray = new ImmutableLongArray(this.values.length);
        for (int i = 0; i < this.values.length; ++i) {
            longArray.values[i] = -this.values[i];
        }
        return longArray;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    boolean isEmpty() {
        return this.values.length == 0;
    }

    public ImmutableLongArray createShorterArray(int shift) {
        // Drops the first shift entries: {1, 2, 3} with shift 1 gives {2, 3}, and a shift at or
        // beyond the length gives an empty array.
        int newLength = this.values.length - shift;
        long[] shortArray;
        if (newLength <= 0) {
            shortArray = new long[0];
        } else {
            shortArray = new long[newLength];
            System.arraycopy(this.values, shift, shortArray, 0, newLength);
        }
        return new ImmutableLongArray(shortArray);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        if (i == 0) {
            return values;
        }
        throw new IllegalStateException("snh: unexpected index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i == 0) {
            // Takes the given array by reference without copying.
            values = (long[]) o;
            return;
        }
        throw new IllegalStateException("snh: unexpected index: " + i);
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i == 0) {
            return "array";
        }
        throw new IllegalStateException("snh: unexpected index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i == 0) {
            return false;
        }
        throw new IllegalStateException("snh: unexpected index: " + i);
    }

    private static long valueAt(int index, long[] values, int offset) {
        int resolvedIndex = index - offset;
        // Positions outside [0, length) after subtracting the offset read as 0 instead of
        // throwing.
        return resolvedIndex < 0 || resolvedIndex >= values.length ? 0 : values[resolvedIndex];
    }

    private ImmutableLongArray combine(@NotNull long[] rhs, int rhsOffset, int offset,
                                       BiFunction<Long, Long, Long> fkt) {
        if (rhs.length == 0) {
            // An empty rhs returns this same instance, for diff as well as sum.
            return this;
        }

        // An empty array contributes end 0, but its offset still enters startIndex below.
        int end = this.values.length > 0 ? offset + this.values.length : 0;

        int maxEnd = Math.max(end, rhsOffset + rhs.length);
        int startIndex = Math.min(offset, rhsOffset);

        // The result starts at startIndex, min(offset, rhsOffset), and keeps no offset of its own,
        // so callers must track it. Example: this {1, 2} at offset 0 plus rhs {10, 20, 30} at
        // offset 1 gives maxEnd 4, startIndex 0 and result {1, 12, 20, 30}.
        int size = maxEnd - startIndex;
        long[] result = new long[size];
        for (int i = 0; i < result.length; i++) {
            // Each pair is boxed to Long for the BiFunction and unboxed into the result.
            result[i] = fkt.apply(getValue(i + startIndex, offset), valueAt(i + startIndex, rhs, rhsOffset));
        }
        return new ImmutableLongArray(result);
    }
}
