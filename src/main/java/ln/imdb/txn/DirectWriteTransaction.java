package ln.imdb.txn;

import java.util.concurrent.locks.ReentrantLock;

import ln.imdb.DatabaseTransactionHandler;
import ln.imdb.IMDBRoot;
import ln.imdb.ModuleIMDB;
import ln.imdb.SwapSpaceManager;
import ln.imdb.persistent.PersistentObject;

import org.jetbrains.annotations.NotNull;

/**
 * Write transaction with high execution priority that treats every object as new and does not log.
 */
public class DirectWriteTransaction extends WriteTransaction {

    /**
     * The root object created within this transaction. This is only set if the IMDB had no root yet when the root object was instantiated.
     */
    private IMDBRoot createdRoot;

    /**
     * Requests the {@link #current()} {@link DirectWriteTransaction}.
     *
     * @return The {@link DirectWriteTransaction} which manages the data access you are currently executing.
     */
    public static DirectWriteTransaction current() {
        return (DirectWriteTransaction) WriteTransaction.current();
    }

    /**
     * Constructor, required by super constructor.
     */
    public DirectWriteTransaction(ModuleIMDB imdb, DatabaseTransactionHandler handler, SwapSpaceManager manager, String name, int id, Transaction parent,
            @NotNull ReentrantLock commitLock) {
        // Priority is fixed at HIGH, so callers cannot choose another one for this transaction.
        super(imdb, handler, manager, name, id, parent, ExecutionPriority.HIGH, commitLock);
    }

    /**
     * @see ln.imdb.txn.WriteTransaction#newInstance(ln.imdb.persistent.PersistentObject)
     */
    @Override
    public int newInstance(PersistentObject object) {
        synchronized (getIMDB()) {
            // Records only the first IMDBRoot created while the database has no root. Later roots
            // in this transaction leave the field unchanged. The check runs while holding the IMDB
            // monitor.
            if (getIMDB().getRoot() == null && createdRoot == null && object instanceof IMDBRoot) {
                createdRoot = (IMDBRoot) object;
            }
        }
        // A root object still gets its id from WriteTransaction like any other object.
        return super.newInstance(object);
    }

    /**
     * If root was created this will retrieve the root, otherwise it will return <code>null</code>.
     *
     * @return null if root wasn't created for the first time
     */
    public IMDBRoot getCreatedRoot() {
        return createdRoot;
    }

    /**
     * Always returns true for all objects.
     *
     * @see ln.imdb.txn.Transaction#isNewObject(ln.imdb.persistent.PersistentObject)
     */
    @Override
    public boolean isNewObject(PersistentObject object) {
        return true;
    }

    @Override
    protected boolean doLog() {
        return false;
    }

    @Override
    protected void acquireDataLockForExecution() {
        // Passes true where ReadTransaction passes false. The release below must pass the same
        // flag.
        getDatabaseTransactionHandler().acquireDataLock(true);
    }

    @Override
    protected void releaseDataLockForExecution() {
        getDatabaseTransactionHandler().releaseDataLock(true);
    }

    public void setLastNID(int lnid) {
        // Replaces the current value of the lnid counter.
        setLnidCounter(lnid);
    }

}
