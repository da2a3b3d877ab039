package ln.imdb;

import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * Facility for IMDB read/write access.
 * <p/>
 * You may obtain transactions and execute accesses directly.
 * So finally you must either call commit/abort or create an access
 * in this interface.
 */
public interface IMDB {

  /**
   * Nullable, so callers must check the result. A transaction opened with startWriteTransaction or
   * startReadTransaction stays open until commit or abort is called. executeWrite and executeRead
   * are the alternative to managing that by hand.
   */
  @Nullable IMDBRoot getRoot();

  /**
   * Starts a write transaction for the given database.
   *
   * @param pDatabaseName name of database
   */
  void startWriteTransaction(Name pDatabaseName) throws DatabaseException, TimeoutException;

  /**
   * Starts a read transaction.
   *
   * @param pDatabaseName name of database.
   */
  void startReadTransaction(Name pDatabaseName) throws DatabaseException;

  /**
   * Commits an active transaction.
   */
  void commit() throws DatabaseException;

  /**
   * Aborts an active transaction.
   */
  void abort() throws DatabaseException;

  /**
   * Execute a write access for a database.
   *
   * @param pDatabaseName name of database
   * @param pAccess       access to execute
   * @return result of access, may be null
   */
  Object executeWrite(Name pDatabaseName, IMDBAccess pAccess) throws DatabaseException, TimeoutException;

  /**
   * Execute a read access for a database.
   *
   * @param pDatabaseName name of database
   * @param pAccess       access to execute
   * @return result of access, may be null
   */
  Object executeRead(Name pDatabaseName, IMDBAccess pAccess) throws DatabaseException, TimeoutException;
}
