/*
 * Stores, per revision, an array of pending field values for one persistent object. Reads are
 * answered by walking back through older revisions, and a write copies one revision's values into
 * the object before dropping that revision. Null slots mark unchanged fields, so emptiness is
 * tested by scanning for any non-null slot. The map is a synchronized wrapper; compound reads and
 * updates lock the wrapper itself so they see a consistent set of revisions.
 */
package ln.imdb.persistent;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import ln.imdb.Revision;

import org.jetbrains.annotations.Nullable;

/**
 * Field changes of one {@link DefaultPersistentObject}, kept per revision until the revision is
 * written to the object. Each revision holds one slot per field; a null slot means "unchanged in
 * that revision", and a changed value of null is stored as
 * {@link DefaultPersistentObjectChangeManager#NULL_MARKER}.
 */
class ChangeLog implements Changes<DefaultPersistentObject> {

    /**
     * Length of every slot array; setValue asserts that callers pass the same count.
     */
    private final int fieldCount;

    private final NavigableMap<Revision, Object[]> revisions = Collections.synchronizedNavigableMap(new TreeMap<>());

    ChangeLog(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    /**
     * Returns the slots of exactly this revision (null slots are unchanged); empty if the revision
     * changed nothing.
     */
    Object[] getValues(Revision revision) {
        // The returned array is the stored one, not a copy.
        Object[] values = revisions.get(revision);
        return values != null ? values : new Object[0];
    }

    /**
     * Returns how many fields this revision changed.
     */
    int getSize(Revision revision) {
        int size = 0;
        for (Object value : getValues(revision)) {
            if (value != null) {
                size++;
            }
        }
        return size;
    }

    /**
     * Returns the value of the field from the newest revision at or before the given one that
     * changed it, or null if none did.
     */
    @Nullable
    Object getValue(Revision revision, int index) {
        synchronized (revisions) {
            // Example: with revision 3 setting slot 1 to "a" and revision 5 leaving it null, a
            // read at revision 6 starts at 5, finds null, steps down to 3 and returns "a".
            for (Map.Entry<Revision, Object[]> entry = revisions.floorEntry(revision); entry != null;
                 entry = revisions.lowerEntry(entry.getKey())) {
                Object value = entry.getValue()[index];
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
    }

    void setValue(Revision revision, int index, Object value, int fieldCount) {
        assert fieldCount == this.fieldCount : "field count changed from " + this.fieldCount + " to " + fieldCount;
        // A revision's array is created on its first change, sized to fieldCount with all slots
        // null.
        revisions.computeIfAbsent(revision, k -> new Object[fieldCount])[index] = value;
    }

    /**
     * Drops the change of the field in this revision, and the revision once it changes nothing.
     */
    void removeValue(Revision revision, int index) {
        synchronized (revisions) {
            Object[] values = revisions.get(revision);
            if (values != null) {
                values[index] = null;
                if (isEmpty(values)) {
                    // Dropping the emptied revision lets isEmpty() turn true once every change has
                    // been withdrawn.
                    revisions.remove(revision);
                }
            }
        }
    }

    boolean isEmpty(Revision revision) {
        Object[] values = revisions.get(revision);
        return values == null || isEmpty(values);
    }

    @Override
    public boolean isEmpty() {
        return revisions.isEmpty();
    }

    /**
     * Writes the revision's changed values into the object's fields and forgets the revision.
     */
    @Override
    public void writeToDatabase(DefaultPersistentObject persistentObject, Revision pendingRevision) {
        // remove both fetches and forgets the revision, so writing the same revision a second time
        // does nothing.
        Object[] values = revisions.remove(pendingRevision);
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value != null) {
                // The marker is turned back into null here, since a null slot would have meant
                // unchanged.
                persistentObject._ln_setFieldValue(i, value == DefaultPersistentObjectChangeManager.NULL_MARKER ? null : value);
            }
        }
    }

    @Override
    public void clear(Revision pendingRevision) {
        revisions.remove(pendingRevision);
    }

    private static boolean isEmpty(Object[] values) {
        for (Object value : values) {
            if (value != null) {
                return false;
            }
        }
        return true;
    }
}
