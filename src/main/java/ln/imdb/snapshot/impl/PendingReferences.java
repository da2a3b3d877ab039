/*
 * Fills in references to objects that are not created yet: each PendingReference stands for one
 * slot in an owner object and waits for the object with a given id. The slot can be a member, a
 * field, a list or array position, a set element, or a map key or value. addPending files a
 * reference under the awaited id and counts it against its owner's id. resolvePending, called once
 * an object with an id exists, writes that object into each waiting slot it may fill; when an
 * owner's count drops to zero, it recursively resolves references to that owner. References whose
 * pendingReferencesAllowed is false are held back while the created object still has unfilled
 * references of its own, and several kinds sit in their owner as a placeholder that is later
 * swapped for the real object.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.list.WList;
import com.lucanet.base.collection.map.WMap;
import com.lucanet.base.collection.set.WSet;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_reflection.IMDBAndServletInternalReflectionUtil;
import ln.imdb.persistent.collections.PersistentCollection;
import ln.imdb.persistent.indices.Index;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.ObjectGraphMember;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;

/**
 * Keeps references to objects that are not created yet and fills them in
 * once the referenced object exists.
 */
final class PendingReferences {

    /**
     * Maps an awaited object id to the references waiting for it; an entry stays while any of its
     * references is held back and is removed once its list is empty.
     */
    private final Map<Integer, List<PendingReference>> pendingByID = new HashMap<>();

    /**
     * Maps an owner id to the number of its references not yet filled; an owner with an entry here
     * is incomplete, and a count of zero is never stored.
     */
    private final Map<Integer, Integer> pendingCounts = new HashMap<>();

    /**
     * True only when no reference is waiting and no owner is incomplete.
     */
    boolean isEmpty() {
        return pendingCounts.isEmpty() && pendingByID.isEmpty();
    }

    boolean hasPendingOwner(Integer ownerID) {
        return pendingCounts.containsKey(ownerID);
    }

    /**
     * Registers one reference awaiting id and raises its owner's count, so an owner with two
     * missing fields has count 2 after two calls; a reference registered twice is counted twice.
     */
    void addPending(Integer id, PendingReference pendingReference) {
        // A null id is rejected here, before either map changes.
        Objects.requireNonNull(id);
        pendingByID.computeIfAbsent(id, i -> new LinkedList<>())
            .add(pendingReference);
        Integer ownerID = pendingReference.getOwnerID();
        pendingCounts.merge(ownerID, 1, Integer::sum);
    }

    /**
     * Example: owner 1 awaits ids 5 and 6, so pendingCounts holds {1=2}; resolvePending(5, x)
     * fills one slot and leaves {1=1}, then resolvePending(6, y) drops the entry and calls
     * resolvePending(1, owner), which fills the slots waiting for owner 1.
     */
    void resolvePending(int id, Object object) {
        List<PendingReference> pending = pendingByID.get(id);
        if (pending != null) {
            for (Iterator<PendingReference> it = pending.iterator();
                 it.hasNext();) {
                PendingReference ref = it.next();
                // A reference that disallows pending references is skipped while the created
                // object itself still has unfilled references; it stays in the list and is filled
                // by the recursive call made when that object's count reaches zero.
                if (!ref.pendingReferencesAllowed() && hasPendingOwner(id)) {
                    continue;
                }
                ref.objectCreated(object);
                // Removing through the iterator keeps iteration valid, and each filled reference
                // lowers its owner's count exactly once.
                it.remove();
                int ownerID = ref.getOwnerID();
                Object owner = ref.getOwner();
                // The owner's count is present because addPending raised it when this reference
                // was registered.
                int count = pendingCounts.get(ownerID) - 1;
                if (count == 0) {
                    // the owner is complete now, so references to it can be resolved too
                    pendingCounts.remove(ownerID);
                    resolvePending(ownerID, owner);
                }
                else {
                    pendingCounts.put(ownerID, count);
                }
            }
            // Held-back references keep the list, and so the id, for a later call.
            if (pending.isEmpty()) {
                pendingByID.remove(id);
            }
        }
    }

    /**
     * One waiting slot in an owner object.
     */
    interface PendingReference {

        void objectCreated(Object object);

        /**
         * When false, resolvePending fills this slot only after the created object has no unfilled
         * references of its own.
         */
        boolean pendingReferencesAllowed();

        /**
         * Identifies the owner in pendingCounts and for the recursive resolve once the owner is
         * complete.
         */
        int getOwnerID();

        Object getOwner();
    }

    /**
     * Holds the owner and its id for every reference kind; subclasses write into owner.
     */
    abstract static class AbstractPendingReference<E> implements PendingReference {

        protected final E owner;

        private final int ownerID;

        AbstractPendingReference(E owner, int ownerID) {
            this.owner = owner;
            this.ownerID = ownerID;
        }

        @Override
        public int getOwnerID() {
            return ownerID;
        }

        @Override
        public Object getOwner() {
            return owner;
        }
    }

    /**
     * Fills a named member of an ObjectGraphMember through setMemberValue.
     */
    static final class MemberPendingReference
        extends AbstractPendingReference<ObjectGraphMember> {

        private final String memberName;

        MemberPendingReference(ObjectGraphMember member,
                               String memberName, int ownerID) {
            super(member, ownerID);
            this.memberName = memberName;
        }

        @Override
        public void objectCreated(Object object) {
            owner.setMemberValue(memberName, object);
        }

        /**
         * Members of persistent collections, persistent maps and indices wait for a complete
         * object; other members take it at once.
         */
        @Override
        public boolean pendingReferencesAllowed() {
            return !(owner instanceof PersistentCollection ||
                     owner instanceof PersistentMap ||
                     owner instanceof Index);
        }
    }

    /**
     * Adds the created object to a plain Set, only once that object is complete.
     */
    static final class SetPendingReference
        extends AbstractPendingReference<Set> {

        SetPendingReference(Set set, int ownerID) {
            super(set, ownerID);
        }

        @Override
        public void objectCreated(Object o) {
            owner.add(o);
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return false;
        }
    }

    /**
     * Expects this reference to sit in the list as a placeholder; objectCreated finds it by
     * identity and overwrites it in place, so the list keeps its order.
     */
    static final class ListPendingReference
        extends AbstractPendingReference<List> {

        ListPendingReference(List list, int ownerID) {
            super(list, ownerID);
        }

        @Override
        public void objectCreated(Object object) {
            // The loop has no end test, so the placeholder must be present; otherwise next()
            // throws NoSuchElementException.
            for(ListIterator it = owner.listIterator();; ) {
                if (it.next() == this) {
                    it.set(object);
                    break;
                }
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return true;
        }
    }

    /**
     * Appends itself to a WList as a placeholder when constructed and later replaces the element
     * at that same index.
     */
    static final class WListPendingReference
        extends AbstractPendingReference<WList> {

        private final int index;

        WListPendingReference(WList list, int ownerID, int index) {
            super(list, ownerID);
            this.index = index;
            // index must equal the current size, so the placeholder goes at the end, e.g. index 3
            // for a list holding three elements.
            assert index == list.size();
            // A list with a delegate is changed in its delegate object rather than through
            // injectAt on the wrapper.
            if (SnapshotUtil.hasDelegate(list)) {
                setInWrapper(list, index, this, false);
            } else {
                list.injectAt(index, this);
            }
        }

        @Override
        public void objectCreated(Object object) {
            // Replacing by position relies on the placeholder still being at index.
            if (SnapshotUtil.hasDelegate(owner)) {
                setInWrapper(owner, index, object, true);
            } else {
                owner.replaceAt(index, object);
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return true;
        }
    }

    /**
     * Works like SetPendingReference for a WSet, writing into the delegate when the set has one.
     */
    static final class WSetPendingReference extends AbstractPendingReference<WSet> {

        WSetPendingReference(WSet set, int ownerID) {
            super(set, ownerID);
        }

        @Override
        public void objectCreated(Object o) {
            if (SnapshotUtil.hasDelegate(owner)) {
                injectIntoDelegate(o);
            } else {
                owner.inject(o);
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return false;
        }

        private void injectIntoDelegate(Object o) {
            Object delegate = IMDBAndServletInternalReflectionUtil.getFieldValue(owner, "delegate");
            addToSet(delegate, o);
        }
    }

    /**
     * Fills the field named key: a CollectionInstanceBase gets the value forced into its value
     * map, any other owner has the field set by reflection.
     */
    static final class FieldPendingReference extends AbstractPendingReference<Object> {

        private final String key;

        FieldPendingReference(Object owner, int ownerID, String field) {
            super(owner, ownerID);
            this.key = field;
        }

        @Override
        public void objectCreated(Object object) {
            if (owner instanceof CollectionInstanceBase) {
                CollectionInstanceBase collectionInstance = (CollectionInstanceBase) owner;
                WMap valueMap = collectionInstance.getValueMap();
                valueMap.force(key, object);
            }
            else {
                IMDBAndServletInternalReflectionUtil.setFieldValue(owner, key, object);
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return true;
        }
    }

    /**
     * Replaces itself in an owner that is either an array or a List; which one is fixed at
     * construction.
     */
    static final class ArrayPendingReference
        extends AbstractPendingReference<Object> {

        private final boolean isArray;

        ArrayPendingReference(Object owner, int ownerID) {
            super(owner, ownerID);
            this.isArray = owner.getClass().isArray();
        }

        @Override
        public void objectCreated(Object object) {
            if (isArray) {
                // For an array the scan is bounded, so a missing placeholder leaves the array
                // unchanged.
                for (int i = 0; i < Array.getLength(owner); i++) {
                    if (Array.get(owner, i) == this) {
                        Array.set(owner, i, object);
                        break;
                    }
                }
            }
            else {
                // For a List the loop has no end test and needs the placeholder to be present.
                for (ListIterator it = ((List) owner).listIterator();; ) {
                    if (it.next() == this) {
                        it.set(object);
                        break;
                    }
                }
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return true;
        }
    }

    /**
     * Awaits the key of one map entry; the entry is put only when both key and value have arrived,
     * in either order.
     */
    static class MapEntryPendingReference
        extends AbstractPendingReference<Map> {

        private Object key;

        /**
         * A separate flag is needed because the value itself may be null.
         */
        private boolean valueSet;

        private Object value;

        MapEntryPendingReference(Map map, int ownerID) {
            super(map, ownerID);
        }

        /**
         * If the key arrives second, it is put at once: a value v set earlier and a key k created
         * now give put(k, v).
         */
        @Override
        public void objectCreated(Object o) {
            key = o;
            if (valueSet) {
                owner.put(key, value);
            }
        }

        /**
         * Map keys are filled only with complete objects.
         */
        @Override
        public boolean pendingReferencesAllowed() {
            return false;
        }

        /**
         * Called by MapKeyPendingReference; a null key means the key has not arrived yet, so the
         * put is left to objectCreated.
         */
        void setValue(Object value) {
            valueSet = true;
            this.value = value;
            if (key != null) {
                owner.put(key, value);
            }
        }
    }

    /**
     * The same two-sided entry as MapEntryPendingReference for a WMap, written with force or
     * through the delegate.
     */
    static final class WMapEntryPendingReference
        extends AbstractPendingReference<WMap> {

        private Object key;

        private boolean valueSet;

        private Object value;

        WMapEntryPendingReference(WMap map, int ownerID) {
            super(map, ownerID);
        }

        @Override
        public void objectCreated(Object o) {
            key = o;
            if (valueSet) {
                if (SnapshotUtil.hasDelegate(owner)) {
                    putIntoDelegate(key, value);
                } else {
                    owner.force(key, value);
                }
            }
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return false;
        }

        void setValue(Object value) {
            valueSet = true;
            this.value = value;
            if (key != null) {
                if (SnapshotUtil.hasDelegate(owner)) {
                    putIntoDelegate(key, value);
                } else {
                    owner.force(key, value);
                }
            }
        }

        /**
         * Reads the wrapper's delegate field reflectively and puts the entry there.
         */
        private void putIntoDelegate(Object key, Object value) {
            Object delegate = IMDBAndServletInternalReflectionUtil.getFieldValue(owner, "delegate");
            putInMap(delegate, key, value);
        }
    }

    /**
     * Base for references that may be filled with an object that is still incomplete.
     */
    private abstract static class ValuePendingReference<E>
        extends AbstractPendingReference<E> {

        ValuePendingReference(E owner, int ownerID) {
            super(owner, ownerID);
        }

        @Override
        public boolean pendingReferencesAllowed() {
            return true;
        }
    }

    /**
     * Puts the created object as the value under a fixed key.
     */
    static final class MapValuePendingReference
        extends ValuePendingReference<Map> {

        private final Object key;

        MapValuePendingReference(Map map, int ownerID, Object key) {
            super(map, ownerID);
            this.key = key;
        }

        @Override
        public void objectCreated(Object o) {
            owner.put(key, o);
        }
    }

    static final class WMapValuePendingReference
        extends ValuePendingReference<WMap> {

        private final Object key;

        WMapValuePendingReference(WMap wMap, int ownerID, Object key) {
            super(wMap, ownerID);
            this.key = key;
        }

        @Override
        public void objectCreated(Object o) {
            if (SnapshotUtil.hasDelegate(owner)) {
                putIntoDelegate(o);
            } else {
                owner.force(key, o);
            }
        }

        private void putIntoDelegate(Object o) {
            Object delegate = IMDBAndServletInternalReflectionUtil.getFieldValue(owner, "delegate");
            putInMap(delegate, key, o);
        }
    }

    /**
     * Forwards the created object to the shared entry's setValue, which completes the entry if its
     * key is already known.
     */
    static final class MapKeyPendingReference
        extends ValuePendingReference<Map> {

        private final MapEntryPendingReference mapEntry;

        MapKeyPendingReference(Map map, int ownerID,
                               MapEntryPendingReference mapEntry) {
            super(map, ownerID);
            this.mapEntry = mapEntry;
        }

        @Override
        public void objectCreated(Object o) {
            mapEntry.setValue(o);
        }
    }

    /**
     * WMap counterpart of MapKeyPendingReference.
     */
    static final class WMapKeyPendingReference
        extends ValuePendingReference<WMap> {

        private final WMapEntryPendingReference mapEntry;

        WMapKeyPendingReference(WMap wMap, int ownerID,
                                WMapEntryPendingReference mapEntry) {
            super(wMap, ownerID);
            this.mapEntry = mapEntry;
        }

        @Override
        public void objectCreated(Object o) {
            mapEntry.setValue(o);
        }
    }


    // writes directly into the "delegate" field of a wrapping list
    private static void setInWrapper(Object wListWrapper, int index, Object value, boolean set) {
        // The delegate's type picks the call: FastList, then any List, else it is cast to WList,
        // so another type fails with ClassCastException; with set true the element at index is
        // replaced, otherwise the value is inserted there.
        Object delegate = IMDBAndServletInternalReflectionUtil.getFieldValue(wListWrapper, "delegate");
        if (delegate instanceof FastList) {
            setInFastList((FastList<Object>) delegate, index, value, set);
        } else if (delegate instanceof List) {
            setInList((List<Object>) delegate, index, value, set);
        } else {
            setInWList((WList<Object>) delegate, index, value, set);
        }
    }

    private static void setInFastList(FastList<Object> list, int index, Object value, boolean set) {
        if (set) {
            list.set(index, value);
        } else {
            list.add(index, value);
        }
    }

    private static void setInList(List<Object> list, int index, Object value, boolean set) {
        if (set) {
            list.set(index, value);
        } else {
            list.add(index, value);
        }
    }

    private static void setInWList(WList<Object> list, int index, Object value, boolean set) {
        if (set) {
            list.replaceAt(index, value);
        } else {
            list.injectAt(index, value);
        }
    }

    /**
     * Same dispatch for maps: UnifiedMap or any Map take put, anything else is cast to WMap and
     * takes force.
     */
    private static void putInMap(Object delegate, Object key, Object value) {
        if (delegate instanceof UnifiedMap) {
            UnifiedMap<Object, Object> delegateMap = (UnifiedMap<Object, Object>) delegate;
            delegateMap.put(key, value);
        }
        else if (delegate instanceof Map) {
            Map<Object, Object> delegateMap = (Map<Object, Object>) delegate;
            delegateMap.put(key, value);
        } else {
            WMap<Object, Object> delegateMap = (WMap<Object, Object>) delegate;
            delegateMap.force(key, value);
        }
    }

    /**
     * A Set takes add; anything else is cast to WSet and takes inject.
     */
    private static void addToSet(Object delegate, Object o) {
        if (delegate instanceof Set) {
            Set<Object> delegateSet = (Set<Object>) delegate;
            delegateSet.add(o);
        } else {
            WSet<Object> delegateSet = (WSet<Object>) delegate;
            delegateSet.inject(o);
        }
    }

}
