package ln.imdb;

import com.lucanet.base.crypto.Password;

import ln.base_concurrency.ThreadPool;
import ln.base_data.num.Int32;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * A transient database, that has no existing IMDBs. This database internally uses {@link TransientModuleIMDB}
 * instances only.
 * <p>
 * Transient databases support manually triggered optimization.
 *
 *
 * @see TransientModuleIMDB
 */
public final class TransientDatabase extends AbstractDatabase {

  /**
   * Create a new transient database with the given <code>modelKey</code> and IMDBs of type
   * <code>type.</code>
   *
   * @param modelKey the model key of the database.
   * @param type the type of the database.
   * @return the resulting database.
   */
  @NotNull
  public static TransientDatabase create(final ModelKey modelKey, final DatabaseType type) {
    // Transient databases are always configured to load when the server starts.
    final var config = new DatabaseConfig(DatabaseStates.LoadBehaviour.LOAD_WHEN_SERVER_STARTS, type);
    return new TransientDatabase(config, modelKey);
  }

  private TransientDatabase(final DatabaseConfig config, final ModelKey modelKey) {
    super(config, modelKey, null);
  }

  /**
   * Renaming needs no preparation here and is always allowed.
   */
  @Override
  protected boolean prepareRenameIMDB(final Int32 oldModuleID, final Int32 newModuleID) {
    return true;
  }

  /**
   * Always throws, since a transient database has no stored IMDBs to open.
   */
  @Override
  @NotNull
  protected ModuleIMDB createExistingIMDB(final ThreadPool threadPool, final Int32 moduleID, final Password password, final int timeoutMS) {
    throw new IllegalStateException("no existing transient IMDBs!");
  }

  @Override
  @NotNull
  protected ModuleIMDB createNewIMDB(final ThreadPool threadPool, final Int32 moduleID, final ClassLoaderDelegate classLoaderDelegate, final int timeoutMS) {
    // Every new IMDB of a transient database is a TransientModuleIMDB.
    return TransientModuleIMDB.create(threadPool, classLoaderDelegate, moduleID, this, timeoutMS);
  }

  @Override
  public void optimize(@NotNull final ExecutionOption option) throws DatabaseException, InterruptedException {
    for (final var imdb : getIMDBs(true)) {
      TransactionUtil.executeWithBlock(
            () -> ((AbstractModuleIMDB) imdb).executeLnIdGarbageCollection(LnIdGarbageCollector.create(imdb)),
            imdb, option, TransactionUtil.UseCase.FOR_OPTIMIZE);
    }
  }
}
