/*
 * Stores a set within a snapshot behind the SetInstance interface, backed by an instance of the
 * class its definition names. add and addAll check each element against the generic type before
 * inserting, and null always passes. Removals, queries and iteration go straight to the backing
 * set.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.iterate.ObjectIterator;
import com.lucanet.base.collection.iterate.underthehood.AbstractObjectIterable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.snapshot.api.SetInstance;
import ln.imdb.snapshot.api.Type;
import ln.imdb.snapshot.impl.PendingReferences.PendingReference;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a set within the snapshot.
 */
class SnapshotSet extends SequenceInstanceImpl implements SetInstance {
  /**
   * Built with an empty argument array; a class that does not implement Set fails with
   * ClassCastException.
   */
  private final Set<Object> elements;

  SnapshotSet(ClassDefinitionBase clazz, Type genericType) {
    super(clazz, genericType);

    elements = (Set<Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
  }

  SnapshotSet(Int32 id, ClassDefinitionBase clazz, Type genericType) {
    super(id, clazz, genericType);

    elements = (Set<Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
  }

  @Override
  public AbstractObjectIterable<Object> getMembers() {
    return new AbstractObjectIterable<Object>() {
      public int size() {
        return elements.size();
      }

      @Override
      public @NotNull ObjectIterator<Object> iterator() {
        return new ObjectIterator<Object>() {
          // Forwards to the backing set's iterator, so remove through getMembers deletes from this
          // set directly.
          private final Iterator delegate = elements.iterator();

          @Override
          public boolean hasNext() {
            return delegate.hasNext();
          }

          @Override
          public Object next() {
            return delegate.next();
          }

          @Override
          public void remove() {
            delegate.remove();
          }
        };
      }
    };
  }

  @Override
  protected TypeKind getClassType() {
    return TypeKind.SET;
  }

  private void checkElementType(Object element) {
    // throws if the element does not fit the generic type
    getGenericType().checkIsValidValue(element);
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public boolean isEmpty() {
    return elements.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return elements.contains(o);
  }

  @Override
  public @NotNull Iterator<Object> iterator() {
    // Returns the backing iterator itself, so its remove changes this set directly; removal needs
    // no type check.
    return elements.iterator();
  }

  @Override
  public @NotNull Object[] toArray() {
    return elements.toArray();
  }

  @Override
  public @NotNull Object[] toArray(@NotNull Object[] a) {
    return elements.toArray(a);
  }

  @Override
  public boolean add(Object element) {
    // Values of the PendingReference type skip the check; every other element except null must fit
    // the generic type.
    if (!(element instanceof PendingReference)) {
      checkElementType(element);
    }
    return elements.add(element);
  }

  @Override
  public boolean remove(Object o) {
    return elements.remove(o);
  }

  @Override
  public boolean containsAll(@NotNull Collection<?> c) {
    return elements.containsAll(c);
  }

  @Override
  public boolean addAll(@NotNull Collection<?> c) {
    // All elements are checked before any is added, so a single invalid one leaves the set
    // unchanged; PendingReference values are checked here too.
    for (Object element : c) {
      checkElementType(element);
    }
    return elements.addAll(c);
  }

  @Override
  public boolean retainAll(@NotNull Collection<?> c) {
    return elements.retainAll(c);
  }

  @Override
  public boolean removeAll(@NotNull Collection<?> c) {
    return elements.removeAll(c);
  }

  @Override
  public void clear() {
    elements.clear();
  }
}
