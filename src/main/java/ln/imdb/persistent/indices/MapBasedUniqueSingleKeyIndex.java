/*
 * Keeps a unique index from one named field's value to the single persistent object that holds it.
 * Adding a value whose key is already taken throws and leaves the existing entry in place, and
 * removal demands that the key map to that very object. keyOf reads the key through the object's
 * field accessors, so the indexed field must keep its value between add and remove. The
 * two-argument getOrAdd and remove let a caller pass the key directly. The map and field name are
 * persisted as fields 0 and 1; owner is transient.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;

public class MapBasedUniqueSingleKeyIndex<K,V> extends DefaultPersistentObject implements UniqueSingleKeyIndex<K,V>, DefaultObjectGraphMember {
    @Transient
    private transient PersistentObject<?> owner;
    /**
     * Each key maps to exactly one value.
     */
    private PersistentMap<K,V> objectMap = new PersistentHashMap<>();

    private String fieldName;

    public MapBasedUniqueSingleKeyIndex(Class<V> clazz, String fieldName) {
        // Makes the cast in keyOf hold for every value passed in.
        if (!DefaultPersistentObject.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException("MapBasedIndex with PersistentObjects only!");
        }
        this.fieldName = fieldName;
    }

    @Override
    public V getOrAdd(V value) {
        return getOrAdd(keyOf(value), value);
    }

    public V getOrAdd(K key, V value) {
        // A key already taken keeps its value, and this throws.
        Object existing = objectMap.putIfAbsent(key, value);
        // putIfAbsent returns null only when the key was free, so a non-null result means the key
        // is held by another value or by this same one added twice.
        if (existing != null) {
            throw new IllegalStateException("added a second object for unique index '" + this + "' for key '" + key + "' on index '" + this + "'");
        }
        return value;
    }

    @Override
    public void remove(V value) {
        remove(keyOf(value), value);
    }

    public void remove(K key, V value) {
        // On a mismatch the key's entry stays and this throws. An absent key yields null and also
        // throws.
        Object registered = objectMap.get(key);
        // Compared by reference, so an equal but distinct object counts as a mismatch.
        if (registered != value) {
            throw new IllegalStateException("inconsistency while removing element '" + value + "' with key '" + key + "' on index '" + this + "'");
        }
        objectMap.remove(key);
    }

    @Override
    public V getElement(K key) {
        // Null when no value has this key.
        return objectMap.get(key);
    }

    @Override
    public Iterator<V> getAllElements() {
        return objectMap.values().iterator();
    }

    @Override
    public boolean isPresent(V value) {
        final K key = keyOf(value);
        // True when any value holds this value's key, not only this exact object.
        return objectMap.containsKey(key);
    }

    @Override
    public int size() {
        // With one value per key, the count of values equals the count of keys.
        return objectMap.values().size();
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
        // Must match the switch cases: 0 is objectMap, 1 is fieldName.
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
                objectMap = (PersistentMap<K, V>) value;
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
        return (K) defaultPersistentObject._ln_getFieldValue(
                defaultPersistentObject._ln_getFieldIndex(fieldName)
        );
    }

    /**
     * Field initializers still run after super, so objectMap starts empty and fieldName stays null
     * until _ln_setFieldValue fills them.
     */
    public MapBasedUniqueSingleKeyIndex(LogConstructorElement elem) {
        super(elem);
    }
    public MapBasedUniqueSingleKeyIndex(InstanceConstructorElement elem) {
        super(elem);
    }
}
