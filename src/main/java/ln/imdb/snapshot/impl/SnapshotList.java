/*
 * Stores a list or an array within a snapshot as a java.util.List behind the ListInstance
 * interface. Every write that inserts or replaces an element first checks it against the generic
 * type, which lets null through. Reads and removals pass straight to the backing list. List
 * iterators are wrapped so their set and add are checked too, and subList is read-only, so no
 * writable view escapes the check.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.base.collection.iterate.ObjectIterable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import ln.base_data.num.Int32;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.snapshot.api.ListInstance;
import ln.imdb.snapshot.api.Type;
import ln.imdb.snapshot.impl.PendingReferences.PendingReference;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link ListInstance} to store the representation of a
 * list within the snapshot.
 */
class SnapshotList extends SequenceInstanceImpl implements ListInstance {
  /**
   * An ArrayList when built from an array, otherwise an instance of the class the definition
   * names.
   */
  private final List<Object> items;

  SnapshotList(ClassDefinitionBase clazz, Type genericType, @Nullable Object array) {
    super(clazz, genericType);
    if (array != null) {
      // presized to the length of the given array
      items = new ArrayList<>(Array.getLength(array));
    }
    else {
      // Builds the named class with an empty argument array; a class that does not implement List
      // fails here with ClassCastException.
      items = (List<Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
    }
  }

  SnapshotList(Int32 id, ClassDefinitionBase clazz, Type genericType, @Nullable Object array) {
    super(id, clazz, genericType);
    if (array != null) {
      items = new ArrayList<>(Array.getLength(array));
    }
    else {
      items = (List<Object>) ReflectionUtil.newInstanceForClassName(clazz.propJavaClassName().get(), new Object[0]);
    }
  }


  @Override
  public ObjectIterable<Object> getMembers() {
    return JdkCollectionBridge.asYdkObjectIterable(items);
  }

  @Override
  protected TypeKind getClassType() {
    // an array is held as a list too, but keeps the kind of its class
    return getClazz() instanceof ArrayClassDefinition ? TypeKind.ARRAY : TypeKind.LIST;
  }

  private void checkElementType(Object element) {
    // throws if the element does not fit the generic type
    getGenericType().checkIsValidValue(element);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return items.contains(o);
  }

  @Override
  public @NotNull Iterator<Object> iterator() {
    // The plain iterator is not wrapped, since its only write, remove, needs no type check.
    return items.iterator();
  }

  @Override
  public @NotNull Object[] toArray() {
    return items.toArray();
  }

  @Override
  public @NotNull Object[] toArray(@NotNull Object[] a) {
    return items.toArray(a);
  }

  @Override
  public boolean add(Object element) {
    // Values of the PendingReference type are stored unchecked. This is the only write that
    // accepts them regardless of the generic type.
    if (!(element instanceof PendingReference)) {
      checkElementType(element);
    }
    return items.add(element);
  }

  @Override
  public boolean remove(Object o) {
    return items.remove(o);
  }

  @Override
  public boolean containsAll(@NotNull Collection<?> c) {
    return items.containsAll(c);
  }

  @Override
  public boolean addAll(@NotNull Collection<?> c) {
    // All elements are checked before any is added, so one invalid element leaves the list
    // unchanged. Unlike add, PendingReference values are checked here as well.
    for (Object element : c) {
      checkElementType(element);
    }
    return items.addAll(c);
  }

  @Override
  public boolean addAll(int index, @NotNull Collection<?> c) {
    for (Object element : c) {
      checkElementType(element);
    }
    return items.addAll(index, c);
  }

  @Override
  public boolean removeAll(@NotNull Collection<?> c) {
    return items.removeAll(c);
  }

  @Override
  public boolean retainAll(@NotNull Collection<?> c) {
    return items.retainAll(c);
  }

  @Override
  public void clear() {
    this.items.clear();
  }

  @Override
  public Object get(int index) {
    return items.get(index);
  }

  @Override
  public Object set(int index, Object element) {
    checkElementType(element);
    return items.set(index, element);
  }

  @Override
  public void add(int index, Object element) {
    checkElementType(element);
    items.add(index, element);
  }

  @Override
  public Object remove(int index) {
    return items.remove(index);
  }

  @Override
  public int indexOf(Object o) {
    return items.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return items.lastIndexOf(o);
  }

  @Override
  public @NotNull ListIterator<Object> listIterator() {
    // Wrapping routes ListIterator.set and add through checkElementType.
    return new CheckedListIterator(items.listIterator());
  }

  @Override
  public @NotNull ListIterator<Object> listIterator(int index) {
    return new CheckedListIterator(items.listIterator(index));
  }

  @Override
  public @NotNull List<Object> subList(int fromIndex, int toIndex) {
    // Read-only, so writes cannot reach the backing list through the view without the type check.
    return Collections.unmodifiableList(items.subList(fromIndex, toIndex));
  }

  /**
   * Forwards navigation and remove unchanged. Only set and add are checked, before delegating, so
   * a rejected value leaves the list as it was.
   */
  private final class CheckedListIterator implements ListIterator<Object> {
    private final ListIterator<Object> delegate;

    private CheckedListIterator(ListIterator<Object> delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
      return delegate.hasNext();
    }

    @Override
    public Object next() {
      return delegate.next();
    }

    @Override
    public boolean hasPrevious() {
      return delegate.hasPrevious();
    }

    @Override
    public Object previous() {
      return delegate.previous();
    }

    @Override
    public int nextIndex() {
      return delegate.nextIndex();
    }

    @Override
    public int previousIndex() {
      return delegate.previousIndex();
    }

    @Override
    public void remove() {
      delegate.remove();
    }

    @Override
    public void set(Object value) {
      checkElementType(value);
      delegate.set(value);
    }

    @Override
    public void add(Object value) {
      checkElementType(value);
      delegate.add(value);
    }
  }
}
