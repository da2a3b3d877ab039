/*
 * Keeps per-revision field changes of persistent objects in change logs, and writes them out or
 * reads them back as field records. For objects the transaction did not create, setters record new
 * values in a ChangeLog for the transaction's revision and drop entries that equal the base
 * revision's value, while getters check the change log before the object's own field. fillLog
 * writes either a delta (count, then index/value pairs) or every non-swapped field in order. apply
 * reads the same layout back, resolving references through the load context and deferring ones
 * that are not loaded yet to a FieldLoader.
 */
package ln.imdb.persistent;

import java.io.IOException;
import java.util.Objects;

import ln.imdb.Revision;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.SerializeMetaData;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

public class DefaultPersistentObjectChangeManager extends AbstractChangeManager<DefaultPersistentObject, ChangeLog> {

    // stands for a changed value of null, as null in a change log means "unchanged"
    static final Object NULL_MARKER = new Object();

    @Override
    public void fillLog(final DefaultPersistentObject pObject, WriteLogHandler pHandler, boolean delta) throws IOException {
        // Delta layout: the size reported by the change log, then an index and value for each
        // non-null entry; a null entry means the field is unchanged in this revision.
        if (delta) {
            ChangeLog changeLog = getChanges(pObject);
            Revision revision = pHandler.getRevision();
            Object[] values = changeLog.getValues(revision);
            pHandler.writeInteger(changeLog.getSize(revision));
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    assert !pObject._ln_isSwappedField(i);
                    pHandler.writeInteger(i);
                    Object value = values[i];
                    // The marker is written as a real null, so readers never see it.
                    if (value == NULL_MARKER) {
                        value = null;
                    }
                    pHandler.writeObject(value, pObject);
                }
            }
        } else {
            // Full layout carries no count or indices, only the value of each non-swapped field in
            // index order, as resolved for the handler's transaction; apply must skip the same
            // fields to stay aligned.
            int fieldCount = pObject._ln_getFieldCount();
            for (int i = 0; i < fieldCount; i++) {
                if (pObject._ln_isSwappedField(i)) {
                    continue;
                }
                pHandler.writeObject(getFieldValue(pObject, i, pHandler.getTransaction()), pObject);
            }
        }
    }

    @Override
    public void apply(final DefaultPersistentObject pObject, ReadLogHandler pHandler, boolean delta) throws IOException {

        // In delta mode the count comes from the stream; otherwise it is the object's field count,
        // which must match the count at writing time.
        int count = delta ?
                pHandler.readInteger()
                : pObject._ln_getFieldCount();

        for (int i = 0; i < count; i++) {
            int index = delta ?
                    pHandler.readInteger()
                    : i;

            // Swapped fields were left out of full logs, so skipping them here keeps the reads
            // aligned; delta logs name their indices explicitly.
            if (!delta && pObject._ln_isSwappedField(index)) {
                continue;
            }
            // The meta tag decides whether an object id or a primitive value follows.
            byte tag = pHandler.readMetaTag();
            if (SerializeMetaData.isReference(tag)) {
                int lnid = pHandler.readInteger();
                // A null result means the referenced object is not available yet; the owner's flag
                // decides whether pending references are allowed.
                PersistentObject ref = pHandler.getLoadContext().getObject(lnid, pObject.pendingReferencesAllowed());
                if (ref != null) {
                    // The owner is recorded before the reference is stored in the field.
                    SingleReferencedPersistentObject.addOwnerInformationIfNecessary(ref, pObject);
                    pObject._ln_setFieldValue(index, ref);
                } else {
                    // not loaded yet: the field is set once the referenced object is available
                    pHandler.getLoadContext().addPendingReference(lnid, new FieldLoader(pObject, index));
                }
            } else {
                pObject._ln_setFieldValue(index, pHandler.readPrimitive(tag));
            }
        }
    }


    /**
     * Callback registered as a pending reference: once the referenced object is available, doLoad
     * stores it in the remembered field of the owner. The name-based constructor resolves the
     * field name to its index once, at construction.
     */
    static class FieldLoader extends ObjectLoader {

        private final DefaultPersistentObject owner;
        private final int index;

        FieldLoader(DefaultPersistentObject pOwner, String pFieldName) {
            this(pOwner, pOwner._ln_getFieldIndex(pFieldName));
        }

        FieldLoader(DefaultPersistentObject pOwner, int pIndex) {
            owner = pOwner;
            index = pIndex;
        }

        @Override
        public void doLoad(Object pObject) {
            owner._ln_setFieldValue(index, pObject);
        }

        @Override
        public PersistentObject getOwner() {
            return owner;
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return owner.pendingReferencesAllowed();
        }
    }

    public Object getFieldValue(final DefaultPersistentObject pObject,
                                final int pIndex,
                                final Transaction tx) {
        // Objects created in this transaction are read directly, since their fields hold the
        // current values.
        if (tx.isNewObject(pObject)) {
            return pObject._ln_getFieldValue(pIndex);
        }
        ChangeLog changeLog = getChanges(pObject);
        return resolveFieldValue(pObject, pIndex, tx.getRevision(), changeLog);
    }

    /**
     * Compares the new value with the value visible at the base revision, not the current one.
     * Example: field 0 is 5 at base; setting 7 records 7 for this revision; setting 5 again
     * removes that entry, and if the revision's log is then empty the object is deregistered from
     * the transaction. Null is stored as NULL_MARKER because a null log entry means unchanged.
     */
    public void setFieldValue(final DefaultPersistentObject pObject,
                              final int pIndex,
                              final Object pValue,
                              final Transaction tx) {
        if (tx.isNewObject(pObject)) {
            pObject._ln_setFieldValue(pIndex, pValue);
        } else {
            ChangeLog changeLog = getChanges(pObject);
            Object oldValue = resolveFieldValue(pObject, pIndex, tx.getBaseRevision(), changeLog);
            if (valuesEqual(pValue, oldValue)) {
                if (changeLog != null) {
                    changeLog.removeValue(tx.getRevision(), pIndex);
                    removeIfEmpty(pObject, changeLog);
                    if (changeLog.isEmpty(tx.getRevision())) {
                        tx.deRegisterChange(pObject);
                        // Clearing it makes the lock check below report that no change remains.
                        changeLog = null;
                    }
                }
            } else {
                if (changeLog == null) {
                    // A new log is sized to the object's field count.
                    changeLog = new ChangeLog(pObject._ln_getFieldCount());
                    putChanges(pObject, changeLog, tx);
                }
                changeLog.setValue(tx.getRevision(), pIndex, pValue == null ? NULL_MARKER : pValue, pObject._ln_getFieldCount());
            }
            // changeLog is null both when none existed and after deregistering, so the flag tells
            // the transaction whether a change is still pending.
            tx.checkLockAndRegisterChange(pObject, changeLog != null);
        }
    }

    private boolean valuesEqual(Object pValue, Object pOldValue) {
        return Objects.equals(pValue, pOldValue);
    }

    @Nullable
    private Object resolveFieldValue(DefaultPersistentObject pObject, int pIndex, Revision pRevision, ChangeLog pChangeLog) {
        if (pChangeLog == null) {
            return pObject._ln_getFieldValue(pIndex);
        }
        Object changedValue = pChangeLog.getValue(pRevision, pIndex);
        if (changedValue != null) {
            return changedValue == NULL_MARKER ? null : changedValue;
        }
        return pObject._ln_getFieldValue(pIndex);
    }

}
