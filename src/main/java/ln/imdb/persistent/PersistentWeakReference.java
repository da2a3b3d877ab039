/*
 * Persistent object with exactly one field, index 0, which holds its target through a
 * WeakReference, so the target can be garbage collected and then reads as null. The change manager
 * reads and writes it through the index-based accessors; every other index throws
 * IllegalStateException.
 */
package ln.imdb.persistent;

import java.lang.ref.WeakReference;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.Nullable;

public class PersistentWeakReference<T> extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private WeakReference<T> reference;

    public PersistentWeakReference(final T pValue) {
        reference = new WeakReference<>(pValue);
    }

    /**
     * The constructors from construction elements create no reference; it stays null until field 0
     * is set.
     */
    public PersistentWeakReference(final LogConstructorElement pLogConstructorElement) {
        super(pLogConstructorElement);
    }

    public PersistentWeakReference(final InstanceConstructorElement pInstanceConstructorElement) {
        super(pInstanceConstructorElement);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    @Override
    public Object _ln_getFieldValue(final int pIndex) {
        switch (pIndex) {
            case 0: return reference.get();
            default: throw new IllegalStateException("snh: unexpected index: "+pIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(final int pIndex, final Object pValue) {
        switch (pIndex) {
            // Each set wraps the value in a new weak reference, null included.
            case 0: reference = new WeakReference<>((T)pValue);
                    return;
            default: throw new IllegalStateException("snh: unexpected index: "+pIndex);
        }
    }

    @Override
    public String _ln_getFieldName(final int pIndex) {
        switch (pIndex) {
            case 0: return "weakReference";
            default: throw new IllegalStateException("snh: unexpected index: "+pIndex);
        }
    }

    @Override
    public boolean _ln_isSwappedField(final int pIndex) {
        switch (pIndex) {
            // The field is never swapped, so full logs always write it.
            case 0: return false;
            default: throw new IllegalStateException("snh: unexpected index: "+pIndex);
        }
    }

    @Nullable
    public T get() {
        return reference.get();
    }

}
