package ln.imdb;

import ln.imdb.snapshot.api.Snapshot;

import org.jetbrains.annotations.Nullable;

/**
 * Build and update hooks. Only createIMDB must be implemented; the other methods default to doing
 * nothing, and only updateSnapshot declares IMDBBuildException.
 */
public interface IMDBBuilder {

  /**
   * Creates the IMDB, returns the root object
   * @return IMDBRoot object
   */
  IMDBRoot createIMDB() throws IMDBBuildException;

  /**
   * Invoked after MainClass is fully initialized
   * Default impl is noop
   * @param pMainClass MainClass which is initialized
   */
  default void initIMDB(@Nullable MainClass pMainClass) {}

  /**
   * Invoked in update context
   * @param pImdbRoot Root or null if MainClass is fresh and IMDB is freshly created
   * @param pUpdateContext MainClass as update context
   */
  default void updateIMDB(@Nullable MainClass pUpdateContext, IMDBRoot pImdbRoot) {}

  /**
   * Invoked in snapshot update context
   * @param pSnapshot Snapshot with correct IMDB version
   * @param pNewImdbProvider MainClass as IMDB creation template
   * @throws IMDBBuildException if anything goes wrong
   */
  default void updateSnapshot(Snapshot pSnapshot, MainClass pNewImdbProvider) throws IMDBBuildException {}
}
