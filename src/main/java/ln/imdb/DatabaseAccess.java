/*
 * Base for a unit of database work. Subclasses implement execute, and package code binds one
 * Transaction to the access and the access to the current thread; after that the root, the model
 * key and the runner methods become usable. The current access is kept in a ThreadLocal for the
 * owning thread and in a map keyed by thread, so other threads can look it up. Bind, release and
 * restore always update both. While the transaction runs, code registers keyed post runners and
 * scheduled runners. runPostRunners later drains the ordinary runners in insertion order and then
 * the single preferred runner, and accesses can be chained through a base access.
 */
package ln.imdb;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The DatabaseAccess is used as the way for any type of database access, e.g. reading or writing.
 * <p>
 * The passed {@link ModuleIMDB} gives access to the root element and some information like the {@link ModelKey} etc ...
 */
public abstract class DatabaseAccess {
	public interface Executable {
		void execute() throws Exception;
	}

	public static class TxnLogData {
		private final int changedObjectsCount;
		private final int createdObjectsCount;
		private final int lastLnId;

		/**
		 * Snapshot of a transaction's change counts and its last id; both counts stay 0 unless the
		 * transaction is a WriteTransaction.
		 */
		TxnLogData(@NotNull Transaction txn) {
			int changedObjectsCount = 0;
			int createdObjectsCount = 0;
			if(txn instanceof WriteTransaction) {
				changedObjectsCount = ((WriteTransaction)txn).getChangedObjects().size();
				createdObjectsCount = ((WriteTransaction)txn).getNumberOfCreatedObjects();
			}
			this.changedObjectsCount = changedObjectsCount;
			this.createdObjectsCount = createdObjectsCount;
			this.lastLnId = txn.getRevision().getLastLNID();
		}

		public int getChangedObjectsCount() {
			return this.changedObjectsCount;
		}

		public int getCreateObjectsCount() {
			return this.createdObjectsCount;
		}

		public int getLastLnId() {
			return this.lastLnId;
		}
	}

	public static class TxnMetaData {
		private final int txnId;
		private final int baseRevisionCount;

		TxnMetaData(Transaction txn) {
			this.txnId = txn.getId();
			Revision baseRevision = txn.getBaseRevision();
			// A base revision that is the ModuleIMDB itself counts as 0; any other base revision
			// has its chain walked.
			this.baseRevisionCount = baseRevision instanceof ModuleIMDB ? 0 : this.countBaseRevisions(baseRevision);
		}

		public int getTxnID() {
			return this.txnId;
		}

		public int getBaseRevisionCount() {
			return this.baseRevisionCount;
		}

		private int countBaseRevisions(Revision startRev) {
			Revision cur;
			int count;
			// Counts each revision that still has a base, so the last revision of the chain is
			// excluded. For A whose base B has no base, A adds 1 and B stops the loop, giving 1; a
			// null start gives 0.
			for(cur = startRev, count = 0; cur != null; cur = cur.getBaseRevision()) {
				if(cur.getBaseRevision() == null) {
					break;
				}
				++count;
			}

			return count;
		}
	}

	/**
	 * Current access of this thread. threadAccesses mirrors it so get(Thread) can see the accesses
	 * of other threads, and every bind, release or restore changes both together.
	 */
	private static final ThreadLocal<DatabaseAccess> threadAccess = new ThreadLocal<>();
	private static final Map<Thread, DatabaseAccess> threadAccesses = new ConcurrentHashMap<>();
	/**
	 * Parent in a chain of accesses; getBaseOriginAccess walks it to the outermost one.
	 */
	private DatabaseAccess baseAccess;
	/**
	 * Per-thread lock shared by all accesses on that thread; it is set or cleared only through the
	 * package-private methods below.
	 */
	private static final ThreadLocal<Lock> dataLock = new ThreadLocal<>();
	private final String name;
	/**
	 * Insertion-ordered map, and runPostRunners always takes the first key, so runners run in
	 * registration order. Compound check-and-put steps also lock on the map itself.
	 */
	private final Map<String, PostDatabaseAccessRunner> postRunners = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Single preferred runner slot, with its key held in the next field, kept apart from
	 * postRunners and run after all of them.
	 */
	private volatile PostDatabaseAccessRunner preferredRunner = null;
	private volatile String preferredRunnerKey = null;
	private final Map<String, ScheduledPostDatabaseAccessRunner> scheduledRunners = new ConcurrentHashMap<>();
	private volatile boolean scheduledExecutionEnabled = true;
	private volatile Transaction txn;
	@Nullable
	private volatile Object result;
	private volatile boolean unblockedAccess = false;

	@Nullable
	public static DatabaseAccess getNullableCurrent() {
		return threadAccess.get();
	}

	public static boolean isInProgress() {
		return threadAccess.get() != null;
	}

	/**
	 * True only when this thread has an access whose transaction is bound and running.
	 */
	public static boolean isInProgressAndRunning() {
		DatabaseAccess dbAccess = getNullableCurrent();
		return dbAccess != null && dbAccess.getTxn() != null && dbAccess.getTxn().running();
	}

	/**
	 * @return the current database access in thread
	 * @throws IllegalStateException if there is no database access in thread
	 */
	public static DatabaseAccess current() {
		DatabaseAccess dbAccess = threadAccess.get();
		if(dbAccess == null) {
			throw new IllegalStateException("currently no DatabaseAccess!");
		}
		return dbAccess;
	}

	/**
	 * Returns the database access of a thread, if one is set.
	 */
	public static Optional<DatabaseAccess> get(Thread thread) {
		return Optional.ofNullable(threadAccesses.get(thread));
	}

	/**
	 * Null clears the thread binding. If a different access is already bound, it is logged as
	 * fatal but still replaced.
	 */
	public static void restoreToThread(DatabaseAccess dbAccess) {
		if(dbAccess == null) {
			threadAccess.remove();
			threadAccesses.remove(Thread.currentThread());
		} else {
			DatabaseAccess actDBAccess = threadAccess.get();
			if(actDBAccess != null && actDBAccess != dbAccess) {
				Logger.fatal(
						Text.safeValueOf("restore to thread: setting another database access in thread '" + Thread.currentThread().getName() + "': " +
								"'" + actDBAccess.getName() + "' <-> '" + dbAccess.getName() + "'"));
			}
			threadAccess.set(dbAccess);
			threadAccesses.put(Thread.currentThread(), dbAccess);
		}
	}

	@Nullable
	public static Lock getDataLock() {
		return dataLock.get();
	}

	static void setDataLock(Lock newLock) {
		dataLock.set(newLock);
	}

	static void clearDataLock() {
		dataLock.remove();
	}

	protected DatabaseAccess(String name) {
		this.name = name;
	}

	/**
	 * Only sets a flag and returns this, so calls can be chained.
	 */
	public final DatabaseAccess enableUnblockedAccess() {
		this.unblockedAccess = true;
		return this;
	}

	public final boolean isUnblockedAccess() {
		return this.unblockedAccess;
	}

	/**
	 * Hook for handling a module IMDB that is not loaded; does nothing by default.
	 *
	 * @param imdb the current {@code ModuleIMDB}
	 * @throws DatabaseException if something went wrong during loading the database
	 * @throws TimeoutException  if the database did not load in time
	 */
	public void handleUnloadedIMDB(ModuleIMDB imdb) throws DatabaseException, TimeoutException {}

	public final String getName() {
		return this.name;
	}

	/**
	 * Needs a bound, running, not canceled transaction.
	 */
	public final IMDBRoot getRoot() {
		this.checkAccessAllowed();
		return this.txn.getIMDB().getRoot();
	}

	public final ModelKey getModelKey() {
		if(this.txn == null) {
			return null;
		}

		return this.txn.getIMDB().getModuleKey().getModelKey();
	}

	@Nullable
	public final ModuleIMDB getIMDB() {
		if(this.txn == null) {
			return null;
		}

		return this.txn.getIMDB();
	}

	@Nullable
	public final TxnLogData getTransactionLogData() {
		return this.txn == null ? null : new TxnLogData(this.txn);
	}

	@Nullable
	public final WriteRevisionStatistic getWriteRevisionStatistic() {
		return this.txn == null ? null : this.txn.getWriteRevisionStatistic();
	}

	@Nullable
	public final TxnMetaData getTransactionMetaData() {
		return this.txn == null ? null : new TxnMetaData(this.txn);
	}

	@Nullable
	final Object getResult() {
		return this.result;
	}

	protected final void setResult(@Nullable Object result) {
		this.result = result;
	}

	/**
	 * False for anything that is not a PersistentObject; for a PersistentObject the transaction
	 * must already be bound.
	 */
	public final boolean isNewCreated(Object obj) {
		return obj instanceof PersistentObject && this.txn.isNewObject((PersistentObject)obj);
	}

	@Nullable
	public final PostDatabaseAccessRunner getPostDatabaseAccessRunner(@NotNull String key) {
		this.checkAccessAllowed();
		synchronized(this.postRunners) {
			// The preferred key is checked first, so a key used for the preferred runner shadows
			// any map entry under that key.
			return key.equals(this.preferredRunnerKey) ? this.preferredRunner : this.postRunners.get(key);
		}
	}

	public void setIsScheduledExecutionEnabled(boolean scheduledExecutionEnabled) {
		this.scheduledExecutionEnabled = scheduledExecutionEnabled;
	}

	public final void addPostDatabaseAccessRunner(String key, PostDatabaseAccessRunner runner) {
		this.addPostDatabaseAccessRunner(key, runner, false);
	}

	/**
	 * Copies the source's scheduled runners. Keys already present here are overwritten, not
	 * rejected, unlike in addScheduledPostDatabaseAccessRunner.
	 */
	public void addAllScheduledPostDatabaseAccessRunners(@Nullable DatabaseAccess srcAccess) {
		if(srcAccess != null) {
			this.scheduledRunners.putAll(srcAccess.scheduledRunners);
		}
	}

	/**
	 * Checks the key first, so a key that is already present is skipped instead of raising the
	 * duplicate-key exception.
	 */
	public final void addIfAbsentPostDatabaseAccessRunner(String key, PostDatabaseAccessRunner runner) {
		if(this.getPostDatabaseAccessRunner(key) == null) {
			this.addPostDatabaseAccessRunner(key, runner);
		}
	}

	/**
	 * A key already present as an ordinary or a preferred runner throws IllegalStateException.
	 * With preferred true, the runner fills the single preferred slot and replaces a preferred
	 * runner under another key; otherwise it is appended to postRunners.
	 */
	public final void addPostDatabaseAccessRunner(@NotNull String key, @NotNull PostDatabaseAccessRunner runner, boolean preferred) {
		this.checkAccessAllowed();
		synchronized(this.postRunners) {
			if(this.getPostDatabaseAccessRunner(key) != null) {
				throw new IllegalStateException("PostDatabaseAccessRunner of class '" + runner.getClass() + "' for key '" + key + "' already present!");
			} else {
				if(preferred) {
					this.preferredRunnerKey = key;
					this.preferredRunner = runner;
				} else {
					this.postRunners.put(key, runner);
				}
			}
		}
	}

	public void addScheduledPostDatabaseAccessRunner(String key, ScheduledPostDatabaseAccessRunner runner) {
		this.checkAccessAllowed();
		// A key that is already registered throws instead of replacing the existing runner.
		if(this.scheduledRunners.containsKey(key)) {
			throw new IllegalStateException("ScheduledPostDatabaseAccessRunner of class: " + runner.getClass() + " already present!");
		} else {
			this.scheduledRunners.put(key, runner);
		}
	}

	public final ScheduledPostDatabaseAccessRunner getScheduledPostDatabaseAccessRunner(String key) {
		this.checkAccessAllowed();
		return this.scheduledRunners.get(key);
	}

	public boolean isPreferredCanceled() {
		return false;
	}

	/**
	 * Returns null without a base. Otherwise it follows baseAccess to the end: for C with base B
	 * and B with base A, the result is A.
	 */
	public DatabaseAccess getBaseOriginAccess() {
		if(this.baseAccess == null) {
			return null;
		} else {
			DatabaseAccess result;
			for(result = this.baseAccess; result.baseAccess != null; result = result.baseAccess) {
				;
			}

			return result;
		}
	}

	/**
	 * Performs the concrete database work of this access.
	 *
	 * @throws Exception if the database access execution failed somehow
	 */
	protected abstract void execute() throws Exception;

	/**
	 * Throws if any access, even this one, is already bound on this thread; restoreToThread
	 * replaces a binding instead.
	 */
	public void bindToThread() {
		DatabaseAccess dbAccess = threadAccess.get();
		if(dbAccess != null) {
			throw new IllegalStateException("added DatabaseAccess twice! " + Thread.currentThread().getName());
		} else {
			threadAccess.set(this);
			threadAccesses.put(Thread.currentThread(), this);
		}
	}

	public void releaseFromThread() {
		threadAccess.remove();
		threadAccesses.remove(Thread.currentThread());
	}

	Collection<ScheduledPostDatabaseAccessRunner> getActiveScheduledRunners() {
		// When scheduled execution is disabled, the result is an empty list; otherwise it is a
		// live view of the map's values.
		return this.scheduledExecutionEnabled ? this.scheduledRunners.values() : Collections.emptyList();
	}

	/**
	 * A transaction can be bound once. Binding an equal transaction again is accepted, and a
	 * different one throws.
	 */
	void bindTransaction(Transaction txn) {
		if(this.txn == null) {
			this.txn = txn;
		} else if(!this.txn.equals(txn)) {
			throw new IllegalStateException("Don't reuse DatabaseAccesses. Already set a different transaction to this DatabaseAccess.");
		}

	}

	/**
	 * Each pass reads the first remaining key and removes it only after its runner returns, so
	 * runners registered in the meantime are appended and run in the same loop. If a runner
	 * throws, its entry stays and later runners are not run. Afterwards the preferred runner runs,
	 * and the method recurses to drain any runners it added.
	 */
	void runPostRunners() {
		String key;
		while((key = this.nextPostRunnerKey()) != null) {
			this.postRunners.get(key).run();
			this.postRunners.remove(key);
		}

		if(this.preferredRunner != null) {
			// cleared before the run, so a preferred runner it registers is kept
			final PostDatabaseAccessRunner runner = this.preferredRunner;
			this.preferredRunnerKey = null;
			this.preferredRunner = null;
			runner.run();
			this.runPostRunners();
		}

	}

	public Transaction getTxn() {
		return this.txn;
	}

	void setBaseAccess(DatabaseAccess baseAccess) {
		this.baseAccess = baseAccess;
	}

	DatabaseAccess getParentAccess() {
		return this.baseAccess;
	}

	/**
	 * Runs the transaction's cancel check before testing that the transaction is still running.
	 */
	private void checkAccessAllowed() {
		if(this.txn == null) {
			throw new IllegalStateException("Access is only allowed while DatabaseAccess has a transaction!");
		} else {
			this.txn.checkCanceled();
			if(!this.txn.running()) {
				throw new IllegalStateException("Access is only allowed while DatabaseAccess has a running transaction!");
			}
		}
	}

	/**
	 * A synchronizedMap requires its lock to be held while iterating its key set.
	 */
	private String nextPostRunnerKey() {
		synchronized(this.postRunners) {
			Iterator<String> it = this.postRunners.keySet().iterator();
			return it.hasNext() ? it.next() : null;
		}
	}
}
