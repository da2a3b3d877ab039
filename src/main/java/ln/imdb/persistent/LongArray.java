/*
 * Accumulates long values keyed by delta id, stored as a dense window where values[i] belongs to
 * id offset+i. Reads outside the window return 0. addEntry grows the window in either direction to
 * cover a new id, and sum merges another array by adding element-wise over the union of both
 * windows.
 */
package ln.imdb.persistent;

import java.util.Arrays;
import java.util.function.IntToLongFunction;
import java.util.function.Supplier;

import ln.imdb.persistent.collections.ImmutableLongArray;

public class LongArray {

    private long[] values;
    private int offset;

    public LongArray(LongArray pToClone) {
        this(pToClone.getArrayClone(), pToClone.offset);
    }

    public LongArray(long[] pValues, int pOffset) {
        values = pValues;
        offset = pOffset;
    }

    public LongArray() {
        values = new long[0];
    }

    /**
     * Example: offset 3 and values [4, 5] give getValue(4) = 5 and getValue(2) = getValue(5) = 0.
     */
    public long getValue(int pDelta) {
        int index = pDelta - offset;
        if (index < 0 || index >= values.length) {
            return 0;
        }
        return values[index];
    }

    public boolean containsValues() {
        for (long value : values) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first delta id holding a non-zero value, or -1 when the array is empty or all
     * zero.
     */
    public int getValueStartIndex() {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                return i+offset;
            }
        }
        return -1;
    }

    /**
     * Returns the internal array, not a copy, so writes to it change this object.
     */
    public long[] getArray() {
        return values;
    }

    public int getOffset() {
        return offset;
    }

    public long[] getArrayClone() {
        return Arrays.copyOf(values, values.length);
    }

    /**
     * One past the highest covered id, not the element count: offset 3 with two values gives 5.
     */
    public int getLength() {
        return offset + values.length;
    }

    /**
     * Leaves this array unchanged and returns false when the other is empty; otherwise returns
     * true. An empty receiver takes a copy so both never share storage.
     */
    public boolean sum(LongArray pOtherField) {
        if (pOtherField.isEmpty()) {
            return false;
        }
        final long[] oValues = pOtherField.values;
        final int oOffset = pOtherField.offset;
        return addValues(
                oValues.length, oOffset,
                pOtherField::getValue,
                () -> Arrays.copyOf(oValues, oValues.length));
    }

    /**
     * The caller supplies the offset for the immutable array; it is skipped when it holds no
     * non-zero value.
     */
    public boolean sum(ImmutableLongArray pOtherField, int pOffset) {
        if (!pOtherField.containsValues()) {
            return false;
        }
        return addValues(
                pOtherField.getLength(), pOffset,
                i -> pOtherField.getValue(i, pOffset),
                pOtherField::getArrayClone);
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    @Override
    public String toString() {
        return "Offset: " + offset + ", " + Arrays.toString(values);
    }

    /**
     * Adds to the existing value rather than overwriting. Example: on an empty array, addEntry(7,
     * 5) gives offset 5, [7]; then addEntry(2, 3) extends to offset 3, [0, 0, 7], and adds to give
     * [2, 0, 7].
     */
    public void addEntry(long pValue, int pDeltaId) {
        if (isOutsideRange(pDeltaId)) {
            extendTo(pDeltaId);
        }
        int index = pDeltaId - offset;
        values[index] += pValue;
    }

    private boolean isOutsideRange(int pDeltaId) {
        return pDeltaId < offset || pDeltaId+1 > offset + values.length;
    }

    private void extendTo(int pDeltaId) {
        // The first entry makes a one-element window at that id.
        if (values.length == 0) {
            values = new long[1];
            offset = pDeltaId;
        } else {
            final int maxLength = Math.max(offset + values.length, pDeltaId+1);
            final int minOffset = Math.min(offset, pDeltaId);
            final long[] newValues = new long[maxLength-minOffset];
            System.arraycopy(values, 0, newValues, offset-minOffset, values.length);
            values = newValues;
            offset = minOffset;
        }
    }

    /**
     * An empty receiver adopts the supplied array and offset. Otherwise, if the other range lies
     * inside this window, values are added in place; else a new array spans the union, reading
     * both sides through functions that yield 0 outside their range. Example: this is offset 2,
     * [1, 1]; other is offset 3, [5, 6]; the union spans ids 2 to 4, giving [1, 6, 6].
     */
    private boolean addValues(int pLength, int pOffset, IntToLongFunction pValueFunction, Supplier<long[]> pValuesSupplier) {
        if (isEmpty()) {
            values = pValuesSupplier.get();
            offset = pOffset;
            return true;
        }
        final int maxLength = Math.max(offset + values.length, pOffset + pLength);
        final int minOffset = Math.min(offset, pOffset);
        final int newValuesLength = maxLength - minOffset;
        if (values.length == newValuesLength && offset == minOffset) {
            for (int i = pOffset; i < pLength + pOffset; i++) {
                values[i-offset] += pValueFunction.applyAsLong(i);
            }
        } else {
            long[] newValues = new long[newValuesLength];
            for (int i = 0; i < newValuesLength; i++) {
                newValues[i] = getValue(i+minOffset) + pValueFunction.applyAsLong(i+minOffset);
            }
            values = newValues;
            offset = minOffset;
        }
        return true;
    }

}
