/*
 * Keeps a non-unique index from the value of one named field to the persistent objects that hold
 * that value. Each key maps to a list of its values. getOrAdd appends to that list, remove takes
 * the value out and drops the key once its list is empty, and the queries read the same map. keyOf
 * is the one place a key is derived: it reads the field by name through the object's field
 * accessors, so add and remove only match while that field keeps the value it had when added. The
 * _ln_ methods expose the map and the field name as persistent fields 0 and 1; owner is transient
 * and is not among them.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;

public class MapBasedSingleKeyIndex<K,V> extends DefaultPersistentObject implements SingleKeyIndex<K,V>, DefaultObjectGraphMember {
    @Transient
    private transient PersistentObject<?> owner;
    /**
     * Each list holds the values sharing one key; getOrAdd and remove between them keep every list
     * non-empty, so no key maps to an empty list.
     */
    private PersistentMap<K,PersistentList<V>> objectMap = new PersistentHashMap<>();

    private String fieldName;

    public MapBasedSingleKeyIndex(Class<V> clazz, String fieldName) {
        // This check is what lets keyOf cast every value to DefaultPersistentObject.
        if (!DefaultPersistentObject.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException("MapBasedIndex with PersistentObjects only");
        }
        this.fieldName = fieldName;
    }

    @Override
    public V getOrAdd(V value) {
        K key = keyOf(value);
        PersistentList<V> list = objectMap.get(key);
        if (list == null) {
            list = new PersistentArrayList<>();
            objectMap.put(key, list);
        }
        // Nothing checks for an existing equal value, so adding the same object twice stores it
        // twice and size counts it twice.
        list.add(value);
        return value;
    }

    @Override
    public void remove(V value) {
        K key = keyOf(value);
        PersistentList<V> list = objectMap.get(key);
        // Fails when the key has no list or the list lacks the value, as when the indexed field
        // changed after the value was added and keyOf now gives another key.
        if (!(list != null && list.remove(value))) {
            throw new IllegalStateException("Removed value '" + value + "' from index '" + this + "' that was not registered or whos indexed values may have changed!");
        }

        // Dropping the emptied list keeps isPresent, which tests only for the key, from reporting
        // a key that has no values.
        if (list.isEmpty()) {
            PersistentList<V> removed = objectMap.remove(key);
            assert removed != null && removed.isEmpty() : "inconsistency while removing element: " + value;
        }
    }


    @Override
    public Iterator<V> getElements(K key) {
        PersistentList<V> list = objectMap.get(key);
        if (list == null) {
            return IteratorUtil.getEmptyIterator();
        }
        return list.iterator();
    }

    @Override
    public Iterator<V> getAllElements() {
        // The wrapper turns the iterator over per-key lists into one over the values they hold.
        return new IteratorUtil.WrapperIterator<V>(objectMap.values().iterator());
    }

    @Override
    public boolean isPresent(V value) {
        // True when any value shares this value's key, not only when this exact object is indexed.
        final K key = keyOf(value);
        return objectMap.containsKey(key);
    }

    @Override
    public int size() {
        // Counts the values inside the lists, one list per key.
        int size = 0;
        for (PersistentList<V> list : objectMap.values()) {
            size += list.size();
        }
        return size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on field " + fieldName;
    }

    @Override
    public PersistentObject<?> getOwner() {
        return owner;
    }

    @Override
    public void setOwner(PersistentObject owner) {
        // The map is made a child of this index, and this index a child of the given owner.
        objectMap.setOwner(this);
        this.owner = owner;
    }

    @Override
    public int _ln_getFieldCount() {
        // Must match the cases of the three switches below: index 0 is objectMap, 1 is fieldName.
        return 2;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return objectMap;
            case 1:
                return fieldName;
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                objectMap = (PersistentMap<K, PersistentList<V>>) value;
                return;
            case 1:
                fieldName = (String) value;
                return;
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "objectMap";
            case 1:
                return "fieldName";
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        return false;
    }

    private K keyOf(V value) {
        DefaultPersistentObject defaultPersistentObject = (DefaultPersistentObject) value;
        // Looks up the field's index by name, then reads that field; for fieldName "email" the key
        // is the value of the object's email field.
        return (K) defaultPersistentObject._ln_getFieldValue(
                defaultPersistentObject._ln_getFieldIndex(fieldName)
        );
    }

    /**
     * Field initializers still run after super, so objectMap starts empty and fieldName stays null
     * until _ln_setFieldValue sets them.
     */
    public MapBasedSingleKeyIndex(LogConstructorElement elem) {
        super(elem);
    }
    public MapBasedSingleKeyIndex(InstanceConstructorElement elem) {
        super(elem);
    }
}
