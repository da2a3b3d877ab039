/*
 * Runs one DatabaseAccess against one module. It checks that the module is loaded and not blocked,
 * then creates a read, write or direct-write transaction under the caller's access. Access and
 * transaction are bound to the current thread while the access runs. Success commits and failure
 * aborts, and the thread's previous bindings are restored on every path. Post runners and
 * scheduled runners start only after a successful commit, outside the transaction.
 */
package ln.imdb;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.txn.DirectWriteTransaction;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Runs database accesses on one module: each access gets a transaction of its kind, bound to the
 * executing thread, which is committed when the access returns and aborted when it throws.
 */
public final class DatabaseAccessExecutor {

	/**
	 * The module every access of this executor runs against; its state, counters and transaction
	 * factories are used on each call.
	 */
	private final AbstractModuleIMDB imdb;
	private final ThreadPool threadPool;

	DatabaseAccessExecutor(AbstractModuleIMDB imdb, ThreadPool threadPool) {
		this.imdb = imdb;
		this.threadPool = threadPool;
	}

	/**
	 * The thread pool the module's accesses and scheduled runners run on.
	 */
	public ThreadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Gives this module the listeners of the other executor's module.
	 */
	public void updateListeners(DatabaseAccessExecutor from) {
		imdb.copyListenersFrom(from.imdb);
	}

	/**
	 * An access inside another access, in this thread or through its base access, runs as a worker
	 * of that access's transaction. The thread's own bindings are restored afterwards.
	 *
	 * @return the result the access set
	 * @throws DatabaseAccessException wrapping whatever the access threw
	 */
	public Object execute(DatabaseAccess access) throws DatabaseException, DatabaseAccessException, TimeoutException {
		// An unloaded module gives the access one chance to load it, through handleUnloadedIMDB.
		// The call fails only if the module is still unloaded afterwards.
		if (!imdb.isLoaded()) {
			access.handleUnloadedIMDB(imdb);
			if (!imdb.isLoaded()) {
				throw new DatabaseException(UIText.textDE("Die Datenbank '%1' ist nicht geladen!").param("%1", Text.safeValueOf(imdb.getModuleKey().toString())).build(),
						DatabaseErrorType.DATABSE_NOT_LOADED, false);
			}
		}
		// Unblocked accesses skip the block check. All others are checked as a write or a read,
		// depending on whether they are a WriteAccess.
		if (!access.isUnblockedAccess()) {
			imdb.checkBlocked(access instanceof WriteAccess);
		}

		DatabaseAccess outerAccess = DatabaseAccess.getNullableCurrent();
		Transaction outerTransaction = Transaction.getTransaction(Thread.currentThread());
		// An explicit parent access wins over the access bound to the thread. With neither, the
		// new transaction gets no parent.
		DatabaseAccess parentAccess = access.getParentAccess() != null ? access.getParentAccess() : outerAccess;
		Transaction parent = parentAccess == null ? null : parentAccess.getTxn();

		// Both bindings are cleared before the transaction is created, so the new transaction is
		// not mixed up with the outer one. The outer finally puts the saved bindings back whether
		// the access succeeds or throws.
		DatabaseAccess.restoreToThread(null);
		Transaction.restoreToThread(null);
		try {
			Transaction transaction = createTransaction(access, parent);
			try {
				access.bindTransaction(transaction);
				access.bindToThread();
				access.execute();
				// A direct-write transaction gives its created root only to a module that has no
				// root yet; an existing root is kept.
				if (transaction instanceof DirectWriteTransaction && imdb.getRoot() == null) {
					imdb.setRoot(((DirectWriteTransaction) transaction).getCreatedRoot());
				}
			} catch (Exception | Error e) {
				imdb.countException();
				if (transaction.running()) {
					transaction.abort();
				}
				// Errors and the declared exception types are rethrown unchanged. Any other
				// exception is wrapped, so callers only ever see the declared types.
				if (e instanceof Error) {
					throw (Error) e;
				}
				if (e instanceof DatabaseException) {
					throw (DatabaseException) e;
				}
				if (e instanceof TimeoutException) {
					throw (TimeoutException) e;
				}
				if (e instanceof DatabaseAccessException) {
					throw (DatabaseAccessException) e;
				}
				throw new DatabaseAccessException(e);
			}
			// Commit runs only after execute returned normally. A failing commit is counted and
			// rethrown, with no abort here.
			try {
				transaction.commit();
			} catch (DatabaseException e) {
				imdb.countException();
				throw e;
			}
		} finally {
			DatabaseAccess.restoreToThread(outerAccess);
			Transaction.restoreToThread(outerTransaction);
		}

		// Runners start after the bindings are restored, so they run outside the access's
		// transaction. Each scheduled runner is submitted to the thread pool and not awaited, so
		// execute returns before it finishes.
		access.runPostRunners();
		for (ScheduledPostDatabaseAccessRunner runner : access.getActiveScheduledRunners()) {
			threadPool.createCompletionService().submit(() -> {
				runner.run(new ScheduledDatabaseAccessRunnerExecutionContext(imdb));
				return null;
			});
		}
		return access.getResult();
	}

	private Transaction createTransaction(DatabaseAccess access, @Nullable Transaction parent) throws TimeoutException {
		if (access instanceof DirectWriteAccess) {
			return imdb.createDirectWriteTransaction(access.getName(), parent);
		}
		if (access instanceof WriteAccess) {
			WriteAccess writeAccess = (WriteAccess) access;
			// NO_INDIVIDUAL_TIMEOUT falls back to the module-wide timeout in milliseconds; any
			// other value is used as given.
			int timeout = writeAccess.getWriteTransactionTimeout() == WriteAccess.NO_INDIVIDUAL_TIMEOUT ? imdb.getTimeoutMS() : writeAccess.getWriteTransactionTimeout();
			return imdb.createWriteTransaction(access.getName(), parent, writeAccess.getPriority(), writeAccess.getLockOwner(), timeout);
		}
		return imdb.createReadTransaction(access.getName(), parent);
	}
}
