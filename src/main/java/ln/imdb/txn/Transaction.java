/*
 * Tracks a unit of work that a thread performs against a module database. Each transaction is
 * bound to at most one thread through a ThreadLocal and a shared thread-to-transaction map. begin
 * picks a base revision and enters RUNNING, and ending moves it to DONE and unbinds it.
 * Transactions form a tree: a master has no parent, and commit and abort on the master walk the
 * whole tree, with commit writing each member under a shared commit lock. Cancellation is
 * cooperative: cancelTransaction sets a flag and interrupts bound threads, and the owning thread
 * reacts at checkCanceled unless commit has already disabled cancellation.
 */
package ln.imdb.txn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;
import ln.base_log.Logger;
import ln.base_util.ThreadUtil;
import ln.base_util.Util;
import ln.imdb.ChangeManagerHandler;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseException;
import ln.imdb.DatabaseStateManager;
import ln.imdb.DatabaseStates;
import ln.imdb.DatabaseTransactionHandler;
import ln.imdb.ExecutionOption;
import ln.imdb.FileModuleIMDB;
import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.RevisionRoot;
import ln.imdb.SwapSpaceManager;
import ln.imdb.WriteRevisionStatistic;
import ln.imdb.locking.Lockable;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.string.ModelKey;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base whose subclasses supply the revision, object registration, data locking, onBegin
 * and doAbort, while this class owns thread binding, state, the parent/child tree, cancellation
 * and the commit sequence.
 */
public abstract class Transaction
{
	//-------------------------------------------------------------------------------------------------------------------------------

	private static final ThreadLocal<Transaction> currentTransaction;
	/**
	 * Mirrors currentTransaction so that other threads can find the transaction of a given thread;
	 * cancelTransaction and the static abort methods depend on it, because a ThreadLocal is only
	 * readable from its own thread.
	 */
	private static final ConcurrentMap<Thread, Transaction> threadTransactions;

	/**
	 * Sets the lnid range once, when the class is loaded; later changes go through the
	 * package-private swap methods.
	 */
	static
	{
		currentTransaction = new ThreadLocal<>();
		threadTransactions = new ConcurrentHashMap<>();

		swapFirstLnid(-2040109466);
		swapLastLnid(2147483547);
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	@NotNull
	private final ReentrantLock commitLock;
	/**
	 * Bounds of the lnid range, held statically and shared by every transaction;
	 * getLnIdConsumption measures ids against firstLnid.
	 */
	private static int firstLnid;
	private static int lastLnid;

	//-------------------------------------------------------------------------------------------------------------------------------

	private volatile Revision baseRevision;

	private final ModuleIMDB imdb;
	private final DatabaseTransactionHandler databaseTransactionHandler;
	private long startTime;

	private final String name;
	private final int id;
	/**
	 * Starts IDLE, becomes RUNNING in begin and DONE in endTransaction; volatile so that running()
	 * and done() polled from other threads see the change.
	 */
	private volatile DatabaseStates.TransactionState transactionState = DatabaseStates.TransactionState.IDLE;
	/**
	 * Only a marker read by abortPreferredCanceledTransactions to choose which transactions to
	 * cancel; setting it cancels nothing by itself.
	 */
	private volatile boolean preferredCanceled = false;
	/**
	 * Context values per target object, keyed by reference identity of the target and then by a
	 * string key; cleared when the transaction ends.
	 */
	private final Map<IdentityKey, Map<String, Object>> contexts = new ConcurrentHashMap<>();
	private final SwapSpaceManager swapSpaceManager;
	/**
	 * Set at most once by cancelTransaction; checkCanceled reads it together with
	 * cancellationDisabled.
	 */
	private final AtomicBoolean canceled = new AtomicBoolean(false);
	private volatile TransactionCancelCause cancelCause = null;
	/**
	 * Once true, checkCanceled stops throwing and cancelTransaction returns without effect; commit
	 * sets it before ending the transaction.
	 */
	private volatile boolean cancellationDisabled = false;

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Contains parent transaction. If the submitted transaction by a worker is
	 * a worker itself.
	 */
	private final Transaction parentTransaction;

	/**
	 * Applyed by a parent transaction (master-worker-model)
	 */
	private final List<Transaction> childTransactions = Collections.synchronizedList(new LinkedList<Transaction>());

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * statistic of the commit of this transaction in the RevisionManager of the database
	 */
	private WriteRevisionStatistic writeRevisionStatistic = WriteRevisionStatistic.EMPTY;

	//-------------------------------------------------------------------------------------------------------------------------------
	
	public static int getFirstLnid()
	{
		return firstLnid;
	}

	public static int getLastLnid()
	{
		return lastLnid;
	}

	public static long getLnIdConsumption(final int lnId)
	{
		// Widens to long before subtracting so the distance cannot overflow; with firstLnid -10
		// and lnId Integer.MAX_VALUE, the result is 2147483657, which an int subtraction would
		// wrap.
		return (long)lnId - getFirstLnid();
	}

	/**
	 * sets the first lnid and returns the previous one
	 */
	static int swapFirstLnid(final int newFirstLnid)
	{
		// Package-private, so the range can only be reset from inside this package; returning the
		// previous value lets a caller restore it later.
		final int previous = firstLnid;
		firstLnid = newFirstLnid;
		return previous;
	}

	/**
	 * sets the last lnid and returns the previous one
	 */
	static int swapLastLnid(final int newLastLnid)
	{
		final int previous = lastLnid;
		lastLnid = newLastLnid;
		return previous;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public static Transaction current()
	{
		// Throws IllegalStateException when the calling thread has no transaction, and
		// TransactionCanceledException when its transaction was canceled and cancellation is still
		// enabled.
		return getCurrentChecked(true);
	}

	/**
	 * Passing false lets deRegisterFromThread inspect a canceled transaction without throwing, so
	 * a canceled transaction can still be unbound.
	 */
	private static Transaction getCurrentChecked(final boolean checkCanceled)
	{
		final Transaction transaction = currentTransaction.get();
		if (transaction == null)
			throw new IllegalStateException("no txn assigned to " + Thread.currentThread());

		if (checkCanceled)
			transaction.checkCanceled();

		return transaction;
	}

	public static boolean containsTransaction()
	{
		return currentTransaction.get() != null;
	}

	public static boolean containsTransaction(final ModuleIMDB imdb)
	{
		// Matches by equals on the module, across transactions bound to any thread, using a
		// snapshot of the map.
		return getAllTransactions().stream().map(Transaction::getIMDB).anyMatch(imdb::equals);
	}

	public static Collection<Transaction> getAllTransactions()
	{
		// Copies the values so callers iterate a snapshot that does not change as threads register
		// or unregister.
		return new ArrayList<>(threadTransactions.values());
	}

	@Nullable
	public static Transaction getTransaction(final Thread thread)
	{
		return threadTransactions.get(thread);
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * registers a given transaction to the current thread
	 *
	 * @param transaction transaction to register to current thread
	 */
	public static void registerToThread(final Transaction transaction)
	{
		// reset interrupt flag
		Thread.interrupted();

		// check
		if (containsTransaction())
			throw new IllegalStateException("Thread " + Thread.currentThread().getName() + " is already attached to transaction" + Transaction.current());

		// Both structures are always written together, keeping the ThreadLocal and the shared map
		// in agreement for this thread.
		currentTransaction.set(transaction);
		threadTransactions.put(Thread.currentThread(), transaction);
	}

	/**
	 * Unlike registerToThread, this accepts a thread that already holds the same transaction, so
	 * rebinding is idempotent; null clears both the ThreadLocal and the shared map entry.
	 */
	public static void restoreToThread(final Transaction transaction)
	{
		if (transaction == null)
		{
			currentTransaction.remove();
			threadTransactions.remove(Thread.currentThread());
		}

		else
		{
			final Transaction current = currentTransaction.get();
			// Only a different transaction is rejected; no current transaction, or the same one,
			// both pass.
			if (current != null && transaction != current)
				throw new IllegalStateException( //
						"Error: Transaction.restoreToThread - current txn set and is different from given in thread " //
								+ "'" + Thread.currentThread().getName() + "'" //
								+ ": " //
								+ "'" + current.getName() + "'" //
								+ " <-> " //
								+ "'" + transaction.getName() + "'");

			currentTransaction.set(transaction);
			threadTransactions.put(Thread.currentThread(), transaction);
		}
	}

	/**
	 * de-registers the given transaction from the current thread
	 *
	 * @param transaction transaction to de-register from current thread
	 */
	public static void deRegisterFromThread(final Transaction transaction)
	{
		if (!containsTransaction()) throw new IllegalStateException("Thread " + Thread.currentThread() + " is not assigned to any transaction");
		// The check uses reference identity, so only the exact transaction bound to this thread
		// can unbind it.
		if (getCurrentChecked(false) != transaction) throw new IllegalStateException("Thread '" + Thread.currentThread() + "' is assigned to '" + getCurrentChecked(false) + "' and not to '" + transaction + "'");
		currentTransaction.remove();
		threadTransactions.remove(Thread.currentThread());

		// reset interrupt flag
		Thread.interrupted();
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * checks if the object is accessed within the correct transaction
	 *
	 * @param transaction the transaction that must be responsible for this access
	 * @param object      the object to check
	 * @throws IllegalStateException in case of error
	 */
	public static void verifyThatObjectIsAccessedWithinCorrectTransaction(final Transaction transaction, final PersistentObject<?> object)
	{
		final Name imdb = transaction.getImdbName();
		final Name otherImdb = object._ln_getImdbName();

		// Comparison is by database name only; objects from another transaction on the same
		// database pass.
		if (!imdb.equals(otherImdb)) throw new IllegalStateException("can't access object of imdb '" + otherImdb.stringValue() + "' with transaction on imdb '" + imdb.stringValue() + "'!");
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public static int numberOfTransactionCurrentlyRunningFor(final ModelKey databaseName)
	{
		// Counts only RUNNING transactions whose database model key equals the given one, over the
		// live map view; the result can be stale as soon as it returns.
		return (int)threadTransactions.values().stream().filter(transaction -> {
			if (!transaction.getIMDB().getDatabase().getModelKey().equals(databaseName)) return false;
			if (transaction.getTransactionState() != DatabaseStates.TransactionState.RUNNING) return false;
			return true;
		}).count();
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	protected Transaction(final ModuleIMDB imdb,
						  final DatabaseTransactionHandler databaseTransactionHandler,
						  final SwapSpaceManager swapSpaceManager,
						  final String name, //
						  final int id,
						  final Transaction parentTransaction,
						  @NotNull ReentrantLock commitLock)
	{
		this.imdb = imdb;
		this.databaseTransactionHandler = databaseTransactionHandler;
		this.name = name;
		this.id = id;
		this.swapSpaceManager = swapSpaceManager;
		this.parentTransaction = parentTransaction;

		// When a parent is given, it must be RUNNING at construction time, otherwise
		// addChildTransaction throws and the constructor fails.
		this.commitLock = commitLock;

		// add this to parents child transactions (if parent startTransaction is set)
		if (this.parentTransaction != null) this.parentTransaction.addChildTransaction(this);
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * the name of this transaction
	 */
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Get the Id of the transaction
	 */
	public final int getId()
	{
		return this.id;
	}

	/**
	 * Get the start time of the transaction
	 */
	public final long getStartTime()
	{
		return this.startTime;
	}

	@Override
	public final String toString()
	{
		// Built from the runtime subclass name, id and name; used in thread error messages and
		// cancel log texts.
		return "TXN (" + this.getClass().getSimpleName() + ") # " + this.id + "(" + this.name + ") ";
	}

	public abstract Revision getRevision();

	/**
	 * @return true if this transaction is running
	 */
	public final boolean running()
	{
		return this.getTransactionState() == DatabaseStates.TransactionState.RUNNING;
	}

	/**
	 * @return true if this transaction if done
	 */
	public final boolean done()
	{
		return this.getTransactionState() == DatabaseStates.TransactionState.DONE;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public abstract int newInstance(PersistentObject<?> persistentObject);

	public abstract boolean isNewObject(PersistentObject<?> persistentObject);

	public abstract void checkLockAndRegisterChange(PersistentObject<?> persistentObject, boolean registerChange);

	public abstract void deRegisterChange(PersistentObject<?> persistentObject);

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Aborts the transaction
	 */
	public final void abort()
	{
		// On a master, every dependent transaction is canceled and then aborted through doAbort,
		// the master included, before the master itself ends. The cause passed on is this
		// transaction's own cancelCause, which is null unless it was canceled.
		if (this.isMasterTransaction())
		{
			getAllDependentTransactions().forEach(t -> abortSlaveTransaction(t, cancelCause));
		}

		// Ends through endTransaction, so the calling thread must be the one bound to this
		// transaction, and the state must be RUNNING.
		this.endTransaction();

		if (this.isMasterTransaction())
		{
			// Resumed only after endTransaction has moved the master to DONE and removed it from
			// the module.
			this.imdb.continueWriteTransactions(this);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public ModuleIMDB getIMDB()
	{
		return this.imdb;
	}

	public Name getImdbName()
	{
		return this.imdb.getName();
	}

	public ChangeManagerHandler getChangeManagerHandler()
	{
		return this.imdb.getChangeManagerHandler();
	}

	public DatabaseStateManager getDatabaseStateManager()
	{
		return this.imdb.getStateManager();
	}

	public DatabaseTransactionHandler getDatabaseTransactionHandler()
	{
		return this.databaseTransactionHandler;
	}

	public void writeSwapData(final DefaultPersistentObject persistentObject, final int pos, final Data object)
	{
		// Swap data is addressed by object, position and this transaction's current revision, so
		// reads see what this transaction wrote for that revision.
		this.swapSpaceManager.write(persistentObject, pos, object, this.getRevision());
	}

	public Data readSwapData(final DefaultPersistentObject persistentObject, final int pos)
	{
		return this.swapSpaceManager.read(persistentObject, pos, this.getRevision());
	}

	public final Revision getBaseRevision()
	{
		return baseRevision;
	}

	public void setPreferredCanceled(final boolean preferredCanceled)
	{
		this.preferredCanceled = preferredCanceled;
	}

	public boolean isPreferredCanceled()
	{
		return this.preferredCanceled;
	}

	public void checkCanceled()
	{
		// Thread.interrupted clears the interrupt that cancelTransaction delivered, so the
		// exception replaces the interrupt rather than adding to it.
		if (canceled.get() && !cancellationDisabled)
		{
			Thread.interrupted(); // reset flag
			throw new TransactionCanceledException("transaction '" + this.name + "' canceled", cancelCause);
		}
	}

	/**
	 * set additional context information in this transaction.
	 *
	 * @param optimizationTarget optimization target object
	 * @param contextKey         optimization target key
	 * @param value              optimization target value
	 * @param <E>                type of target
	 */
	public final <E> void setContext(final Object optimizationTarget, final String contextKey, final E value)
	{
		// Setting the same or an equal value again is allowed; a different value for a key that
		// already holds a non-null value throws IllegalStateException.
		final E oldValue = (E)contexts.computeIfAbsent(new IdentityKey(optimizationTarget), k -> new ConcurrentHashMap<>()).put(contextKey, value);
		if (oldValue != null && !Util.equals(oldValue, value)) throw new IllegalStateException("Transaction already contained a different value for key '" + contextKey + "'");
	}

	/**
	 * set additional context information in this transaction.
	 *
	 * @param optimizationTarget optimization target object
	 * @param contextKey         optimization target key
	 * @param ifAbsent           supplier that supplies the value if not set
	 * @param <E>                type of target
	 */
	public final synchronized <E> E computeContextIfAbsent(final Object optimizationTarget, final String contextKey, @NotNull Supplier<E> ifAbsent)
	{
		// Synchronized on this transaction, so two callers using this method for the same key run
		// the supplier at most once between them.
		final Map<String, Object> map = getContextMap(optimizationTarget);
		if (map != null && map.containsKey(contextKey)) return (E)map.get(contextKey);

		final E value = ifAbsent.get();
		setContext(optimizationTarget, contextKey, value);

		return value;
	}

	/**
	 * get additional context information
	 *
	 * @param optimizationTarget optimization target object
	 * @param contextKey         optimization target key
	 * @param ifAbsent           return if the value is not present
	 * @param <E>                type of target
	 * @return the value of the optimization target
	 */
	public final <E> E getContext(final Object optimizationTarget, final String contextKey, @Nullable final E ifAbsent)
	{
		// A key that is absent and a key mapped to null both yield ifAbsent.
		final Map<String, Object> map = getContextMap(optimizationTarget);
		if (map == null)
			return ifAbsent;

		Object o = map.get(contextKey);
		if (o == null)
			return ifAbsent;

		return (E)o;
	}

	/**
	 * remover a context from the given key and object
	 * @param optimizationTarget object
	 * @param contextKey key
	 * @return the removed object
	 */
	@Nullable
	public final Object removeContext(final Object optimizationTarget, final String contextKey)
	{
		// A new IdentityKey finds the stored entry because equality compares the referent by
		// reference.
		final IdentityKey k = new IdentityKey(optimizationTarget);
		final Object removed = contexts.getOrDefault(k, Collections.emptyMap()).remove(contextKey);
		// Drops the inner map once it becomes empty, so targets without any remaining keys do not
		// stay in contexts.
		contexts.computeIfPresent(k, (key, map) -> map.isEmpty() ? null : map);

		return removed;
	}

	/**
	 * get the context or create it using the supplier
	 */
	public final <E> E getOrCreateContext(final Object optimizationTarget, final String contextKey, final Supplier<E> creationSupplier)
	{
		// Not synchronized: two threads can both miss and both run the supplier, and setContext
		// then throws if their values differ.
		final Object context = getContext(optimizationTarget, contextKey, null);
		if (context != null)
		{
			// With assertions enabled, the supplier runs again on every hit and its result must
			// equal the stored value.
			assert creationSupplier.get().equals(context) : "suppliers value changed after setting the value";
			return (E)context;
		}

		final E value = creationSupplier.get();
		setContext(optimizationTarget, contextKey, value);
		return value;
	}

	public boolean isLockedByOtherOwner(final Lockable lockable)
	{
		// Returns true whenever the lock manager reports an owner for the lockable.
		return imdb.getLockManager().getLockOwner(lockable) != null;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Commits this transaction and all sub transactions
	 *
	 * @throws DatabaseException
	 */
	public final void commit() throws DatabaseException
	{
		// Cancellation is disabled first, under the same monitor as cancelTransaction, so no
		// cancel can interrupt the commit once it has begun. preCommit then ends the transaction
		// before anything is written, so the state is DONE during the write.
		disableCancellation();
		this.preCommit();
		try
		{
			if (this.isMasterTransaction())
			{
				// Collects the revision id per module for each transaction whose doCommit returned
				// true; it is handed to the revision root after all writes.
				final Map<ModuleIMDB, Integer> revisions = new HashMap<>();
				// The lock is supplied by the constructor and can be shared by several masters, so
				// their write phases run one at a time.
				this.commitLock.lock();
				try
				{
					// The list starts with the master, followed by its children depth-first, so
					// the master writes first.
					for (final Transaction t : this.getAllDependentTransactions())
					{
						if (t.doCommit())
						{
							revisions.put(t.getIMDB(), t.getRevision().getRevisionID());
						}
					}
					this.updateRevisionRoot(revisions);
				}
				finally
				{
					this.commitLock.unlock();
				}
				// Runs only after a successful master commit and outside the commit lock; a worker
				// commit only ends that worker.
				this.imdb.continueWriteTransactions(this);

			}
		}
		catch (final Exception ex)
		{
			// reset thread locals if not yet cleared
			Optional.ofNullable(DatabaseAccess.getNullableCurrent()).ifPresent(DatabaseAccess::releaseFromThread);
			// a failed master must not keep other write transactions, and the reload, waiting
			this.imdb.continueWriteTransactions(this);
			// handleCommitFailure logs, cancels database work, reloads blocked modules and returns
			// the exception that is thrown here.
			throw handleCommitFailure(ex);
		}
	}

	public boolean isMasterTransaction()
	{
		return parentTransaction == null;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public WriteRevisionStatistic getWriteRevisionStatistic()
	{
		return this.writeRevisionStatistic;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	protected SwapSpaceManager getSwapSpaceManager()
	{
		return this.swapSpaceManager;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	protected void begin()
	{
		// Checked before any state change, so a transaction canceled before it started never
		// becomes RUNNING.
		checkCanceled();

		// set to running
		synchronized (this.imdb)
		{
			// Base revision, RUNNING state and onBegin are set under the module monitor, the same
			// monitor endTransaction uses to move to DONE.
			this.baseRevision = determineBaseRevision();
			this.setTransactionState(DatabaseStates.TransactionState.RUNNING);
			this.onBegin();
		}

		// register txn on threads
		Transaction.registerToThread(this);

		// activate external transaction mechanics
		this.acquireDataLockForExecution();

		// set start time
		startTime = System.currentTimeMillis();
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	abstract void onBegin();

	//-------------------------------------------------------------------------------------------------------------------------------

	public final DatabaseStates.TransactionState getTransactionState()
	{
		return this.transactionState;
	}

	protected final void setTransactionState(final DatabaseStates.TransactionState shouldState)
	{
		this.transactionState = shouldState;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	protected abstract void acquireDataLockForExecution();

	protected abstract void releaseDataLockForExecution();

	//-------------------------------------------------------------------------------------------------------------------------------

	protected boolean doCommit() throws DatabaseException
	{
		// Stores the statistic of writing the module's revisions; returning false keeps this
		// transaction out of the revision map that commit builds.
		this.writeRevisionStatistic = this.imdb.writeRevisions();

		return false;
	}

	protected void preCommit()
	{
		// Commit calls this before any write, so the transaction is already DONE and unbound from
		// the thread during the write phase.
		this.endTransaction();
	}

	protected abstract void doAbort();

	//-------------------------------------------------------------------------------------------------------------------------------

	private Map<String, Object> getContextMap(final Object optimizationTarget)
	{
		return this.contexts.get(new IdentityKey(optimizationTarget));
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Ends a transaction
	 */
	private void endTransaction()
	{
		// Order matters: the data lock is released first, then the thread is unbound, which throws
		// if the calling thread is not bound to this transaction. Only then does the state move to
		// DONE.
		this.releaseDataLockForExecution();

		// Unregister transaction from thread-local mapping
		Transaction.deRegisterFromThread(this);

		synchronized (this.imdb)
		{
			// A second end cannot reach this check, because deRegisterFromThread already throws
			// for a thread that is no longer bound.
			if (this.getTransactionState() != DatabaseStates.TransactionState.RUNNING)
			{
				throw new IllegalStateException("Only running transactions can call end()!");
			}
			this.setTransactionState(DatabaseStates.TransactionState.DONE);
			this.imdb.removeTransaction(this);
		}

		// Contexts are dropped only after the transaction is DONE and removed from its module.
		this.contexts.clear();
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	private void updateRevisionRoot(final Map<ModuleIMDB, Integer> revisions) throws DatabaseException
	{
		// Only file-backed modules record revisions in the revision root.
		if (!(this.imdb instanceof FileModuleIMDB))
		{
			return;
		}

		// The revision module itself is skipped, so the root is not updated from its own commit.
		if (this.imdb.getID().equals(ModuleIMDB.REVISION_MODULE_ID))
		{
			return;
		}

		RevisionRoot.updateCurrentRevisions(revisions);
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	private Revision determineBaseRevision()
	{
		// A worker starts from the newest revision of any finished write transaction on the same
		// module in its parent's tree. For example, done writes with revisions 5 and 7 give 7;
		// with none, it falls back to the module's current revision.
		if (this.parentTransaction != null)
		{
			return this.parentTransaction.getAllDependentTransactions().stream().filter(t -> t.getIMDB().equals(imdb)).filter(t -> t instanceof WriteTransaction).filter(Transaction::done).map(Transaction::getRevision).max(Comparable::compareTo).orElseGet(imdb::getCurrentRevision);
		}
		return imdb.getCurrentRevision();
	}

	public Transaction getMasterTransaction()
	{
		// Follows parent links up to the transaction with no parent; for a master this returns
		// itself.
		if (this.parentTransaction == null)
		{
			return this;
		}

		return (this.parentTransaction.getMasterTransaction());
	}

	public Transaction getParentTransaction()
	{
		return this.parentTransaction;
	}

	private void addChildTransaction(final Transaction ch)
	{
		// The state check and the add are not atomic together, so a parent that ends concurrently
		// can still receive a child.
		if (!this.getTransactionState().equals(DatabaseStates.TransactionState.RUNNING))
		{
			throw new IllegalStateException("Can only add child transactions in state RUNNING. Was " + getTransactionState());
		}

		this.childTransactions.add(ch);
	}

	public List<Transaction> getAllDependentTransactions()
	{
		// Preorder walk: this transaction first, then each child's subtree in insertion order. The
		// lock on childTransactions is required to iterate a synchronizedList safely.
		final List<Transaction> t = new LinkedList<>();
		t.add(this);
		synchronized (childTransactions)
		{
			for (final Transaction ch : this.childTransactions)
			{
				t.addAll(ch.getAllDependentTransactions());
			}
		}
		return t;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	private DatabaseException handleCommitFailure(Exception e)
	{
		// Logged as fatal before any recovery, so the original exception is recorded even if the
		// reload fails.
		Logger.fatal(Text.safeValueOf("starting to reload '" + this.getIMDB() + "' due to exception during commit of transaction #" + this.getId() + " '" + this.getName() + "'"), e);

		try
		{
			// Cancels current work on the whole database before modules are reloaded.
			this.getIMDB().getDatabase().release(ExecutionOption.CANCEL);
			// start reloading the 'broken' database via pause the database
			for (ModuleIMDB im : this.getIMDB().getDatabase().getIMDBs(true))
			{
				final DatabaseStates.DatabaseBlockState blockMode = im.getStateManager().getBlockState();

				// Only modules that are currently blocking something are reloaded; the block state
				// read before the reload is restored afterwards.
				if (blockMode != DatabaseStates.DatabaseBlockState.BLOCK_NOTHING)
				{
					((FileModuleIMDB)im).load(-1);
					im.getStateManager().setBlockState(blockMode);
				}
			}

			// true selects the message saying that further write transactions on the database are
			// blocked.
			return createCommitFailure(e, true);
		}
		catch (Exception r)
		{
			Logger.fatal(Text.valueOf("error while reroling transactions!"), r);

			// A failure during recovery is logged separately, and the message without the blocking
			// notice is returned.
			return createCommitFailure(e, false);
		}
	}

	private DatabaseException createCommitFailure(Exception e, boolean blocked)
	{
		// Both variants fill the transaction name, the revision's last change time, and, in the
		// blocked case, the model key, then wrap the cause in a DatabaseException.
		final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();

		if (blocked)
		{
			builder.append(UITextBlock.textDE("Fehler beim Schreiben der Transaktion '%1' vom %2! Weitere Schreibtransaktionen auf der Datenbank '%3' wurden gesperrt!").param("%1", Text.safeValueOf(this.getName())).param("%2", UTC.valueOf(this.getRevision().getLastChangeTime())).param("%3", Text.safeValueOf(this.getIMDB().getModuleKey().getModelKey().toString())).build());
		}
		else
		{
			builder.append(UITextBlock.textDE("Fehler beim Schreiben der Transaktion '%1' vom %2!").param("%1", Text.safeValueOf(this.getName())).param("%2", UTC.valueOf(this.getRevision().getLastChangeTime())).build());
		}

		return new DatabaseException(builder.toUITextBlock(), e);

	}

	//-------------------------------------------------------------------------------------------------------------------------------

	private void abortSlaveTransaction(final Transaction worker, final TransactionCancelCause cause)
	{
		// check
		// the master transaction comes also in this list
		if (!worker.equals(Transaction.this))
		{
			// request cancellation to worker
			while (worker.running())
			{
				// cancelTransaction only acts on its first call, so repeated calls do nothing
				// further; the loop polls every 100 ms until the worker leaves RUNNING. A worker
				// that is committing ignores the cancel and is waited for until its commit ends
				// it.
				worker.cancelTransaction(Text.safeValueOf("slave transaction " + worker + " canceled from master transaction " + Transaction.this), cause);
				ThreadUtil.sleep(100L);
			}
		}
		// Runs for every transaction in the list, including the master, whose entry skips the
		// waiting loop.
		worker.doAbort();
	}

	public void cancelTransaction(@NotNull final Data<?> debug, final TransactionCancelCause cause)
	{
		// Sync needed to prevent multiple cancellations
		// Additionally, if a transaction is about to be commited, canceling will be illegal, so this needs to be synced as well
		synchronized (this)
		{
			// The first cancel wins; later calls and calls after disableCancellation return
			// without changing the cause or interrupting.
			if (canceled.get() || cancellationDisabled)
				return;

			// set before the flag, so a thread that sees the flag sees the cause too
			this.cancelCause = cause;
			canceled.set(true);

			// Every thread bound to this transaction is interrupted, since a thread blocked in a lock
			// wait or another wait sees the cancel only through its interrupt flag. Still under the
			// monitor, so a commit that has disabled cancellation is not interrupted.
			threadTransactions.entrySet().stream().filter(e -> e.getValue().equals(this)).forEach(e -> {
				//Thread.interrupt is needed because when there is a lock wait or another wait there is no other way to inform it about the abort
				e.getKey().interrupt();
			});
		}

		// Logged outside the monitor, and also when the cancel was ignored.
		Logger.info(debug);
	}

	public synchronized void disableCancellation()
	{
		// Synchronized like cancelTransaction, so once this returns, no cancel is half done and
		// none can follow.
		this.cancellationDisabled = true;
	}

	//-------------------------------------------------------------------------------------------------------------------------------

	public static int abortPreferredCanceledTransactions(@NotNull final Data<?> debug)
	{
		return abortThreadTransactions(true, debug);
	}

	public static int abortAllRunningTransactions(@NotNull final Data<?> debug)
	{
		return abortThreadTransactions(false, debug);
	}

	private static int abortThreadTransactions(final boolean preferredOnly, @NotNull final Data<?> debug)
	{
		int abortedCount = 0;

		// Visits only live threads, as reported by Thread.getAllStackTraces, and looks up each one
		// in the shared map.
		for (Thread thread : allThreads())
		{
			final Transaction transaction = getTransaction(thread);
			if (transaction == null)
				continue;

			if (!preferredOnly || transaction.isPreferredCanceled())
			{
				transaction.cancelTransaction(debug, TransactionCancelCause.OTHER);
				// Counts cancel requests, including ones that cancelTransaction ignored because
				// the transaction was already canceled or was committing.
				abortedCount++;
			}
		}
		return abortedCount;
	}

	private static Set<Thread> allThreads()
	{
		return Thread.getAllStackTraces().keySet();
	}

	/**
	 * Equality compares referents by reference, so two distinct but equal target objects keep
	 * separate contexts; hashCode delegates to the referent, so equal referents share a bucket.
	 */
	private static class IdentityKey
	{
		@NotNull
		final Object referent;

		IdentityKey(@NotNull Object o)
		{
			referent = o;
		}

		@Override
		public int hashCode()
		{
			return referent.hashCode();
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof IdentityKey)
			{
				return referent == (((IdentityKey)o).referent);
			}
			return false;
		}
	}
}
