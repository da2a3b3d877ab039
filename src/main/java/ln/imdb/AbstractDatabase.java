/*
 * Keeps a database's modules in a concurrent map keyed by module ID and coordinates the admin
 * actions that change that map: creating, deleting and renaming a module. Each such action checks
 * and claims one shared admin state under a briefly held lock, does its slow work outside the
 * lock, and resets the state to idle in a finally block. A second admin action started meanwhile
 * therefore fails at once with a DatabaseException instead of waiting. Subclasses decide how
 * modules are built and how a rename is prepared on their side. Listeners are notified over copies
 * of the callback list, and a transaction log writer started in the constructor has its pending
 * entries cleared per module.
 */
package ln.imdb;

import com.lucanet.base.crypto.Password;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.base_log.execute.RobustRunnableExecutor;
import ln.imdb.DatabaseStates.IMDBAdminState;
import ln.imdb.module.ModuleKey;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractDatabase implements Database {
	/**
	 * Keyed by module ID. Reads such as getIMDBs and containsModule go straight to this map
	 * without adminLock.
	 */
	private final Map<Int32, AbstractModuleIMDB> modules = new ConcurrentHashMap<>();
	/**
	 * Iterating a synchronized list needs its monitor, so notifications go through copyCallbacks,
	 * which copies the list under that monitor and iterates the copy.
	 */
	private final List<DatabaseStateChangeCallback> callbacks = Collections.synchronizedList(new FastList<>());
	/**
	 * Guards only reads and writes of adminState. It is never held while a module is created,
	 * deleted or renamed.
	 */
	private final ReentrantLock adminLock = new ReentrantLock();

	private final long databaseId;

	private final DatabaseConfig config;
	private final TransactionLogWriter journal;


	/**
	 * Decremented once per construction, so synthetic IDs are negative and distinct: the first
	 * database gets -101 and the next -102.
	 */
	private static int idCounter = -101;

	/**
	 * Stays IDLE except while addIMDB, deleteIMDB or renameIMDB is running. Each of them sets it
	 * back through resetAdminState.
	 */
	private DatabaseStates.IMDBAdminState adminState = IMDBAdminState.IDLE;
	private ModelKey modelKey;

	// may be null
	private final Password encryptionKey;

	AbstractDatabase(@NotNull DatabaseConfig config, @NotNull ModelKey modelKey, @Nullable Password encryptionKey) {
		this.config = config;

		// assign synthetic database id
		databaseId = idCounter--;

		this.modelKey = modelKey;
		this.encryptionKey = encryptionKey;

		// The journal is built from the model key given here and started at once, before any
		// module exists.
		journal = new TransactionLogWriter(modelKey);
		journal.start();
	}

	@Override
	public void setLoadBehaviour(@NotNull DatabaseStates.LoadBehaviour loadBehaviour) throws IOException {
		// Listeners are told only after the config accepted the value. If setLoadBehaviour throws
		// IOException, nobody is notified.
		config.setLoadBehaviour(loadBehaviour);
		fireDatabaseChanged();
	}

	@Override
	public void initConfig(@NotNull LNElement element) throws IOException {
		config.readFromElement(element, false);
	}

	@Override
	public DatabaseConfig getConfig() {
		return config;
	}

	@Override
	public ModelKey getModelKey() {
		return modelKey;
	}

	@Override
	public void release(@NotNull ExecutionOption executionOption) throws DatabaseException {
		// release the revisions module after all other modules
		ModuleIMDB revisionModule = null;
		// getIMDBs(true) includes the revision module and yields modules in descending ID order,
		// so the other modules are released highest ID first.
		for (ModuleIMDB module : getIMDBs(true)) {
			if (!module.getID().equals(ModuleIMDB.REVISION_MODULE_ID)) {
				module.release(executionOption);
			} else {
				revisionModule = module;
			}
		}
		if (revisionModule != null) {
			revisionModule.release(executionOption);
		}
	}


	@Override
	public Collection<ModuleIMDB> getIMDBs(boolean includeRevisions) {
		// With includeRevisions false, every module whose ID is below FIRST_EXTERNAL_MODULE_ID is
		// dropped. The comparator sorts by descending ID: IDs 3 and 7 give 7 - 3 > 0 for (3, 7),
		// so 7 comes first. A new list is built on each call.
		return modules.values().stream()
		              .filter(m -> includeRevisions || m.getID().intValue() >= ModuleIMDB.FIRST_EXTERNAL_MODULE_ID)
		              .sorted((m1, m2) -> m2.getID().intValue() - m1.getID().intValue())
		              .collect(Collectors.toList());
	}

	@Override
	public ModuleIMDB getIMDB(Int32 moduleID) throws DatabaseException {
		return getModule(moduleID);
	}

	@Override
	public ModuleIMDB getBaseIMDB() {
		// A missing base module surfaces as an unchecked IllegalStateException rather than the
		// DatabaseException from getModule.
		try {
			return getIMDB(ModuleIMDB.BASE_MODULE_ID);
		} catch (DatabaseException e) {
			throw new IllegalStateException("there should always be a base IMDB", e);
		}
	}

	@Override
	public ModuleIMDB getRevisionIMDB() {
		try {
			return getIMDB(ModuleIMDB.REVISION_MODULE_ID);
		} catch (DatabaseException e) {
			throw new IllegalStateException("there should always be a revision database", e);
		}
	}


	@Override
	public Password getEncryptionKey() {
		return encryptionKey;
	}

	@Override
	public boolean containsModule(Int32 moduleID) {
		return modules.containsKey(moduleID);
	}

	@Override
	public String toString() {
		return modelKey.toString();
	}

	@Override
	public boolean isLoaded() {
		// True as soon as any module, revision module included, reports loaded. With no modules
		// the result is false.
		for (ModuleIMDB imdb : getIMDBs(true)) {
			if (imdb.getStateManager().isLoaded()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void fireDatabaseChanged() {
		// Iterates a snapshot, so a callback that adds or removes callbacks does not disturb the
		// loop. Each call is handed to startExecuteButDontThrow rather than run inline.
		for (DatabaseStateChangeCallback driver : copyCallbacks()) {
			RobustRunnableExecutor.startExecuteButDontThrow(() -> driver.fireDatabaseChanged(this));
		}
	}


	@Override
	public void rename(ModelKey newKey) {
		Logger.info("Database", TextBlock.safeValueOf("renaming database '" + modelKey + "' to '" + newKey + "'"));
		// Only the model key changes and each module is told. adminLock and adminState are not
		// consulted, and the journal keeps the key it was built with.
		this.modelKey = newKey;
		for (ModuleIMDB module : modules.values()) {
			module.databaseRenamed();
		}
	}

	@Override
	public long getDatabaseID() {
		return databaseId;
	}

	@Override
	public <E> E executeParallelAndWait(ParallelRequest<E> parallelRequest) throws DatabaseException, TimeoutException, DatabaseAccessException {

		// The one-element call's returned list is ignored. The result is read back from the
		// request's own DatabaseAccess instead.
		executeParallelAndWait(new ParallelRequest<?>[]{parallelRequest});
		return (E) parallelRequest.getDatabaseAccess().getResult();
	}

	@Override
	public <E> List<E> executeParallelAndWait(ParallelRequest<?>... requests) throws DatabaseException, TimeoutException, DatabaseAccessException {

		// May be null when the calling thread has no current access. Whatever it is becomes the
		// base access of every parallel request.
		DatabaseAccess main = DatabaseAccess.getNullableCurrent();
		try {
			CompletionService<Object> completionService = ThreadPool.getInstance().createCompletionService();
			List<Future<Object>> futures = new FastList<>(requests.length);
			for (ParallelRequest<?> request : requests) {
				DatabaseAccess dbAccess = request.getDatabaseAccess();
				dbAccess.setBaseAccess(main);

				// An unknown module ID throws here. Requests submitted earlier in the loop keep
				// running, but their results are not collected.
				ModuleIMDB moduleIMDB = getIMDB(request.getModuleID());
				futures.add(completionService.submit(() -> moduleIMDB.getDatabaseAccessExecutor().execute(dbAccess)));
			}

			List<E> results = new FastList<>(requests.length);
			// Futures are read in submission order, so results line up with the requests, not with
			// completion order. Each get blocks until that request finishes.
			for (Future<Object> resultFuture : futures) {
				results.add((E) resultFuture.get());
			}

			return results;
		} catch (InterruptedException e) {
			throw new DatabaseException(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof DatabaseException) {
				throw (DatabaseException) e.getCause();
			}
			if (e.getCause() instanceof DatabaseAccessException) {
				throw (DatabaseAccessException) e.getCause();
			}
			if (e.getCause() instanceof TimeoutException) {
				throw (TimeoutException) e.getCause();
			}
			if (e.getCause() != null) {
				throw new DatabaseException(e.getCause());
			}
			throw new DatabaseException(e);
		}
	}

	@Override
	public void addStateChangeCallback(DatabaseStateChangeCallback driver) {
		callbacks.add(driver);
	}

	@Override
	public void removeStateChangeCallback(DatabaseStateChangeCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public Collection<ModuleKey> getModuleKeys() {
		return modules.values().stream().map(ModuleIMDB::getModuleKey).collect(Collectors.toList());
	}

	@Override
	public @NotNull ModuleIMDB createNewIMDBAndAdd(ThreadPool threadPool, ClassLoaderDelegate classLoaderDelegate, Int32 moduleID) throws DatabaseException {
		// Uses ExecutionPlanner.timeoutMillis as the timeout. createIMDB lets package code pass
		// its own.
		return createIMDB(threadPool, classLoaderDelegate, moduleID, ExecutionPlanner.timeoutMillis);
	}

	@NotNull ModuleIMDB createIMDB(ThreadPool threadPool, ClassLoaderDelegate classLoaderDelegate, Int32 moduleID, int timeoutMS) throws DatabaseException {
		return addIMDB(threadPool, classLoaderDelegate, moduleID, true, timeoutMS);
	}


	@Override
	public @NotNull ModuleIMDB createExistingIMDBAndAdd(ThreadPool threadPool, Int32 moduleID) throws DatabaseException {
		// An existing module gets no class loader delegate and is opened with this database's
		// encryption key, which may be null.
		return addIMDB(threadPool, null, moduleID, false, ExecutionPlanner.timeoutMillis);
	}

	@Override
	public void deleteIMDB(Int32 idToDelete, ModuleIMDB replacement, int replacementStringID, boolean deleteFileOnly, int revisionToBeRemoved, @NotNull ExecutionOption executionOption) throws DatabaseException {
		AbstractModuleIMDB moduleToDelete;

		// The unknown-ID check and the claim of DELETING_IMDB happen under one lock hold. An
		// unknown ID returns silently without touching adminState.
		adminLock.lock();
		try {
			moduleToDelete = modules.get(idToDelete);
			if (moduleToDelete == null) {
				return;
			}

			if (adminState != IMDBAdminState.IDLE) {
				throw new DatabaseException(UIText.textDE("Das Modul '%1' kann nicht gelöscht werden, da zurzeit eine andere Aktion ausgeführt wird: %2!")
				                                  .param("%1", Text.safeValueOf(moduleToDelete.getModuleKey().toString()))
				                                  .param("%2", Text.safeValueOf(adminState.toString())).build());
			}
			adminState = IMDBAdminState.DELETING_IMDB;
		} finally {
			adminLock.unlock();
		}
		try {
			// The module is dropped from the map only after its own delete succeeds. If delete
			// throws, the module stays registered, and the finally block still resets the state.
			moduleToDelete.delete(deleteFileOnly, revisionToBeRemoved, executionOption);
			modules.remove(idToDelete);

			// notify callbacks outside of the adminLock
			fireModuleDeleted(moduleToDelete, replacement, replacementStringID);

			// Pending journal entries are cleared by the module key, read after the module was
			// removed from the map.
			journal.clearPending(moduleToDelete.getModuleKey());
		} finally {
			resetAdminState();
		}
	}

	/**
	 * Return the next free incremental module ID.
	 *
	 * @return next module ID
	 */
	@Override
	public Int32 getNextModuleID() {

		int id = ModuleIMDB.FIRST_EXTERNAL_MODULE_ID;
		while (modules.containsKey(Int32.valueOf(id))) {
			id++;
		}
		return Int32.valueOf(id);
	}

	@Override
	public void renameIMDB(Int32 moduleID, Int32 newModuleID) throws DatabaseException {
		AbstractModuleIMDB toRename;

		adminLock.lock();
		try {
			// An unknown ID throws from getModule while the lock is held. The finally block still
			// unlocks, and adminState is left unchanged.
			toRename = getModule(moduleID);

			if (adminState != IMDBAdminState.IDLE) {
				throw new DatabaseException(UIText.textDE("Das Modul '%1' konnte nicht umbenannt werden, da gerade eine andere Aktion ausgeführt wird: %2!")
				                                  .param("%1", Text.safeValueOf(toRename.getModuleKey().toString()))
				                                  .param("%2", Text.safeValueOf(adminState.toString())).build());
			}

			// A loaded module cannot be renamed. This is checked before RENAMING_IMDB is claimed,
			// so a refusal leaves adminState idle.
			if (toRename.getStateManager().isLoaded()) {
				throw new DatabaseException(UIText.textDE("Das Modul '%1' konnte nicht umbenannt werden, da es gerade geladen ist!")
				                                  .param("%1", Text.safeValueOf(toRename.getModuleKey().toString())).build());
			}
			adminState = IMDBAdminState.RENAMING_IMDB;
		} finally {
			adminLock.unlock();
		}

		try {
			ModuleKey oldModuleKey = toRename.getModuleKey();
			// The old key is captured before the subclass prepares the rename, so the journal can
			// be cleared under it afterwards.
			if (!prepareRenameIMDB(moduleID, newModuleID)) {
				throw new DatabaseException(UIText.textDE("Das Modul '%1' konnte nicht umbenannt werden!")
				                                  .param("%1", Text.safeValueOf(oldModuleKey.toString())).build());
			}

			toRename.setID(newModuleID);
			// The new mapping is added before the old one is removed, so a concurrent lookup finds
			// the module under at least one ID.
			modules.put(newModuleID, toRename);
			modules.remove(moduleID);

			fireDatabaseChanged();

			journal.clearPending(oldModuleKey);
		} finally {
			resetAdminState();
		}
	}

	@Override
	public void delete(int replacementStringID, int revisionToBeRemoved, @NotNull ExecutionOption executionOption) throws DatabaseException {

		// Every module is released first, and then each is deleted in descending ID order.
		release(executionOption);

		// Fetched once before the loop, so the same base instance is passed as the replacement to
		// every deletion, including the base module's own.
		ModuleIMDB replacement = getBaseIMDB();
		// delete all modules
		for (var moduleIMDB : getIMDBs(true)) {
			// Each deletion leaves the revision root alone, as the revision module goes too. It
			// throws if another admin action holds adminState.
			deleteIMDB(moduleIMDB.getID(), replacement, replacementStringID, true, revisionToBeRemoved, executionOption);
			journal.clearPending(moduleIMDB.getModuleKey());
		}

		// Offered only after every module has been deleted and its pending entries cleared.
		journal.offerPoisonPill();
	}

	@Override
	public boolean containsStateChangeCallback(DatabaseStateChangeCallback callback) {
		return callbacks.contains(callback);
	}

	/**
	 * Called by addIMDB outside adminLock while adminState is CREATING_IMDB. The result must be an
	 * AbstractModuleIMDB, or the cast in addIMDB throws ClassCastException.
	 */
	protected abstract @NotNull ModuleIMDB createNewIMDB(ThreadPool threadPool, Int32 moduleID, ClassLoaderDelegate classLoaderDelegate, int timeoutMS);

	protected abstract @NotNull ModuleIMDB createExistingIMDB(ThreadPool threadPool, Int32 moduleID, Password encryptionKey, int timeoutMS);

	/**
	 * A false result makes renameIMDB throw before the module's ID or the map changes. This runs
	 * while adminState is RENAMING_IMDB.
	 */
	protected abstract boolean prepareRenameIMDB(Int32 moduleID, Int32 newModuleID) throws DatabaseException;

	TransactionLogWriter getJournal() {
		return journal;
	}

	private AbstractModuleIMDB getModule(Int32 moduleID) throws DatabaseException {

		AbstractModuleIMDB module = modules.get(moduleID);

		if (module == null) {
			// The error names the model key and the numeric module ID. Callers such as getBaseIMDB
			// turn it into an unchecked exception.
			throw new DatabaseException(UIText.textDE("Für die Datenbank '%1' wurde kein Modul mit der ID '%2' gefunden!")
			                                  .param("%1", Text.safeValueOf(getModelKey().toString()))
			                                  .param("%2", moduleID.intValue()).build());
		}
		return module;
	}

	private void resetAdminState() {
		// Writing IDLE under the same lock used for the checks makes the next admin action see the
		// reset.
		adminLock.lock();
		try {
			adminState = IMDBAdminState.IDLE;
		} finally {
			adminLock.unlock();
		}
	}

	private @NotNull ModuleIMDB addIMDB(ThreadPool threadPool, ClassLoaderDelegate classLoaderDelegate, Int32 moduleID, boolean isNew, int timeoutMS) throws DatabaseException {

		AbstractModuleIMDB newModuleIMDB;
		adminLock.lock();
		try {
			// Claims CREATING_IMDB before the duplicate check, so no other admin action on this
			// database can interleave between ensureModuleAbsent and the put.
			if (adminState != IMDBAdminState.IDLE) {
				throw new DatabaseException(UIText.textDE("Zurzeit kann kein Modul in der Datenbank '%1' angelegt werden, da bereits eine andere Aktion ausgeführt wird: %2")
				                                  .param("%1", Text.safeValueOf(modelKey.toString()))
				                                  .param("%2", Text.safeValueOf(adminState.toString())).build());
			}
			adminState = IMDBAdminState.CREATING_IMDB;
		} finally {
			adminLock.unlock();
		}
		try {
			ensureModuleAbsent(moduleID);
			if (isNew) {
				newModuleIMDB = (AbstractModuleIMDB) createNewIMDB(threadPool, moduleID, classLoaderDelegate, timeoutMS);
			} else {
				newModuleIMDB = (AbstractModuleIMDB) createExistingIMDB(threadPool, moduleID, encryptionKey, timeoutMS);
			}
			// A module reaches the map only after its factory returned. If creation throws,
			// nothing is added and the finally block resets the state.
			modules.put(moduleID, newModuleIMDB);
			return newModuleIMDB;
		} finally {
			resetAdminState();
		}
	}


	@SuppressWarnings("UseOfObsoleteCollectionType")
	private List<DatabaseStateChangeCallback> copyCallbacks() {
		List<DatabaseStateChangeCallback> copy;
		synchronized (callbacks) {
			// Copied while holding the list's monitor, the same lock the synchronized list itself
			// uses, so no add or remove can run during the copy.
			copy = new FastList<>(callbacks);
		}
		return copy;
	}

	private void fireModuleDeleted(ModuleIMDB moduleToDelete, ModuleIMDB replacement, int replacementStringID) {
		for (DatabaseStateChangeCallback driver : copyCallbacks()) {
			// The module key is read inside each task, from the deleted module, which is already
			// gone from the map.
			RobustRunnableExecutor.startExecuteButDontThrow(() -> driver.fireDatabaseChangedDeleteModule(this, replacement, replacementStringID, moduleToDelete.getModuleKey()));
		}
	}

	private void ensureModuleAbsent(Int32 moduleID) throws DatabaseException {
		// Uses the same map lookup as containsModule. The error message carries the model key and
		// the requested ID.
		if (this.containsModule(moduleID)) {
			throw new DatabaseException(UIText.textDE("Für die Datenbank '%1' existiert bereits ein Modul mit dem Namen '%2'!")
			                                  .param("%1", Text.safeValueOf(modelKey.toString()))
			                                  .param("%2", moduleID).build());
		}
	}

}
