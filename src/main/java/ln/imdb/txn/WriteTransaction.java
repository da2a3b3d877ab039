package ln.imdb.txn;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import ln.base_binding.ObservableValue;
import ln.base_data.exception.LNRuntimeException;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.DatabaseException;
import ln.imdb.DatabaseStates;
import ln.imdb.DatabaseTransactionHandler;
import ln.imdb.ModuleIMDB;
import ln.imdb.RenamingInstruction;
import ln.imdb.Revision;
import ln.imdb.SwapSpaceManager;
import ln.imdb.TransactionBlockHandler;
import ln.imdb.locking.LockOwner;
import ln.imdb.locking.Lockable;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.search.LNField;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specific Transaction that does changes to objects.
 * <p>
 * Extends the standard Transaction so it can handle change logging and persisting of changed objects.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class WriteTransaction extends Transaction {

  public enum ExecutionPriority {
    HIGH, NORMAL, LOW;
  }
  //the highest LNID allocated within this transaction
  private final AtomicInteger lnidCounter = new AtomicInteger();

  //the RenamingInstruction set for this transaction, if any
  @Nullable
  private RenamingInstruction renamingInstruction;

  //the objects changed within this transaction mapped from their lnid
  private final Map<Integer, PersistentObject> changedObjects = new ConcurrentHashMap<>();
  //the ObservableValues created within this transaction mapped from their lnid
  private final Map<Integer, ObservableValue> changedValues = new ConcurrentHashMap<>();

  //the FullTextSearchables that were changed in this transaction mapped from their lnid
  private final Map<Integer, FullTextSearchable> changedSearchables = new ConcurrentHashMap<>();

  //the LNFields that should be deleted from the search index. it's a map with the same instance as key and value
  private final Map<LNField, LNField> objectsToDeleteFromSearchIndex = new ConcurrentHashMap<>();

  private WriteRevision revision;

  private final ExecutionPriority priority;

  //the owner whose locks this transaction may use; can only be set once
  private LockOwner lockOwner;

  public static WriteTransaction current() {
    Transaction transaction = Transaction.current();
    // Also throws when there is no current transaction, since instanceof is false for null.
    if (!(transaction instanceof WriteTransaction)) {
      throw new IllegalStateException("txn '" + transaction + "' is not a WriteTransaction");
    }
    return (WriteTransaction) transaction;
  }

  public WriteTransaction(ModuleIMDB database, DatabaseTransactionHandler databaseTransactionHandler, SwapSpaceManager swapSpaceManager, String name, int id, Transaction parent, ExecutionPriority priority, @NotNull ReentrantLock commitLock) {
    super(database, databaseTransactionHandler, swapSpaceManager, name, id, parent, commitLock);
    this.priority = priority;
  }

  public ExecutionPriority getPriority() {
    return priority;
  }

  @Override
  protected void acquireDataLockForExecution() {
    getDatabaseTransactionHandler().acquireDataLock(false);
  }

  @Override
  protected void releaseDataLockForExecution() {
    getDatabaseTransactionHandler().releaseDataLock(false);
  }

  /**
   * Returns the write revision instance of this transaction.
   */
  @Override
  public Revision getRevision() {
    return revision;
  }

  /**
   * Allocates an LNID for a newly generated object
   */
  @Override
  public int newInstance(PersistentObject newInstance) {
    if (!running()) {
      throw new IllegalStateException("WriteTransaction is not running! PersistentObject creation is only allowed during running WriteTransactions!");
    }
    // The limit is checked before incrementing, so a counter already at Transaction.getLastLnid()
    // throws LnidLimitException and the counter is left unchanged. The function may run more than
    // once under contention, so it must not have side effects beyond throwing.
    int lnid = lnidCounter.updateAndGet(prev -> {
      if (prev >= Transaction.getLastLnid()) {
        throw new LnidLimitException();
      }
      // A counter of -1 skips 0, so the first LNID handed out is 1. Otherwise, for example, 1000
      // becomes 1001.
      return prev == -1 ? 1 : prev + 1;
    });

    if (newInstance instanceof FullTextSearchable) {
      addChangedSearchable(lnid, (FullTextSearchable) newInstance);
    }
    if (newInstance instanceof ObservableValue) {
      changedValues.put(lnid, (ObservableValue) newInstance);
    }
    return lnid;
  }

  public final void setLockOwner(LockOwner owner) {
    // Passing null leaves the owner unset, so a later call can still set it.
    if (this.lockOwner != null) {
      throw new IllegalArgumentException("LockOwner can only be set once! " + this.lockOwner + ", " + owner);
    }
    this.lockOwner = owner;
  }

  @Override
  protected final void preCommit() {
    // Invalid observables are read before super.preCommit. This covers both changed objects and
    // observables created in this transaction.
    validateObservables();
    super.preCommit();
  }

  /**
   * Does the commit with logging the changes.
   */
  @Override
  protected final boolean doCommit() throws DatabaseException {
    registerToThread(this);
    boolean log = false;
    try {
      setTransactionState(DatabaseStates.TransactionState.RUNNING);
      try {
        //logs only if there is something to write
        if (getSwapSpaceManager().swapToDisc(revision) || !changedObjects.isEmpty() || renamingInstruction != null
            || !objectsToDeleteFromSearchIndex.isEmpty()) {
          log = doLog();
        }
      } finally {
        // State goes to DONE even when logging throws. The current revision is only advanced when
        // doLog returned normally.
        setTransactionState(DatabaseStates.TransactionState.DONE);
      }
      getDatabaseTransactionHandler().setCurrentRevision(revision);
    } finally {
      deRegisterFromThread(this);
    }
    // Runs after the thread is deregistered and only if the block above did not throw.
    super.doCommit();
    return log;
  }

  public void beginning() {
    // Only checked when assertions are enabled.
    assert getTransactionState() == DatabaseStates.TransactionState.IDLE : "Can't begin transaction that is not " + DatabaseStates.TransactionState.IDLE;
    setTransactionState(DatabaseStates.TransactionState.BEGINNING);
  }

  @Override
  public final void begin() {
    super.begin();
    // The new revision continues from the base revision. For example, a base revision 7 whose last
    // LNID is 1000 gives WriteRevision 8, and the first new object gets 1001.
    lnidCounter.set(getBaseRevision().getLastLNID());
    revision = new WriteRevision(getBaseRevision().getRevisionID() + 1);
  }

  @Override
  final void onBegin() {
    getIMDB().pauseWriteTransactions(this);
  }

  /**
   * Registers a change to the object and checks that the object is not locked by another owner.
   *
   * @param changedObject  The object that was changed by this transaction
   * @param registerChange Whether the change is recorded in the changed objects in addition to the lock check
   */
  @Override
  public void checkLockAndRegisterChange(PersistentObject changedObject, boolean registerChange) {
    if (!running()) {
      throw new IllegalStateException("Write Transaction already committed!");
    }
    // When registerChange is false, only the lock is checked and nothing is recorded.
    if (registerChange) {
      revision.lastChangeTime = System.currentTimeMillis();
      PersistentObject old = changedObjects.put(changedObject._ln_getLNID(), changedObject);
      // One LNID must always map to the same instance within a transaction.
      if (old != null && old != changedObject) {
        throw new IllegalStateException("added changes for different object!");
      }
      if (changedObject instanceof FullTextSearchable) {
        fullTextSearchableChanged((FullTextSearchable) changedObject);
      }
    }
    checkLockOwnership(changedObject, false);
  }

  @Override
  public void deRegisterChange(PersistentObject changedObject) {
    if (!running()) {
      throw new IllegalStateException("Write Transaction already committed!");
    }
    // The change time is updated even when no entry was registered for this object.
    revision.lastChangeTime = System.currentTimeMillis();

    PersistentObject old = changedObjects.remove(changedObject._ln_getLNID());
    if (old != null && old != changedObject) {
      throw new IllegalStateException("removed changes for different object!");
    }
    if (changedObject instanceof FullTextSearchable) {
      changedSearchables.remove(changedObject._ln_getLNID());
    }
  }

  /**
   * Registers a changed or added FullTextSearchable with this transaction.
   *
   * @param object the changed/added FullTextSearchable
   */
  public void fullTextSearchableChanged(FullTextSearchable object) {
    addChangedSearchable(((PersistentObject) object)._ln_getLNID(), object);
  }

  public Collection<FullTextSearchable> getChangedSearchables() {
    return changedSearchables.values();
  }

  @Override
  public boolean isNewObject(PersistentObject object) {
    verifyThatObjectIsAccessedWithinCorrectTransaction(this, object);
    // An LNID above the base revision's last LNID can only have come from newInstance in this
    // transaction.
    return object._ln_getLNID() > getBaseRevision().getLastLNID();
  }

  /**
   * Gets all objects that were changed in this transaction.
   *
   * @return Collection with the changed PersistentObjects
   */
  public Collection<PersistentObject> getChangedObjects() {
    // This is a live view of the concurrent map. It changes as objects are registered,
    // deregistered, written or aborted.
    return changedObjects.values();
  }

  @Nullable
  public RenamingInstruction getRenamingInstruction() {
    return renamingInstruction;
  }

  public void addObjectToRemoveFromSearchIndex(LNField objectMetaData) {
    // The map works as a concurrent set, so adding the same field twice keeps one entry.
    objectsToDeleteFromSearchIndex.put(objectMetaData, objectMetaData);
  }

  /**
   * @return an unmodifiable Set with the LNFields that should be deleted from the search index
   */
  public Set<LNField> getObjectsToDeleteFromSearchIndex() {
    return Collections.unmodifiableSet(objectsToDeleteFromSearchIndex.keySet());
  }

  public int getNumberOfCreatedObjects() {
    // With a base last LNID of 1000 and a counter of 1005 this returns 5. It is 0 before begin,
    // when there is no base revision. A renaming instruction moves the counter and therefore this
    // count.
    return ((getBaseRevision() != null) ? (lnidCounter.get() - getBaseRevision().getLastLNID()) : 0);
  }

  @Override
  public boolean isLockedByOtherOwner(Lockable lockable) {
    try {
      // Blocking locks are not ignored here, unlike the check made for an owner of a
      // single-referenced object.
      getIMDB().getLockManager().checkLockedByOtherOwner(lockable, lockOwner, false);
      return false;
    } catch (LockingException e) {
      return true;
    }
  }

  final void setLnidCounter(int counter) {
    lnidCounter.set(counter);
  }

  public final void setRenamingInstruction(@Nullable RenamingInstruction renamingInstruction) {
    this.renamingInstruction = renamingInstruction;
    if (renamingInstruction != null) {
      // The counter jumps to the instruction's maxLnID. A null instruction leaves the counter as
      // it was.
      lnidCounter.set(renamingInstruction.maxLnID);
    }
  }

  protected boolean doLog() throws DatabaseException {
    getDatabaseTransactionHandler().log(this);
    return true;
  }

  @Override
  protected final void doAbort() {
    //remove all changes from all changed objects from this transaction
    for (Iterator<Map.Entry<Integer, PersistentObject>> iterator = changedObjects.entrySet().iterator(); iterator.hasNext(); ) {
      PersistentObject value = iterator.next().getValue();
      // Each entry is removed before its changes are cleared, so the map empties as the abort
      // proceeds.
      iterator.remove();
      value._ln_getChangeManager(this).clearChanges(value, revision);
    }
    changedSearchables.clear();
  }

  /**
   * Check that the lock is owned by us.
   **/
  private void checkLockOwnership(PersistentObject object, boolean ignoreBlockingLock) {
    if (object instanceof Lockable) {
      try {
        getIMDB().getLockManager().checkLockedByOtherOwner((Lockable) object, lockOwner, ignoreBlockingLock);
      } catch (LockingException ex) {
        // A LockingException is turned into a runtime exception here. isLockedByOtherOwner instead
        // maps it to true.
        throw ex.createRuntimeException();
      }
    }

    if (object instanceof SingleReferencedPersistentObject) {
      // The owner is checked recursively, with ignoreBlockingLock true, so an owner chain is
      // checked up to its first object that is not single-referenced.
      checkLockOwnership(((SingleReferencedPersistentObject) object).getOwner(), true);
    }
  }

  private void addChangedSearchable(int lnid, FullTextSearchable searchable) {
    changedSearchables.put(lnid, searchable);
  }

  private void validateObservables() {
    for (PersistentObject changed : changedObjects.values()) {
      if (changed instanceof ObservableValue) {
        ObservableValue observableValue = (ObservableValue) changed;
        if (!observableValue.isValid()) {
          observableValue.getValueAsObject();
        }
      }
    }
    for (ObservableValue value : changedValues.values()) {
      if (!value.isValid()) {
        value.getValueAsObject();
      }
    }
  }

  /**
   * The Revision that manages the data changes that have to be performed to the database.
   */
  private final class WriteRevision implements Revision {
    private static final boolean assertionsOff = !WriteTransaction.class.desiredAssertionStatus();

    private final int revisionID;
    private long lastChangeTime;

    private WriteRevision(int revisionID) {
      this.revisionID = revisionID;
      lastChangeTime = 0;
    }

    @Override
    public int getLastLNID() {
      return lnidCounter.get();
    }

    @Override
    public int getRevisionID() {
      return revisionID;
    }

    /**
     * Get the time of the last change to an object as epoch millis
     */
    @Override
    public long getLastChangeTime() {
      return lastChangeTime;
    }

    @Override
    public boolean isNewObject(PersistentObject object) {
      return WriteTransaction.this.isNewObject(object);
    }

    /**
     * Writes the changed objects of this transaction to the database.
     *
     * @throws DatabaseException when the changes could not be written
     */
    @Override
    public void writeToDatabase() throws DatabaseException {
      // writeToDatabase expects doCommit to have finished and set the state to DONE.
      assert assertionsOff || getTransactionState().equals(DatabaseStates.TransactionState.DONE) : "expected transaction state of '" + getName() + "' to be " + DatabaseStates.TransactionState.DONE.name() + " but was " + getTransactionState() + ". My master transaction is '" + getMasterTransaction().getName() + "'";

      // The handler gets the final LNID counter before any object is written.
      getDatabaseTransactionHandler().setNewLNID(lnidCounter.get());
      Transaction.registerToThread(WriteTransaction.this);
      try {
        // Writing passes true, while transaction execution acquires and releases the data lock
        // with false.
        getDatabaseTransactionHandler().acquireDataLock(true);
        try {
          for (Iterator<Map.Entry<Integer, PersistentObject>> iterator = changedObjects.entrySet().iterator(); iterator.hasNext(); ) {
            PersistentObject value = iterator.next().getValue();
            // Entries are removed as they are written, so objects written before a failure are no
            // longer in changedObjects.
            iterator.remove();
            value._ln_getChangeManager(WriteTransaction.this).writeToDatabase(value, this);
          }

        } finally {
          getDatabaseTransactionHandler().releaseDataLock(true);
        }
      } catch (Exception e) {

        // Any failure while writing, including one taking or releasing the lock, goes through
        // blockFurtherTransactions, and its result is thrown.
        throw TransactionBlockHandler.blockFurtherTransactions(WriteTransaction.this, e);
      } finally {
        Transaction.deRegisterFromThread(WriteTransaction.this);
      }
    }

    /**
     * @see Revision#getBaseRevision()
     */
    @Override
    public Revision getBaseRevision() {
      return WriteTransaction.this.getBaseRevision();
    }

    @Override
    public ModuleIMDB getIMDB() {
      return WriteTransaction.this.getIMDB();
    }

    /**
     * @see Revision#compareTo(Revision) 
     */
    @Override
    public int compareTo(@NotNull Revision other) {
      assert assertionsOff || getIMDB().equals(other.getIMDB()) : "compared revisions of different IMDBs";
      // A negative result means this revision is older than the other.
      return getRevisionID() - other.getRevisionID();
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
      // A lastChangeTime of 0 means no change was recorded, and it is shown as "-".
      String changeTime = (lastChangeTime > 0 ? UTC.valueOf(lastChangeTime).format(BaseLocaleManager.getDataFormatContext()).stringValue() : "-");
      return "WriteRevision[" + revisionID + "] LastChangeTime: " + changeTime;
    }

    @Override
    public void prepareCacheWriteThrough() {
      registerToThread(WriteTransaction.this);
    }

    @Override
    public void finishCacheWriteThrough() {
      deRegisterFromThread(WriteTransaction.this);
    }
  }

  static final class LnidLimitException extends LNRuntimeException {
    private LnidLimitException() {
      super(UIText.DE("Die Anzahl der technischen IDs in Ihrer Datenbank hat das Maximum erreicht. Bitte führen Sie eine Optimierung oder eine Reorganisation der Datenbank durch oder wenden Sie sich an Ihren Contoso-Administrator."));
    }
  }
}
