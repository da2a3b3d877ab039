/*
 * Keeps a multi-key index as a base state plus per-revision change sets held in changesByRevision
 * by a ListIndexChanges subclass, specialised for change sets split at keyPositions. Each change
 * set is a CachedTreeMultiKeyIndexChanges. Size and iteration for a revision take the newest
 * change set at or before it and go through getOrCompute, with the base class computation as the
 * fallback. changesFor calls compactHistory to clear older caches every few new entries or when
 * memory is low. The log carries the key positions ahead of the base record data, and they are
 * read back in the same order.
 */
package ln.imdb.persistent.indices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.TransactionUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

public class TreeChangeListBasedMultiKeyIndex<E> extends AbstractListBasedMultiKeyIndex<E>
    implements DefaultObjectGraphMember {

  /**
   * Compaction runs when changesFor adds an entry and the history size modulo this value is one
   * less than it, that is at sizes 6, 13, 20 and so on.
   */
  private static int compactionStep = 7;
  private static long maxRevisionAge = 1_000_000_000L;
  /**
   * This is compared with IndexUtils.availableMemory(); below it, any changesFor call that returns
   * a cached change set compacts, even if no entry was added.
   */
  static volatile long lowMemoryThreshold = 1_000_000_000L;
  private int[] keyPositions;
  private TreeChangeListManager<E> changeManager = new TreeChangeListManager<>();

  public TreeChangeListBasedMultiKeyIndex(Class<E> type, int[] keyPositions, String ... fields) {
    super(type, fields);
    this.keyPositions = Arrays.copyOf(keyPositions, keyPositions.length);
    // Only a field count of exactly one is rejected by this check.
    if(fields.length == 1)
      throw new IllegalArgumentException("Use MapChangeListBasedSingleKeyIndex if you have only a single key");
  }

  public TreeChangeListBasedMultiKeyIndex(LogConstructorElement element) {
    super(element);
  }

  public TreeChangeListBasedMultiKeyIndex(InstanceConstructorElement element) {
    super(element);
  }

  @Override
  public TreeChangeListManager<E> _ln_getChangeManager(Transaction transaction) {
    return changeManager;
  }

  @Override
  protected void checkIsValidRequest(Object[] fieldValues) {
    for(int pos : keyPositions) {
      if(fieldValues.length==pos)
        return;
    }
    StringBuilder b = new StringBuilder();
    b.append("Invalid request in ListBasedMultiKeyIndex. Only the first ");
    // For positions {1, 2, 3} the separators give "1, 2, or 3": ", " is added while i < length -
    // 2, ", or " is added before the last position, and nothing follows it.
    for(int i = 0; i<keyPositions.length; i++) {
      b.append(keyPositions[i]);
      if(i<keyPositions.length-2)
        b.append(", ");
      else if(i<keyPositions.length-1)
        b.append(", or ");
    }
    b.append(" field values are allowed to be passed to getElements(...)!");
    throw new IllegalArgumentException(b.toString());
  }

  //---------------------------------------------------------------------------------------------

  int[] getKeyPositions() {
    return keyPositions;
  }

  void setKeyPositions(int[] keyPositions) {
    this.keyPositions = Arrays.copyOf(keyPositions, keyPositions.length);
  }

  //---------------------------------------------------------------------------------------------

  private static final class TreeChangeListManager<T>
    extends ListIndexChanges<T> {

    @Override
    protected TreeMultiKeyIndexChanges<T> createChanges(AbstractListBasedMultiKeyIndex<T> index, Supplier<MultiKeyIndexChanges<T>> prev, Transaction tx) {
      // The overrides below cast changesByRevision entries to this class, so they rely on change
      // sets being created here.
      return new CachedTreeMultiKeyIndexChanges<>((TreeChangeListBasedMultiKeyIndex<T>)index, prev, tx);
    }

    @Override
    protected void doFillLog(AbstractListBasedMultiKeyIndex<T> index, WriteLogHandler log, boolean skipFields) throws IOException {
      TreeChangeListBasedMultiKeyIndex<T> theIndex = (TreeChangeListBasedMultiKeyIndex<T>) index;
      if(!skipFields) {
        int[] keyPositions = theIndex.getKeyPositions();
        // The count comes first and then the positions, so {1, 3} is written as 2, 1, 3 ahead of
        // the base data; doApply reads them in the same order.
        log.writeInteger(keyPositions.length);
        for(int i : keyPositions)
          log.writeInteger(i);
      }
      super.doFillLog(index,log,skipFields);
    }

    @Override
    protected void doApply(AbstractListBasedMultiKeyIndex<T> index, ReadLogHandler log, boolean skipFields) throws IOException {
      TreeChangeListBasedMultiKeyIndex<T> theIndex = (TreeChangeListBasedMultiKeyIndex<T>) index;
      if(!skipFields) {
        int len = log.readInteger();
        int[] keyPositions = new int[len];
        for(int i = 0; i<len; i++) {
          keyPositions[i] = log.readInteger();
        }
        theIndex.setKeyPositions(keyPositions);
      }
      super.doApply(index,log,skipFields);
    }

    @Override
    protected int getAggregatedSize(int currentSize, Transaction transaction) {
      // This is the newest change set at or before the transaction's revision; if there is none,
      // no changes are visible and currentSize stands.
      Map.Entry<Revision,MultiKeyIndexChanges<T>> entry = changesByRevision.floorEntry(transaction.getRevision());
      if(entry == null) {
        return currentSize;
      }
      CachedTreeMultiKeyIndexChanges<T> changes = (CachedTreeMultiKeyIndexChanges<T>) entry.getValue();
      // With a cached state, size is currentSize plus the cached additions minus keysOf(state),
      // which is the set the iterators treat as removals, plus this set's own entries minus its
      // removals. For example 10 + 3 - 1 + 2 - 1 = 13. Without a cached state, the base class
      // computes the size.
      return changes.getOrCompute(state -> 
          currentSize + changes.sizeOf(state) - changes.keysOf(state).size() + changes.size() - changes.removedValues().size(), 
          () -> super.getAggregatedSize(currentSize, transaction));
    }

    @Override
    protected Iterator<T> getAggregatedRevisionIterator(AbstractListBasedMultiKeyIndex<T> index, Revision revision, Iterator<T> baseIter) {
      Map.Entry<Revision,MultiKeyIndexChanges<T>> entry = changesByRevision.floorEntry(revision);
      if(entry == null) {
        return baseIter;
      }
      CachedTreeMultiKeyIndexChanges<T> changes = (CachedTreeMultiKeyIndexChanges<T>) entry.getValue();
      // Two layers: the cached state is applied to the base iterator, then this change set's own
      // additions and removals are applied on top.
      return changes.getOrCompute(state -> IndexUtils.createAddRemoveIterator(
        IndexUtils.createAddRemoveIterator(baseIter, changes.iterateCached(state), changes.keysOf(state)), changes.iterateValues(index), changes.removedValues()),
        () -> super.getAggregatedRevisionIterator(index, revision, baseIter));
    }

    @Override
    protected Iterator<T> getAggregatedRevisionIterator(AbstractListBasedMultiKeyIndex<T> index, Revision revision, Iterator<T> baseIter, List<Object> template) {
      Map.Entry<Revision,MultiKeyIndexChanges<T>> entry = changesByRevision.floorEntry(revision);
      // If no change set exists at or before the revision, the base iterator is returned
      // unchanged.
      if(entry == null)
        return baseIter;
      CachedTreeMultiKeyIndexChanges<T> changes = (CachedTreeMultiKeyIndexChanges<T>) entry.getValue();
      // Same layering as the unfiltered iterator, but restricted to elements matching template.
      return changes.getOrCompute(state -> IndexUtils.createAddRemoveIterator(
        IndexUtils.createAddRemoveIterator(baseIter, changes.iterateMatchingCached(state, template, index), changes.keysOf(state)), changes.iterateMatching(template, index), changes.removedValues()),
          () -> super.getAggregatedRevisionIterator(index, revision, baseIter, template));
    }

    @Override
    MultiKeyIndexChanges<T> changesFor(AbstractListBasedMultiKeyIndex<T> index, Revision revision, Transaction transaction) {
      // Comparing the sizes before and after the call tells whether super.changesFor added a new
      // revision entry.
      int beforeSize = changesByRevision.size();
      CachedTreeMultiKeyIndexChanges<T> changes = (CachedTreeMultiKeyIndexChanges<T>) super.changesFor(index, revision, transaction);
      int afterSize = changesByRevision.size();
      // A call that grows the history to 13 entries compacts, because 13 % 7 == 6; one that grows
      // it to 12 does not, unless memory is low.
      if(changes.isCached() && (afterSize > beforeSize && afterSize % compactionStep == compactionStep - 1 || IndexUtils.availableMemory() < lowMemoryThreshold)) {
        // make sure to clear old caches
        compactHistory();
      }
      return changes;
    }

    private void compactHistory() {
      // This needs a current write transaction whose revision is both the newest history entry and
      // the newest uncommitted revision, as the assertions check.
      WriteTransaction transaction = WriteTransaction.current();
      ModuleIMDB imdb = transaction.getIMDB();
      List<Integer> uncommitted = new ArrayList<>(TransactionUtil.getUncommittedRevisions(imdb));
      // The inclusive head map gives every change set up to and including this transaction's
      // revision, oldest first.
      List<Map.Entry<Revision,MultiKeyIndexChanges<T>>> history = new ArrayList<>(changesByRevision.headMap(transaction.getRevision(), true).entrySet());
      assert !uncommitted.isEmpty();
      assert !history.isEmpty();
      assert history.get(history.size() - 1).getKey().equals(transaction.getRevision());
      assert uncommitted.get(uncommitted.size() - 1).equals(transaction.getRevision().getRevisionID());
      // per uncommitted revision keep the newest cache and clear the older ones down to the previous uncommitted revision
      for(int uncommittedI = uncommitted.size() - 1, historyI = history.size() - 1; uncommittedI >= 0 && historyI >= 0; uncommittedI--) {
        int rev = uncommitted.get(uncommittedI);
        Map.Entry<Revision,MultiKeyIndexChanges<T>> changes = history.get(historyI);
        assert changes.getKey().getRevisionID() <= rev;
        // The value is -1 when there is no older uncommitted revision, so every remaining older
        // entry is cleared.
        int maxRev = uncommittedI - 1 >= 0 ? uncommitted.get(uncommittedI - 1) : -1;
        for(historyI--; historyI >= 0; historyI--) {
          Map.Entry<Revision,MultiKeyIndexChanges<T>> entry = history.get(historyI);
          if(entry.getKey().getRevisionID() <= maxRev) break;
          ((CachedTreeMultiKeyIndexChanges<T>) entry.getValue()).clearCache();
        }
      }
    }

  }
}
