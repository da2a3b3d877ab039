/*
 * Stores elements in a tree split level by level at the configured key positions, walked from root
 * at level 0 with key values taken from the comparator. getOrAdd, remove, size and full iteration
 * all go through the TreeIndexChanges manager, so results reflect the calling transaction's view.
 * insert and removeElement are the package-level operations that change the tree itself.
 * getElements checks that the number of values matches a key position, wraps the values, collects
 * matching tree values and lets the manager merge changes for those keys.
 */
package ln.imdb.persistent.indices;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.imdb.persistent.ChangeManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class TreeBasedMultiKeyIndex<E> extends AbstractMultiKeyIndex<E> implements DefaultObjectGraphMember {

  private Node<E> root = new MapInnerNode<>();

  /**
   * These are counts of leading key values at which the tree splits, and also the only query
   * lengths getElements accepts. With keys a, b, c and positions {1, 3}, one or three values are
   * accepted and two are rejected.
   */
  private int[] keyPositions;

  private TreeIndexChanges<E> changeManager = new TreeIndexChanges<>();

  public TreeBasedMultiKeyIndex(Class<E> type, int[] keyPositions, String... keys) {
    super(type, keys);
    // Positions must be non-null, non-empty and strictly ascending, with the last one equal to
    // keys.length. This is checked only when assertions are enabled.
    assert isValidKeyPositions(keyPositions, keys.length);
    // The array is copied so that later edits to the caller's array cannot change the tree layout.
    this.keyPositions = Arrays.copyOf(keyPositions, keyPositions.length);
  }

  public TreeBasedMultiKeyIndex(LogConstructorElement element) {
    super(element);
  }

  public TreeBasedMultiKeyIndex(InstanceConstructorElement element) {
    super(element);
  }

  //---------------------------------------------------------------------------------------------

  @Override
  public E getOrAdd(E element) {
    // Always returns the argument itself; no existing equal element is looked up here.
    changeManager.addElement(this, element);
    return element;
  }

  @Override
  public void remove(E element) {
    changeManager.removeElement(this, element);
  }

  @Override
  public Iterator<E> getElements(Object ... fieldValues) {
    // The count is checked first, so a wrong number of values fails with IllegalArgumentException
    // before any tree lookup.
    validateRequest(fieldValues);
    List<Object> keys = getComparator().wrapValues(fieldValues);
    return changeManager.iterateWithList(this, root.getValues(keys, keyPositions, 0), keys);
  }

  //---------------------------------------------------------------------------------------------

  @Override
  public ChangeManager _ln_getChangeManager(Transaction transaction) {
    return changeManager;
  }

  @Override
  protected Iterator<E> doGetAllElements(Transaction t) {
    return changeManager.iterate(this, root.iterator(), t);
  }

  @Override
  protected int doSize(Transaction t) {
    return changeManager.getSizeForTransaction(this,t);
  }

  //---------------------------------------------------------------------------------------------

  int[] getKeyPositions() {
    return keyPositions;
  }

  void setKeyPositions(int[] keyPositions) {
    this.keyPositions = Arrays.copyOf(keyPositions,keyPositions.length);
  }

  void insert(E element) {
    List<Object> keys = getComparator().getFieldValues(element);
    root.addElement(keys,keyPositions,0,element);
  }

  void removeElement(E element) {
    List<Object> keys = getComparator().getFieldValues(element);
    // This is false when no node holds the element under its current key values, for example when
    // a key field changed after insert and the walk reaches a different node.
    boolean removed = root.removeElement(keys,keyPositions,0,element);
    if(!removed)
      throw new IllegalStateException("removed an element '"+element+"' that was not registered on this index '"+this+"' or whos values may have changed!");
  }

  int countElements() {
    return root.size();
  }

  //---------------------------------------------------------------------------------------------

  private void validateRequest(Object[] values) {
    for(int pos : keyPositions) {
      if(values.length==pos)
        return;
    }
    StringBuilder b = new StringBuilder();
      b.append("Invalid request in NewListBasedIndex. Only the first ");
    for(int i = 0; i< keyPositions.length; i++) {
      b.append(keyPositions[i]);
      if(i<keyPositions.length-1)
        b.append(", ");
    }
    b.append(" are allowed to pass to getElements(...)");
    throw new IllegalArgumentException(b.toString());
  }

  private boolean isValidKeyPositions(int[] keyPositions, int maxKey) {
    if(keyPositions==null)
      return false;
    if(keyPositions.length==0)
      return false;
    // Positions must be strictly ascending, so {1, 1, 3} fails at i = 1.
    for(int i=1; i<keyPositions.length; i++) {
      if(keyPositions[i-1] >= keyPositions[i])
        return false;
    }
    // The last position must be maxKey: a leaf at the last level cannot be split further, and
    // isPresent passes every key.
    return keyPositions[keyPositions.length-1]==maxKey;
  }

}
