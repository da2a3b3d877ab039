/*
 * Implements the shared core of a database module: its identity, its load, admin, block and
 * transaction states with their listeners, the start and end of transactions, and the stack of
 * committed revisions. Every transaction enters through begin, which registers it in the running
 * set under the module monitor. Master write transactions first wait in the execution planner and
 * are held back by pausingMasters, which lets one master write at a time. Commits push revisions
 * onto revisionStack, getCurrentRevision serves the newest, and writeRevisions folds the oldest
 * into the objects under the exclusive data lock once no running transaction reads below them.
 * Subclasses supply the swap space manager and the steps that finish initialization.
 */
package ln.imdb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.caching.TransientCache;
import ln.imdb.locking.LockManager;
import ln.imdb.locking.LockOwner;
import ln.imdb.module.ModuleKey;
import ln.imdb.persistent.DefaultPersistentObjectChangeManager;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.collections.PersistentArrayListChangeManager;
import ln.imdb.persistent.collections.PersistentByteArrayChangeManager;
import ln.imdb.persistent.collections.PersistentLongArrayChangeManager;
import ln.imdb.persistent.collections.PersistentSetChangeManager;
import ln.imdb.persistent.maps.PersistentMapChangeManager;
import ln.imdb.txn.DirectWriteTransaction;
import ln.imdb.txn.ReadTransaction;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.TransactionListener;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.underthehood.InternalModuleIMDB;
import ln.imdb.util.PersistentObjectOwnerInformation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common base of the transient and the file based module. The module is its own state manager and
 * transaction handler, and it is the written base revision: committed write revisions are stacked
 * on top of it and written down into the objects once no running transaction reads an older state.
 */
abstract class AbstractModuleIMDB implements InternalModuleIMDB, DatabaseTransactionHandler, DatabaseStateManager {

	/**
	 * Static, so transaction ids are unique across all modules in the JVM, not only within one.
	 */
	private static final AtomicInteger transactionIdCounter = new AtomicInteger();

	/**
	 * Set to null by release; volatile because accesses read it without the monitor.
	 */
	protected volatile IMDBRoot root;
	protected volatile DatabaseStates.DatabaseBlockState blockState = DatabaseStates.DatabaseBlockState.BLOCK_NOTHING;
	/**
	 * The block state set from outside; a load runs unblocked and restores it at its end.
	 */
	protected volatile DatabaseStates.DatabaseBlockState savedBlockState = DatabaseStates.DatabaseBlockState.BLOCK_NOTHING;
	/**
	 * Id of the newest revision already written into the objects. writeRevisions advances it, and
	 * prepareLoad resets it to 0.
	 */
	protected final AtomicInteger revisionIDCounter = new AtomicInteger();
	/**
	 * Reset to Transaction.getFirstLnid() by prepareLoad and overwritten by setNewLNID.
	 */
	protected final AtomicInteger lastLnidCounter = new AtomicInteger(Transaction.getFirstLnid());
	/**
	 * Only ever raised, through Math::max in writeRevisions. prepareLoad does not reset it.
	 */
	protected final AtomicLong lastChangeTime = new AtomicLong();
	protected final ReentrantLock revisionIMDBUpdateLock = new ReentrantLock();

	private final AbstractDatabase database;
	private final int timeoutMS;
	private final Name name;
	private volatile Int32 id;
	private volatile ModuleKey moduleKey;
	private volatile ClassLoaderDelegate classLoaderDelegate;

	private volatile DatabaseStates.DatabaseLoadState loadState;
	private volatile DatabaseStates.DatabaseAdminState adminState;
	private volatile DatabaseStates.DatabaseTransactionState transactionState = DatabaseStates.DatabaseTransactionState.IDLE;
	/**
	 * True only while writeRevisions is inside its write loop.
	 */
	private volatile boolean inWriteRevisions;

	/**
	 * A concurrent set, so getRunningState and isInUse can iterate it without the monitor, while
	 * adds and removes happen under it.
	 */
	private final Set<Transaction> transactions = ConcurrentHashMap.newKeySet();
	/**
	 * Masters that hold the write turn. It is a plain HashSet, so every read and change of it runs
	 * under the owning module's monitor.
	 */
	private final Set<Transaction> pausingMasters = new HashSet<>();
	/**
	 * Committed revisions, oldest first, guarded by its own monitor. The module itself is the base
	 * below the first entry.
	 */
	private final Deque<Revision> revisionStack = new ArrayDeque<>();
	/**
	 * Accesses hold it shared and writeRevisions holds it exclusively, so revisions are never
	 * written into the objects while data is being read.
	 */
	private final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
	/**
	 * One lock handed to every transaction this module creates.
	 */
	private final ReentrantLock commitLock = new ReentrantLock();
	/**
	 * Held by release, and handed out as the load synch lock, so a load and a release never
	 * overlap.
	 */
	private final ReentrantLock loadReleaseLock = new ReentrantLock();

	private final List<LoadStateListener> loadStateListeners = new CopyOnWriteArrayList<>();
	private final List<TransactionListener> transactionListeners = new CopyOnWriteArrayList<>();
	private final List<BlockManager> blockManagers = new CopyOnWriteArrayList<>();
	private final List<TransientCache> transientCaches = new CopyOnWriteArrayList<>();
	private final Set<OwnerChainIterator> ownerChainIterators = ConcurrentHashMap.newKeySet();

	private final LockManager lockManager = new LockManager();
	private final ClassNameByteMapping classNameByteMapping = new ClassNameByteMapping();
	/**
	 * Volatile because prepareLoad swaps in a fresh handler.
	 */
	private volatile ChangeManagerHandler changeManagerHandler = new ChangeManagers();
	private final DatabaseAccessExecutor databaseAccessExecutor;
	private final ExecutionPlanner executionPlanner = new ExecutionPlanner(this);

	private final AtomicLong transactionCount = new AtomicLong();
	private final AtomicInteger exceptionCount = new AtomicInteger();
	private volatile long lastTransactionTime;
	private volatile SnapshotReport snapshotReport;

	/**
	 * A new module starts loaded and in creation, so its initializer can run before
	 * initializationFinished; an existing one waits for its load.
	 */
	AbstractModuleIMDB(ThreadPool threadPool, boolean isNew, Int32 moduleID, AbstractDatabase database, @Nullable ClassLoaderDelegate classLoaderDelegate, int timeoutMS) {
		this.database = database;
		this.timeoutMS = timeoutMS;
		this.classLoaderDelegate = classLoaderDelegate;
		// Must run before name is derived, since setID builds moduleKey from the database's model
		// key and this id.
		setID(moduleID);
		this.name = Name.valueOf(moduleKey.toString());
		this.loadState = isNew ? DatabaseStates.DatabaseLoadState.LOADED : DatabaseStates.DatabaseLoadState.NOT_LOADED;
		this.adminState = isNew ? DatabaseStates.DatabaseAdminState.CREATING : DatabaseStates.DatabaseAdminState.IDLE;
		this.databaseAccessExecutor = new DatabaseAccessExecutor(this, threadPool);
	}

	protected abstract SwapSpaceManager getSwapSpaceManager();

	protected abstract String getTypeString();

	protected abstract DatabaseStates.DatabaseAdminState getDatabaseInitializationFinishedAdminState();

	protected abstract void verifyDatabaseInitialization() throws DatabaseException;

	protected abstract int handleIMDBInitializationFinished() throws DatabaseException;

	// ---------------------------------------------------------------- identity

	@Override
	public Int32 getID() {
		return id;
	}

	@Override
	public void setID(Int32 id) {
		this.id = id;
		// Rebuilt on each id change and by databaseRenamed, so the key follows the database's
		// model key. The name stays as it was at construction.
		this.moduleKey = new ModuleKey(database.getModelKey(), id);
	}

	@Override
	public ModuleKey getModuleKey() {
		return moduleKey;
	}

	/**
	 * Fixed when the module is built, because every object of the module carries it.
	 */
	@Override
	public Name getName() {
		return name;
	}

	@Override
	public AbstractDatabase getDatabase() {
		return database;
	}

	@Override
	public void databaseRenamed() {
		setID(id);
	}

	/**
	 * A module opened from disk gets its delegate from the base module's root, the base and revision
	 * modules use the default one.
	 */
	@Override
	public ClassLoaderDelegate getClassLoaderDelegate() {
		if (classLoaderDelegate == null) {
			// Ids below FIRST_EXTERNAL_MODULE_ID never consult the base root. Other ids consult it
			// only when it is a BaseIMDBRoot. The answer is cached in the field, so later calls
			// return it even if the root changes.
			IMDBRoot baseRoot = id.intValue() < ModuleIMDB.FIRST_EXTERNAL_MODULE_ID ? null : database.getBaseIMDB().getRoot();
			classLoaderDelegate = baseRoot instanceof BaseIMDBRoot ? ((BaseIMDBRoot) baseRoot).createClassLoaderDelegate(id) : ClassLoaderDelegate.DEFAULT;
		}
		return classLoaderDelegate;
	}

	@Override
	public @Nullable IMDBRoot getRoot() {
		return root;
	}

	@Override
	public void setRoot(IMDBRoot root) {
		this.root = root;
	}

	@Override
	public String toString() {
		return getTypeString() + " module " + moduleKey;
	}

	@Override
	public String getStatus() {
		return toString() + ": " + loadState + ", " + adminState + ", " + getRunningState() + ", " + blockState + ", " + transactions.size() + " running transactions";
	}

	@Override
	public DatabaseStateManager getStateManager() {
		return this;
	}

	@Override
	public LockManager getLockManager() {
		return lockManager;
	}

	@Override
	public ChangeManagerHandler getChangeManagerHandler() {
		return changeManagerHandler;
	}

	@Override
	public ClassNameByteMapping getClassNameByteMapping() {
		return classNameByteMapping;
	}

	@Override
	public DatabaseAccessExecutor getDatabaseAccessExecutor() {
		return databaseAccessExecutor;
	}

	Object execute(DatabaseAccess access) throws DatabaseException, DatabaseAccessException, TimeoutException {
		return databaseAccessExecutor.execute(access);
	}

	int getTimeoutMS() {
		return timeoutMS;
	}

	void logMessage(Data<?> message) {
		Logger.info(getTypeString(), message);
	}

	@Override
	public @Nullable SnapshotReport getSnapshotReport() {
		return snapshotReport;
	}

	void setSnapshotReport(SnapshotReport snapshotReport) {
		this.snapshotReport = snapshotReport;
	}

	@Override
	public long getTransactionCount() {
		return transactionCount.get();
	}

	@Override
	public int getExceptionCount() {
		return exceptionCount.get();
	}

	void countException() {
		exceptionCount.incrementAndGet();
	}

	// ---------------------------------------------------------------- states and listeners

	@Override
	public DatabaseStates.DatabaseBlockState getBlockState() {
		return blockState;
	}

	@Override
	public void setBlockState(DatabaseStates.DatabaseBlockState state) {
		blockState = state;
		// Also recorded as the saved state, so a load that ran unblocked restores the latest
		// external setting.
		savedBlockState = state;
		notifyStateChanged();
	}

	/**
	 * Block managers refuse accesses while an optimization or a release runs; the block state
	 * refuses writes, and with BLOCK_ALL reads too.
	 */
	void checkBlocked(boolean write) throws DatabaseException {
		// Each block manager throws if it refuses; they are asked before the block state is looked
		// at.
		for (BlockManager blockManager : blockManagers) {
			blockManager.checkServerBlocked();
		}
		DatabaseStates.DatabaseBlockState state = blockState;
		// && binds tighter than ||. So BLOCK_ALL refuses reads and writes, BLOCK_WRITE refuses
		// only write=true, and BLOCK_NOTHING refuses neither.
		if (state == DatabaseStates.DatabaseBlockState.BLOCK_ALL || write && state == DatabaseStates.DatabaseBlockState.BLOCK_WRITE) {
			throw new DatabaseException(UIText.textDE("Die Datenbank '%1' ist gesperrt: %2").param("%1", Text.safeValueOf(moduleKey.toString())).param("%2", Text.safeValueOf(state.toString())).build());
		}
	}

	@Override
	public DatabaseStates.DatabaseLoadState getLoadState() {
		return loadState;
	}

	/**
	 * Tells the load state listeners; a failing listener is logged, unless it asks to abort the
	 * load.
	 */
	void setLoadState(DatabaseStates.DatabaseLoadState newState) {
		DatabaseStates.DatabaseLoadState oldState = loadState;
		// The state is stored even when unchanged, but listeners hear only a real change.
		loadState = newState;
		if (oldState == newState) {
			return;
		}
		for (LoadStateListener listener : loadStateListeners) {
			try {
				listener.loadStateChanged(this, oldState, newState);
			} catch (RuntimeException e) {
				// Such a listener's exception leaves this method, so listeners after it are not
				// told, while the new state is already stored.
				if (listener.abortLoadUponException()) {
					throw e;
				}
				Logger.fatal(e);
			}
		}
	}

	@Override
	public boolean isLoading() {
		return loadState == DatabaseStates.DatabaseLoadState.LOADING;
	}

	@Override
	public boolean isLoaded() {
		return loadState == DatabaseStates.DatabaseLoadState.LOADED;
	}

	@Override
	public DatabaseStates.DatabaseAdminState getAdminState() {
		return adminState;
	}

	void setAdminState(DatabaseStates.DatabaseAdminState adminState) {
		this.adminState = adminState;
	}

	@Override
	public boolean isCreating() {
		return adminState == DatabaseStates.DatabaseAdminState.CREATING;
	}

	@Override
	public boolean isSaving() {
		return adminState == DatabaseStates.DatabaseAdminState.SAVING;
	}

	@Override
	public boolean isInWriteRevisions() {
		return inWriteRevisions;
	}

	/**
	 * Follows the running transactions: reads, writes, both or none.
	 */
	@Override
	public DatabaseStates.DatabaseRunningState getRunningState() {
		boolean read = false;
		boolean write = false;
		// Any transaction that is not a WriteTransaction counts as a read. For example, one read
		// and one direct write give READ_AND_WRITE, and an empty set gives NOTHING.
		for (Transaction transaction : transactions) {
			if (transaction instanceof WriteTransaction) {
				write = true;
			} else {
				read = true;
			}
		}
		if (write) {
			return read ? DatabaseStates.DatabaseRunningState.READ_AND_WRITE : DatabaseStates.DatabaseRunningState.WRITE_ONLY;
		}
		return read ? DatabaseStates.DatabaseRunningState.READ_ONLY : DatabaseStates.DatabaseRunningState.NOTHING;
	}

	@Override
	public DatabaseStates.DatabaseTransactionState getTransactionState() {
		return transactionState;
	}

	void setTransactionState(DatabaseStates.DatabaseTransactionState newState) {
		DatabaseStates.DatabaseTransactionState oldState = transactionState;
		transactionState = newState;
		// Listeners are keyed by the model key, not the module key, and hear only real changes.
		if (oldState != newState) {
			for (TransactionListener listener : transactionListeners) {
				listener.transactionStateChanged(moduleKey.getModelKey(), oldState, newState);
			}
		}
	}

	@Override
	public Set<Transaction> getRunningTransactions() {
		// A copy, so callers cannot change the running set.
		return new HashSet<>(transactions);
	}

	Collection<Transaction> getTransactions() {
		return transactions;
	}

	@Override
	public long getLastTransactionTime() {
		return lastTransactionTime;
	}

	boolean isInUse() {
		return !transactions.isEmpty();
	}

	/**
	 * Revisions still waiting to be written; an idle module writes them first.
	 */
	boolean hasPendingWork() throws DatabaseException {
		// writeRevisions can still return without writing, for example when this thread holds a
		// transaction or the data lock, so the stack may stay non-empty.
		if (!isInUse()) {
			writeRevisions();
		}
		return hasRevisionStack();
	}

	void notifyStateChanged() {
		database.fireDatabaseChanged();
	}

	@Override
	public boolean addTransactionListener(TransactionListener transactionListener) {
		return transactionListeners.add(transactionListener);
	}

	@Override
	public boolean removeTransactionListener(TransactionListener transactionListener) {
		return transactionListeners.remove(transactionListener);
	}

	@Override
	public boolean addLoadStateListener(LoadStateListener loadStateListener) {
		return loadStateListeners.add(loadStateListener);
	}

	@Override
	public boolean removeLoadStateListener(LoadStateListener loadStateListener) {
		return loadStateListeners.remove(loadStateListener);
	}

	/**
	 * Takes over the listeners of another module.
	 */
	void copyListenersFrom(AbstractModuleIMDB other) {
		// Adds to the existing lists; listeners already registered stay, and one registered on
		// both modules appears twice.
		transactionListeners.addAll(other.transactionListeners);
		loadStateListeners.addAll(other.loadStateListeners);
	}

	@Override
	public void addBlockManager(BlockManager blockManager) {
		blockManagers.add(blockManager);
	}

	@Override
	public void removeBlockManagerIfPresent(BlockManager blockManager) {
		blockManagers.remove(blockManager);
	}

	@Override
	public void registerTransientCache(TransientCache transientCache) {
		transientCaches.add(transientCache);
	}

	@Override
	public List<TransientCache> readTransientCaches() {
		return new ArrayList<>(transientCaches);
	}

	void registerOwnerChainIterator(OwnerChainIterator iterator) {
		ownerChainIterators.add(iterator);
	}

	void unregisterOwnerChainIterator(OwnerChainIterator iterator) {
		ownerChainIterators.remove(iterator);
	}

	// ---------------------------------------------------------------- initialization, load and release

	@Override
	public int initializationFinished() throws DatabaseException {
		// The admin state is set before verification and stays set if verification throws.
		// Listeners are notified only after both steps succeed.
		setAdminState(getDatabaseInitializationFinishedAdminState());
		verifyDatabaseInitialization();
		int count = handleIMDBInitializationFinished();
		notifyStateChanged();
		return count;
	}

	@Override
	public Object getLoadSynchLock() {
		return loadReleaseLock;
	}

	void lockLoadRelease(String operation) {
		loadReleaseLock.lock();
	}

	void unlockLoadRelease() {
		loadReleaseLock.unlock();
	}

	/**
	 * Forgets what a former load left, so the logs are read into an empty module.
	 */
	void prepareLoad() {
		// Replacing the handler drops everything the old change managers held for the former
		// objects.
		classNameByteMapping.clear();
		changeManagerHandler = new ChangeManagers();
		revisionIDCounter.set(0);
		lastLnidCounter.set(Transaction.getFirstLnid());
	}

	/**
	 * Waits for (or cancels, or refuses, as the option says) the running transactions, then drops
	 * the objects. The block state stays.
	 */
	@Override
	public void release(@NotNull ExecutionOption executionOption) throws DatabaseException {
		lockLoadRelease("release");
		try {
			// executeWithBlock deals with the running transactions for FOR_RELEASE according to
			// the option before the body runs.
			TransactionUtil.executeWithBlock(() -> {
				// Under the module monitor, which begin also takes, so no transaction can begin
				// while root, stack and caches are cleared.
				synchronized (this) {
					root = null;
					synchronized (revisionStack) {
						revisionStack.clear();
					}
					transientCaches.forEach(TransientCache::dropCompleteCache);
					prepareLoad();
					setLoadState(DatabaseStates.DatabaseLoadState.NOT_LOADED);
				}
			}, this, executionOption, TransactionUtil.UseCase.FOR_RELEASE);
		} finally {
			unlockLoadRelease();
		}
		// Fired after the load/release lock is given back.
		notifyStateChanged();
	}

	/**
	 * The in-memory part of deleting a module; the file based module removes its files too.
	 */
	public void delete(boolean deleteFileOnly, int revisionToBeRemoved, @NotNull ExecutionOption executionOption) throws DatabaseException {
		release(executionOption);
	}

	// ---------------------------------------------------------------- transactions

	ReadTransaction createReadTransaction(String name, @Nullable Transaction parent) {
		// Read transactions bypass the execution planner and never wait for a write turn.
		ReadTransaction transaction = new ReadTransaction(this, this, getSwapSpaceManager(), name, transactionIdCounter.incrementAndGet(), parent, commitLock);
		return begin(transaction, transaction::begin);
	}

	WriteTransaction createWriteTransaction(String name, @Nullable Transaction parent) throws TimeoutException {
		return createWriteTransaction(name, parent, WriteTransaction.ExecutionPriority.NORMAL, null, timeoutMS);
	}

	DirectWriteTransaction createDirectWriteTransaction(String name, @Nullable Transaction parent) throws TimeoutException {
		// Goes through beginWrite like a normal write, with the module timeout and no lock owner
		// or priority set.
		return beginWrite(new DirectWriteTransaction(this, this, getSwapSpaceManager(), name, transactionIdCounter.incrementAndGet(), parent, commitLock), timeoutMS);
	}

	/**
	 * A master write transaction first waits for its turn in the execution planner, since only one
	 * master writes at a time.
	 */
	WriteTransaction createWriteTransaction(String name, @Nullable Transaction parent, WriteTransaction.ExecutionPriority priority, @Nullable LockOwner lockOwner, int waitMillis)
			throws TimeoutException {
		WriteTransaction transaction = new WriteTransaction(this, this, getSwapSpaceManager(), name, transactionIdCounter.incrementAndGet(), parent, priority, commitLock);
		transaction.setLockOwner(lockOwner);
		return beginWrite(transaction, waitMillis);
	}

	private <T extends WriteTransaction> T beginWrite(T transaction, int waitMillis) throws TimeoutException {
		// Only master transactions wait for a turn and reserve it in pausingMasters; others begin
		// at once.
		if (transaction.isMasterTransaction()) {
			synchronized (this) {
				executionPlanner.awaitExecution(transaction, waitMillis);
				// reserves the turn until the transaction has begun and paused the others itself
				pausingMasters.add(transaction);
			}
		}
		try {
			return begin(transaction, transaction::begin);
		} catch (RuntimeException e) {
			// If begin fails, the reserved turn is given back on every module so the next master
			// can proceed.
			continueWriteTransactions(transaction);
			throw e;
		}
	}

	/**
	 * Begins the transaction, which binds it to this thread, and adds it to the running ones. Both
	 * happen under the module monitor, so no revision is committed in between.
	 */
	private <T extends Transaction> T begin(T transaction, Runnable begin) {
		synchronized (this) {
			begin.run();
			transactions.add(transaction);
			transactionCount.incrementAndGet();
			// The first transaction moves the state from IDLE to RUNNING; later ones leave it as
			// is, so listeners hear it once.
			setTransactionState(DatabaseStates.DatabaseTransactionState.RUNNING);
		}
		return transaction;
	}

	@Override
	public WriteTransaction startWriteTransaction(String name, WriteTransaction.ExecutionPriority priority) throws TimeoutException {
		return createWriteTransaction(name, null, priority, null, timeoutMS);
	}

	@Override
	public void removeTransaction(Transaction transaction) {
		synchronized (this) {
			transactions.remove(transaction);
			// Stamped on every removal, not only when the module becomes idle.
			lastTransactionTime = System.currentTimeMillis();
			if (transactions.isEmpty()) {
				setTransactionState(DatabaseStates.DatabaseTransactionState.IDLE);
			}
		}
		// Outside the monitor, once the transaction is gone, the planner may wake the next waiting
		// write.
		executionPlanner.awakeNext();
	}

	/**
	 * The master of the given transaction keeps other masters from writing until it continues them.
	 */
	@Override
	public void pauseWriteTransactions(Transaction exclusivePause) {
		synchronized (this) {
			// Stores the master rather than the given transaction, so all workers of one master
			// share a single entry.
			pausingMasters.add(exclusivePause.getMasterTransaction());
		}
	}

	/**
	 * Ends the pause of the given master on every module of the database, since its workers may
	 * have paused other modules too.
	 */
	@Override
	public void continueWriteTransactions(Transaction exclusivePause) {
		// This module is added in case the list lacks it; the set removes it if it is already
		// there.
		Set<ModuleIMDB> modules = new HashSet<>(database.getIMDBs(true));
		modules.add(this);
		for (ModuleIMDB module : modules) {
			AbstractModuleIMDB other = (AbstractModuleIMDB) module;
			// Each entry is removed under that module's own monitor, and its planner is woken only
			// after the monitor is left.
			synchronized (other) {
				other.pausingMasters.remove(exclusivePause);
			}
			other.executionPlanner.awakeNext();
		}
	}

	/**
	 * Another master has paused the write transactions.
	 */
	synchronized boolean mustWait(WriteTransaction transaction) {
		Transaction master = transaction.getMasterTransaction();
		// For example, with pausingMasters {A}, a transaction of master A gets false and one of
		// master B gets true. An empty set gives false.
		return pausingMasters.stream().anyMatch(pausing -> pausing != master);
	}

	/**
	 * The transaction belongs to the master that paused the others, so it goes first.
	 */
	synchronized boolean isBlocked(WriteTransaction transaction) {
		return pausingMasters.contains(transaction.getMasterTransaction());
	}

	// ---------------------------------------------------------------- legacy IMDB access

	@Override
	public void startWriteTransaction(Name databaseName) throws TimeoutException {
		startWriteTransaction(databaseName.stringValue(), WriteTransaction.ExecutionPriority.NORMAL);
	}

	@Override
	public void startReadTransaction(Name databaseName) {
		// The transaction is bound to the thread and not returned; commit and abort find it again
		// through Transaction.current().
		createReadTransaction(databaseName.stringValue(), null);
	}

	@Override
	public void commit() throws DatabaseException {
		Transaction.current().commit();
	}

	@Override
	public void abort() {
		Transaction.current().abort();
	}

	@Override
	public Object executeWrite(Name databaseName, IMDBAccess access) throws DatabaseException, TimeoutException {
		return executeLegacy(WriteAccess.createWriteAccess(databaseName.stringValue(), access::execute));
	}

	@Override
	public Object executeRead(Name databaseName, IMDBAccess access) throws DatabaseException, TimeoutException {
		return executeLegacy(ReadAccess.createReadAccess(databaseName.stringValue(), access::execute));
	}

	private Object executeLegacy(DatabaseAccess access) throws DatabaseException, TimeoutException {
		try {
			return execute(access);
		} catch (DatabaseAccessException e) {
			// Access failures are wrapped, so legacy callers see only DatabaseException.
			throw new DatabaseException(e);
		}
	}

	// ---------------------------------------------------------------- revisions

	@Override
	public Revision getCurrentRevision() {
		synchronized (revisionStack) {
			// With an empty stack the module itself is the current revision.
			return revisionStack.isEmpty() ? this : revisionStack.peekLast();
		}
	}

	/**
	 * A committed revision becomes the current one; the module itself as argument drops the stack.
	 */
	@Override
	public synchronized void setCurrentRevision(Revision currentRevision) {
		synchronized (revisionStack) {
			// Revisions have to arrive in commit order, because writeRevisions always writes and
			// removes from the front.
			if (currentRevision == this) {
				revisionStack.clear();
			} else {
				revisionStack.addLast(currentRevision);
			}
		}
	}

	boolean hasRevisionStack() {
		synchronized (revisionStack) {
			return !revisionStack.isEmpty();
		}
	}

	/**
	 * Writes down the oldest committed revisions that no running transaction reads below, then
	 * moves their cached values down and drops their swap data. A thread that still holds a
	 * transaction or the data lock leaves them for a later commit, and so does one that cannot take
	 * the exclusive data lock at once.
	 */
	@Override
	public WriteRevisionStatistic writeRevisions() throws DatabaseException {
		// tryLock instead of lock, so a commit never waits behind readers. It fails while any
		// thread holds the data lock shared or exclusively.
		if (Transaction.containsTransaction() || dataLock.getReadHoldCount() > 0 || !dataLock.writeLock().tryLock()) {
			return WriteRevisionStatistic.EMPTY;
		}
		long start = System.currentTimeMillis();
		int count = 0;
		inWriteRevisions = true;
		try {
			Revision revision;
			while ((revision = nextWritableRevision()) != null) {
				// Order matters: the revision is written into the objects and the counter advanced
				// before it leaves the stack, so getCurrentRevision keeps serving it until its
				// values are in place.
				revision.writeToDatabase();
				revisionIDCounter.set(revision.getRevisionID());
				lastChangeTime.accumulateAndGet(revision.getLastChangeTime(), Math::max);
				synchronized (revisionStack) {
					revisionStack.removeFirst();
				}
				for (TransientCache cache : transientCaches) {
					// a base revision written before is no longer this module's state: follow it down
					for (Revision written = revision; written != null && written != this; written = written.getBaseRevision()) {
						// Each cache is written through for the revision and for every base below
						// it, down to this module.
						cache.writeThrough(written);
					}
				}
				// The revision's swap data is dropped only after every cache has taken its values.
				getSwapSpaceManager().clearRevision(revision);
				count++;
			}
		} finally {
			inWriteRevisions = false;
			dataLock.writeLock().unlock();
		}
		// Counts revisions written in this call; the elapsed milliseconds are cast to int.
		return new WriteRevisionStatistic(count, (int) (System.currentTimeMillis() - start));
	}

	private @Nullable Revision nextWritableRevision() {
		synchronized (revisionStack) {
			Revision oldest = revisionStack.peekFirst();
			if (oldest == null) {
				return null;
			}
			// For example, if running transactions read revisions {5, 7} and the oldest stacked
			// revision is 6, then 5 < 6 and nothing is written. With {6, 7}, revision 6 is
			// written. With no running transactions, the oldest is always writable.
			TreeSet<Integer> used = TransactionUtil.getUncommittedRevisions(this);
			return used.isEmpty() || used.first() >= oldest.getRevisionID() ? oldest : null;
		}
	}

	@Override
	public void setNewLNID(int lnid) {
		lastLnidCounter.set(lnid);
	}

	@Override
	public void acquireDataLock(boolean lockRightsToo) {
		// Either lock keeps writeRevisions out, since its tryLock fails during any hold. Release
		// must pass the same flag as acquire, or the wrong lock is unlocked.
		Lock lock = lockRightsToo ? dataLock.writeLock() : dataLock.readLock();
		lock.lock();
		DatabaseAccess.setDataLock(lock);
	}

	@Override
	public void releaseDataLock(boolean lockRightsToo) {
		(lockRightsToo ? dataLock.writeLock() : dataLock.readLock()).unlock();
		DatabaseAccess.clearDataLock();
	}

	/**
	 * The module is the written base revision.
	 */
	@Override
	public void writeToDatabase() {
		// already written
	}

	@Override
	public Revision getBaseRevision() {
		// null ends the base chain that writeRevisions follows during cache write-through.
		return null;
	}

	@Override
	public int getLastLNID() {
		return lastLnidCounter.get();
	}

	@Override
	public int getRevisionID() {
		// As a revision, the module carries the id of the last written revision.
		return revisionIDCounter.get();
	}

	@Override
	public long getLastChangeTime() {
		return lastChangeTime.get();
	}

	@Override
	public boolean isNewObject(PersistentObject persistentObject) {
		// Nothing is new relative to the written state.
		return false;
	}

	@Override
	public ModuleIMDB getIMDB() {
		return this;
	}

	@Override
	public void prepareCacheWriteThrough() {
		// nothing is bound for the written revision
	}

	@Override
	public void finishCacheWriteThrough() {
		// nothing is bound for the written revision
	}

	@Override
	public int compareTo(@NotNull Revision other) {
		return Integer.compare(getRevisionID(), other.getRevisionID());
	}

	// ---------------------------------------------------------------- objects

	/**
	 * Walks all objects reachable from the root in a read transaction of its own, dependents before
	 * their owners.
	 */
	@Override
	public int iteratePersistentObjects(DatabaseOwnerIteratorCallback callback) throws DatabaseException {
		// A read transaction of its own, so the walk sees one fixed revision while writes go on.
		ReadTransaction transaction = createReadTransaction(callback.getName(), null);
		int count = 0;
		// try-with-resources closes the iterator before the finally block commits the transaction,
		// even when the callback throws.
		try (OwnerChainIterator iterator = new OwnerChainIterator((PersistentObject<?>) root, transaction)) {
			while (iterator.hasNext()) {
				PersistentObjectOwnerInformation information = iterator.next();
				callback.handleObject(information.getObject(), information);
				count++;
			}
		} finally {
			transaction.commit();
		}
		return count;
	}

	/**
	 * Tells the swap space and the running owner chain iterators that an object got a new LNID.
	 */
	@Override
	public void lnIdChanged(int oldLNID, int newLNID, PersistentObject<?> persistentObject) throws DatabaseException {
		// Swap data is renamed first, then every registered iterator is told of the new LNID.
		getSwapSpaceManager().renameSwappedData(oldLNID, newLNID, persistentObject);
		for (OwnerChainIterator iterator : ownerChainIterators) {
			iterator.lnidChanged(oldLNID, newLNID, persistentObject);
		}
	}

	/**
	 * Runs the collection in an unblocked write access of high priority, so an optimization that
	 * blocks the module lets it pass.
	 */
	void executeLnIdGarbageCollection(LnIdGarbageCollector collector) throws DatabaseException {
		WriteAccess access = WriteAccess.createWriteAccess("LNID garbage collection", WriteTransaction.ExecutionPriority.HIGH, collector::collectGarbage);
		access.enableUnblockedAccess();
		try {
			execute(access);
		} catch (DatabaseAccessException | TimeoutException e) {
			// Timeouts and access failures are wrapped, so callers see only DatabaseException.
			throw new DatabaseException(e);
		}
	}

	/**
	 * One change manager of each kind per module, renewed when the module is loaded again.
	 */
	private static final class ChangeManagers implements ChangeManagerHandler {
		private final DefaultPersistentObjectChangeManager defaultPersistentObjectChangeManager = new DefaultPersistentObjectChangeManager();
		private final PersistentMapChangeManager persistentMapChangeManager = new PersistentMapChangeManager();
		private final PersistentArrayListChangeManager persistentArrayListChangeManager = new PersistentArrayListChangeManager();
		private final PersistentSetChangeManager persistentSetChangeManager = new PersistentSetChangeManager();
		private final PersistentByteArrayChangeManager persistentByteArrayChangeManager = new PersistentByteArrayChangeManager();
		private final PersistentLongArrayChangeManager persistentLongArrayChangeManager = new PersistentLongArrayChangeManager();

		@Override
		public DefaultPersistentObjectChangeManager getDefaultPersistentObjectChangeManager() {
			return defaultPersistentObjectChangeManager;
		}

		@Override
		public PersistentMapChangeManager getPersistentMapChangeManager() {
			return persistentMapChangeManager;
		}

		@Override
		public PersistentArrayListChangeManager getPersistentArrayListChangeManager() {
			return persistentArrayListChangeManager;
		}

		@Override
		public PersistentSetChangeManager getPersistentSetChangeManager() {
			return persistentSetChangeManager;
		}

		@Override
		public PersistentByteArrayChangeManager getPersistentByteArrayChangeManager() {
			return persistentByteArrayChangeManager;
		}

		@Override
		public PersistentLongArrayChangeManager getPersistentLongArrayChangeManager() {
			return persistentLongArrayChangeManager;
		}
	}
}
