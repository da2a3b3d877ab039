/*
 * Supplies the memory-only variant of the module: a factory that always builds it as new, a write
 * log that records nothing, and a swap manager that refuses every swap read, write and truncation.
 * Initialization requires a root set during creation and ends in the idle admin state.
 */
package ln.imdb;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * A module held only in memory. Transactions are not logged and nothing is swapped, so reading,
 * writing or truncating swap data is an error.
 */
final class TransientModuleIMDB extends AbstractModuleIMDB {

	/**
	 * One swap manager per module instance, handed to the base class through getSwapSpaceManager.
	 */
	private final SwapSpaceManager swapSpace = new TransientSwapSpace();

	/**
	 * Always passes isNew as true. A transient module is only ever created, never opened from
	 * existing data.
	 */
	static @NotNull TransientModuleIMDB create(ThreadPool threadPool, ClassLoaderDelegate classLoaderDelegate, Int32 moduleID, AbstractDatabase owner, int timeoutMS) {
		return new TransientModuleIMDB(threadPool, true, moduleID, owner, classLoaderDelegate, timeoutMS);
	}

	private TransientModuleIMDB(ThreadPool threadPool, boolean isNew, Int32 moduleID, AbstractDatabase owner, ClassLoaderDelegate classLoaderDelegate, int timeoutMS) {
		super(threadPool, isNew, moduleID, owner, classLoaderDelegate, timeoutMS);
	}

	@Override
	public void log(WriteTransaction transaction) {
		// do nothing
	}

	@Override
	protected SwapSpaceManager getSwapSpaceManager() {
		return swapSpace;
	}

	@Override
	protected String getTypeString() {
		return "transient";
	}

	@Override
	protected DatabaseStates.DatabaseAdminState getDatabaseInitializationFinishedAdminState() {
		// Once initialization finishes, this module goes straight to IDLE.
		return DatabaseStates.DatabaseAdminState.IDLE;
	}

	/**
	 * The root must be set while the transient database is created, or initialization fails here.
	 */
	@Override
	protected synchronized void verifyDatabaseInitialization() {
		// root is held by the base class; this check runs under this module's lock, since the
		// method is synchronized.
		if (root == null) {
			throw new IllegalStateException("call set root while creating transient database!");
		}
	}

	@Override
	protected int handleIMDBInitializationFinished() {
		return 0;
	}

	/**
	 * swapToDisc always returns false, so writeSwapData is never reached through it. A read that
	 * misses the in-memory cache reaches readSwapData and throws.
	 */
	private static final class TransientSwapSpace extends AbstractSwapSpaceManager {
		@Override
		protected void writeSwapData(int index, DefaultPersistentObject object, Data data, Revision revision) {
			throw new IllegalStateException("no swapping for transient databases");
		}

		@Override
		protected Data<?> readSwapData(int index, DefaultPersistentObject object, Revision revision) {
			throw new IllegalStateException("no swapping for transient databases");
		}

		@Override
		public void truncateSwappedData(int nextRevision) {
			// Called with the next revision number; for this module any call is an error, since no
			// swapped data exists to cut back.
			throw new IllegalStateException("no truncation for transient databases");
		}

		@Override
		public boolean swapToDisc(Revision revision) {
			// never swap, so we can always decide that we did not swap data to disc
			return false;
		}

		@Override
		public void renameSwappedData(int oldIndex, int newIndex, PersistentObject object) {
			// do nothing
		}
	}

}
