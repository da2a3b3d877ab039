package ln.imdb;

import ln.imdb.module.ModuleKey;

/**
 * BEWARE : !!!
 * The callback events NOT! occur within a transaction !
 * But its IN a DIRECT WRITE ACCESS !
 * -> DATA CAN BE CHANGED AT THIS POINT !
 * DUE TO TRANSACTION PRIOR ORDER,
 * !!! TRANSACTIONS THAT EXECUTE THE WRITE
 * !!! OPERATIONS CAN BE INTERRUPTED DURING COMMIT !
 * !!! USE ONLY SIMPLE AND UNINTERRUPTABLE METHODS IN!!!
 * !!! IN THE CALLBACK METHODS !!!
 */
public interface DatabaseStateChangeCallback {

  /**
   * Runs inside a direct write access, not a transaction. Data may change here, so keep the body
   * short and non-blocking.
   */
  void fireDatabaseChanged(Database pDatabase);

  /**
   * Same restrictions as fireDatabaseChanged. The replacement module and the replacement string ID
   * given to the deletion are passed with the key of the deleted module.
   */
  void fireDatabaseChangedDeleteModule(Database pDatabase, ModuleIMDB pReplacement, int pReplacementStringID, ModuleKey pModuleKey);

}
