package ln.imdb;

import com.lucanet.base.crypto.Password;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.imdb.module.ModuleKey;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A Database holds one or more {@link ModuleIMDB IMDBs}.
 * Some of these IMDBs have a special function:
 * <ul>
 * <li> the base IMDB
 * <li> the revision IMDB
 * </ul>
 */
public interface Database {

    Collection<? extends ModuleIMDB> getIMDBs(boolean includeRevisions);

    ModuleIMDB getIMDB(Int32 id) throws DatabaseException;

    ModuleIMDB getBaseIMDB();

    ModuleIMDB getRevisionIMDB();

    Password getEncryptionKey();

    boolean containsModule(Int32 moduleID);

    ModelKey getModelKey();

    @Deprecated(forRemoval = true)
    default void release() throws DatabaseException {
        // Old callers get ABORT behaviour.
        release(ExecutionOption.ABORT);
    }

    /**
     * Releases this database.
     */
    void release(@NotNull ExecutionOption option) throws DatabaseException;

    boolean isLoaded();

    /**
     * Notifies listeners that this database changed.
     */
    void fireDatabaseChanged();

    long getDatabaseID();

    /**
     * Executes a request in parallel and waits for its result.
     * @param task the task that represents the request
     * @throws DatabaseAccessException in case this database may not be accessed
     */
    <E> E executeParallelAndWait(ParallelRequest<E> task) throws DatabaseException, TimeoutException, DatabaseAccessException;

    /**
     * Executes a collection of requests in parallel and waits for their results.
     * @param tasks the list of tasks.
     */
    <E> List<E> executeParallelAndWait(ParallelRequest<?>... tasks) throws DatabaseException, TimeoutException, DatabaseAccessException;

    void addStateChangeCallback(DatabaseStateChangeCallback cb);

    void removeStateChangeCallback(DatabaseStateChangeCallback cb);

    void optimize(@NotNull ExecutionOption option) throws DatabaseException, TimeoutException, InterruptedException;

    @Deprecated(forRemoval = true)
    default void optimize(@NotNull Data<?> brokeOption) throws DatabaseException, TimeoutException, InterruptedException {
        optimize(ExecutionOption.CANCEL);
    }

    DatabaseConfig getConfig();

    void initConfig(@NotNull LNElement element) throws IOException;

    void setLoadBehaviour(@NotNull DatabaseStates.LoadBehaviour loadBehaviour) throws IOException;

    /**
     * Whether the database should be loaded when the server starts up, as given by its configured load behaviour.
     */
    default boolean loadWhenServerStarts() {
        return this.getConfig().getLoadBehaviour() == DatabaseStates.LoadBehaviour.LOAD_WHEN_SERVER_STARTS;
    }

    /**
     * Only DatabaseType.READ counts as read-only.
     */
    default boolean isReadOnly() {
        return this.getConfig().getDatabaseType().equals(DatabaseType.READ);
    }

    /**
     * Whether this should time out; this is determined by {@link ln.imdb.DatabaseConfig#getLoadBehaviour()}.
     */
    default boolean doTimeout() {
        // Always the negation of loadWhenServerStarts, so databases loaded at server start never
        // time out.
        return this.getConfig().getLoadBehaviour() != DatabaseStates.LoadBehaviour.LOAD_WHEN_SERVER_STARTS;
    }

    void deleteIMDB(Int32 moduleID, ModuleIMDB replacement, int replacementStringID, boolean deleteFileOnly, int revisionToBeRemoved, @NotNull ExecutionOption option) throws DatabaseException;

    /**
     * Old callers of both deletion methods get ABORT behaviour.
     */
    @Deprecated(forRemoval = true)
    default void deleteIMDB(Int32 moduleID, ModuleIMDB replacement, int replacementStringID, boolean deleteFileOnly, int revisionToBeRemoved) throws DatabaseException {
        deleteIMDB(moduleID, replacement, replacementStringID, deleteFileOnly, revisionToBeRemoved, ExecutionOption.ABORT);
    }

    @Deprecated(forRemoval = true)
    default void delete(int replacementStringID, int revisionToBeRemoved) throws DatabaseException {
        delete(replacementStringID, revisionToBeRemoved, ExecutionOption.ABORT);
    }

    void delete(int replacementStringID, int revisionToBeRemoved, @NotNull ExecutionOption option) throws DatabaseException;

    void renameIMDB(Int32 oldId, Int32 newId) throws DatabaseException;

    Int32 getNextModuleID();

    boolean containsStateChangeCallback(DatabaseStateChangeCallback cb);

    /**
     * Creates a new {@link ModuleIMDB} for the given module id and adds it to this database.
     */
    @NotNull ModuleIMDB createNewIMDBAndAdd(ThreadPool threadPool, ClassLoaderDelegate classLoaderDelegate, Int32 id) throws DatabaseException;


    /**
     * Unlike createNewIMDBAndAdd, this takes no ClassLoaderDelegate.
     */
    @NotNull ModuleIMDB createExistingIMDBAndAdd(ThreadPool threadPool, Int32 id) throws DatabaseException;

    void rename(ModelKey newKey);

    Collection<ModuleKey> getModuleKeys();
}
