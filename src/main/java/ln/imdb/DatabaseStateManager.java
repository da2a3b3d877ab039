/*
 * Read-only view of a database's state facets (block, load, admin, running and transaction), plus
 * its running transactions and last transaction time; only the block state can be set, and setting
 * it may throw DatabaseException.
 */
package ln.imdb;

import java.util.Set;

import ln.imdb.txn.Transaction;

public interface DatabaseStateManager {

  DatabaseStates.DatabaseBlockState getBlockState();

  void setBlockState(DatabaseStates.DatabaseBlockState pState) throws DatabaseException;

  DatabaseStates.DatabaseLoadState getLoadState();

  boolean isLoading();

  boolean isLoaded();

  DatabaseStates.DatabaseAdminState getAdminState();

  boolean isCreating();

  boolean isSaving();

  boolean isInWriteRevisions();

  DatabaseStates.DatabaseRunningState getRunningState();

  DatabaseStates.DatabaseTransactionState getTransactionState();

  Set<Transaction> getRunningTransactions();

  long getLastTransactionTime();

}
