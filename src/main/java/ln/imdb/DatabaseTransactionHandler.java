package ln.imdb;

import ln.imdb.txn.WriteTransaction;

 /**
 * Describes a transaction handler from the database perspective.
 * In difference to the methods in the DatabaseManager a transaction handler must be thread local to pair the transaction.
 * So this handler is the proxy between transacton level and manager level and know the specific transaction of the
 * running thread.
 */
public interface DatabaseTransactionHandler {

  /**
   * Simply sets the current revision to work with and pairs it to the running thread resp. transaction.
   * 
   * @param pCurrentRevision - the current revision of this database
   */
  void setCurrentRevision(Revision pCurrentRevision);
  /**
   * Appends the given row to an internal log.
   * <p/>
   * @param pEntry - entry for log
   */
  void log(WriteTransaction pEntry) throws DatabaseException;

  /**
   * Sets the current LNID to use within the running thread.
   * 
   * @param pLNID - next value, the current LNID
   */
  void setNewLNID(int pLNID);

  /**
   * Acquires the data lock of the database.
   */
  void acquireDataLock(boolean pLockRightsToo);

  /**
   * Releases the data lock of the database.
   */
  void releaseDataLock(boolean pLockRightsToo);

  /**
   * Returns the current class name mapper for this database.
   */
  ClassNameByteMapping getClassNameByteMapping();
}
