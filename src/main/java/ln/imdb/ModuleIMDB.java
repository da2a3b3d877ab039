/*
 * Defines one module database: it extends Revision and IMDB and adds access to transactions,
 * listeners, locking, transient caches, state and lifecycle. Default methods adapt simple calls
 * onto the abstract ones. A plain iterator callback is wrapped into an owner callback. release()
 * forwards to release(ExecutionOption.ABORT). executeParallelAndWait wraps the access in a
 * ParallelRequest tagged with this module's ID and hands it to the owning Database. Module IDs 0
 * and 1 are fixed constants with matching decimal-string forms.
 */
package ln.imdb;

import java.io.IOException;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.imdb.caching.TransientCache;
import ln.imdb.locking.LockManager;
import ln.imdb.module.ModuleKey;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.TransactionListener;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModuleIMDB extends Revision, IMDB  {
    public static final long SIZE_FACTOR_64_PACKED_POINTERS = 150L;

    public static final Int32 BASE_MODULE_ID = Int32.valueOf(0);
    /**
     * Decimal text of the ID, so "0" here and "1" for REVISION_MODULE_ID_STRING.
     */
    public static final String BASE_MODULE_ID_STRING = Integer.toString(BASE_MODULE_ID.intValue());
    public static final Int32 REVISION_MODULE_ID = Int32.valueOf(1);
    public static final int FIRST_EXTERNAL_MODULE_ID = 100;
    public static final String REVISION_MODULE_ID_STRING = Integer.toString(REVISION_MODULE_ID.intValue());

    public static long convertObjectCountToMemoryUsage(int objectCount) {
        // The int count is widened to long before multiplying, so 1,000,000 objects gives
        // 150,000,000 with no int overflow; a negative count gives a negative result.
        return objectCount * SIZE_FACTOR_64_PACKED_POINTERS;
    }


    long getTransactionCount();

    int getExceptionCount();

    /**
     * Should only be invoked by the system!
     */
    int initializationFinished() throws DatabaseException, IOException;

    void setRoot(IMDBRoot root);


    default int iteratePersistentObjects(DatabaseIteratorCallback callback) throws DatabaseException {
        // The adapter passes only the object on and drops the owner information, while keeping the
        // callback's name; the count returned is that of the owner-callback variant.
        return iteratePersistentObjects(DatabaseOwnerIteratorCallback.create(callback.getName(), (object, information) -> callback.handleObject(object)));
    }

    int iteratePersistentObjects(DatabaseOwnerIteratorCallback callback) throws DatabaseException;

    DatabaseStateManager getStateManager();

    LockManager getLockManager();

    /**
     * Changes to the IMDB should be delegated to the ChangeManagers of <code>ChangeManagerHandler</code>.
     */
    ChangeManagerHandler getChangeManagerHandler();

    String getStatus();

    ModuleKey getModuleKey();

    Int32 getID();

    Revision getCurrentRevision();

    Database getDatabase();

    /**
     * Sets a new ID.
     */
    void setID(Int32 id);

    void registerTransientCache(TransientCache transientCache);

    List<TransientCache> readTransientCaches();

    WriteTransaction startWriteTransaction(String name, WriteTransaction.ExecutionPriority priority) throws DatabaseException, TimeoutException;

    void removeTransaction(Transaction transaction);

    WriteRevisionStatistic writeRevisions() throws DatabaseException;

    DatabaseAccessExecutor getDatabaseAccessExecutor();

    boolean addTransactionListener(TransactionListener transactionListener);

    boolean removeTransactionListener(TransactionListener transactionListener);

    boolean addLoadStateListener(LoadStateListener loadStateListener);

    boolean removeLoadStateListener(LoadStateListener loadStateListener);

    @Deprecated(forRemoval = true) // use release(ExecutionOption.ABORT) instead
    default void release() throws DatabaseException {
        release(ExecutionOption.ABORT);
    }

    void release(@NotNull ExecutionOption executionOption) throws DatabaseException;

    Object getLoadSynchLock();

    ClassLoaderDelegate getClassLoaderDelegate();

    Name getName();

    void databaseRenamed();

    default <E> E executeParallelAndWait(DatabaseAccess databaseAccess) throws DatabaseException, TimeoutException, DatabaseAccessException {
        // The request captures getID() at the moment of the call, so a later setID does not change
        // a request already built; E is inferred by the caller.
        return getDatabase().executeParallelAndWait(new ParallelRequest<>(getID(), databaseAccess));
    }

    /**
     * @param exclusivePause be aware to reset it properly (via continueWriteTransactions) in a finally block.
     */
    void pauseWriteTransactions(Transaction exclusivePause);

    /**
     * Counterpart of pauseWriteTransactions, called with the same transaction that was passed when
     * pausing.
     */
    void continueWriteTransactions(Transaction exclusivePause);

    void addBlockManager(BlockManager blockManager);

    void removeBlockManagerIfPresent(BlockManager blockManager);

    @Nullable
    SnapshotReport getSnapshotReport();

}
