/*
 * Stores a map within a snapshot, with the key type held as the inherited generic type and the
 * value type kept separately. put and putAll check keys and values against these types before
 * writing. The key-set and values views are read-only wrappers. For graph traversal, getMembers
 * flattens the map into a sequence that alternates each key with its value.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.iterate.ObjectIterator;
import com.lucanet.base.collection.iterate.underthehood.AbstractObjectIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.snapshot.api.MapInstance;
import ln.imdb.snapshot.api.Type;
import ln.imdb.snapshot.impl.PendingReferences.PendingReference;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a map within the snapshot.
 */
class SnapshotMap extends SequenceInstanceImpl implements MapInstance {
  /**
   * An instance of the class the definition names, built with an empty argument array; a class
   * that does not implement Map fails with ClassCastException.
   */
  private final Map<Object, Object> entries;
  private final Type valueType;

  SnapshotMap(ClassDefinitionBase clazz, Type keyType, Type valueType) {
    // The key type becomes getGenericType(), which checkEntry uses for keys.
    super(clazz, keyType);
    this.valueType = valueType;
    this.entries = (Map<Object, Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
  }

  SnapshotMap(Int32 id, ClassDefinitionBase clazz, Type keyType, Type valueType) {
    super(id, clazz, keyType);
    this.valueType = valueType;
    this.entries = (Map<Object, Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
  }

  @Override
  public Type getGenericValueType() {
    return valueType;
  }

  @Override
  public AbstractObjectIterable<Object> getMembers() {
    return new AbstractObjectIterable<Object>() {
      public int size() {
        return entries.size();
      }

      @Override
      public @NotNull ObjectIterator<Object> iterator() {
        // yields each entry's key followed by its value
        return new ObjectIterator<Object>() {
          // Caches the entry in hasNext so repeated hasNext calls do not advance the iterator; it
          // returns to null once the entry's value has been returned.
          private final Iterator entryIterator = entries.entrySet().iterator();
          private Map.Entry currentEntry;
          private boolean expectingKey = true;

          @Override
          public boolean hasNext() {
            if (currentEntry != null) {
              return true;
            }

            if (!entryIterator.hasNext()) {
              return false;
            }

            currentEntry = (Map.Entry) entryIterator.next();
            return true;
          }

          @Override
          public Object next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }

            // Example: for {a=1, b=2} in that iteration order, next yields a, 1, b, 2. The flag
            // toggles so each entry is read twice, key then value, and is released only after the
            // value.
            if (expectingKey) {
              expectingKey = false;
              return currentEntry.getKey();
            }

            Object value = currentEntry.getValue();
            currentEntry = null;
            expectingKey = true;
            return value;
          }
        };
      }
    };
  }

  @Override
  protected TypeKind getClassType() {
    return TypeKind.MAP;
  }

  private void checkEntry(Object key, Object value) {
    // throws if the key or the value does not fit its generic type
    getGenericType().checkIsValidValue(key);
    valueType.checkIsValidValue(value);
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return entries.containsValue(value);
  }

  @Override
  public Object get(Object key) {
    return entries.get(key);
  }

  @Override
  public Object put(Object key, Object value) {
    // If either the key or the value is a PendingReference, neither is checked, so a real key
    // paired with a pending value is stored unchecked.
    if (!(key instanceof PendingReference) && !(value instanceof PendingReference)) {
      checkEntry(key, value);
    }
    return entries.put(key, value);
  }

  @Override
  public Object remove(Object o) {
    return entries.remove(o);
  }

  @Override
  public void putAll(@NotNull Map<?, ?> m) {
    // Every entry is checked before any is inserted, so one invalid entry leaves the map
    // unchanged; PendingReference entries are not exempt here.
    for (Entry<?, ?> entry : m.entrySet()) {
      checkEntry(entry.getKey(), entry.getValue());
    }
    entries.putAll(m);
  }

  @Override
  public void clear() {
    entries.clear();
  }

  @Override
  public @NotNull Set<Object> keySet() {
    // A read-only view over the live key set: it reflects later puts and removals, but removing
    // through it throws UnsupportedOperationException.
    return Collections.unmodifiableSet(entries.keySet());
  }

  @Override
  public @NotNull Collection<Object> values() {
    return Collections.unmodifiableCollection(this.entries.values());
  }

  @Override
  public @NotNull Set<Entry<Object, Object>> entrySet() {
    return Collections.unmodifiableSet(this.entries.entrySet());
  }

}
