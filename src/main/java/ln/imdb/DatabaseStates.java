package ln.imdb;

/**
 * Groups the state enums. A database state is the combination of the load, running, admin, block
 * and transaction facets. DatabaseAdminState.LOADING and DatabaseLoadState.LOADING are distinct
 * constants of different enums and cannot be exchanged.
 */
public class DatabaseStates {

  /**
   * Defines the behaviour of how an database must be load.
   */
  public enum LoadBehaviour {
    /**
     * The database is loaded only on explicit request.
     */
    MANUAL,
    /**
     * The database is loaded automatically when the server starts.
     */
    LOAD_WHEN_SERVER_STARTS,
  }

  /**
   * Information about the current load state of the database.
   * It's a facet of the database state
   *
   * The database can have one of the following states:
   * NOT_LOADED,
   * LOADING,
   * LOADED,
   */
  public enum DatabaseLoadState {

    /**
     * the database is to load now,
     * no access is to execute yet
     */
    NOT_LOADED,

    /**
     * the database is loading but
     * access is allows if not already block
     */
    LOADING,

    /**
     * the database is loaded
     * and access is allows
     */
    LOADED,

  }

  /**
   * Information about the "runtime state" of the database.
   * It's a facet of the database state
   *
   * The database can have one of the following states:
   * NOTHING,
   * READ_ONLY,
   * WRITE_ONLY,
   * READ_AND_WRITE,
   */
  public enum DatabaseRunningState {

    /**
     * Attention : the database can not be used during this state
     *             However the threads must ended their work or
     *             prepare the termination of theirs transaction
     */
    NOTHING,

    /**
     * the database can be used with read access
     */
    READ_ONLY,

    /**
     * the database can be used with write access
     * new revisions can be created
     * as well as databases be resaved
     */
    WRITE_ONLY,

    /**
     * the database can be used with read and write access
     * new revisions can be created
     * as well as databases be resaved
     */
    READ_AND_WRITE,

  }

  /**
   * Information about the current long term administrative task which is beeing
   * performed with this database.
   * Its also a facet of the database state.
   *
   * An administrative task is a longlime running task which executes direct
   * write access or multiple direct write access to manipulate the database.
   *
   * The database can have one of the following states:
   * IDLE
   * CREATING
   * LOADING
   * SAVING
   *
   */
  public static enum DatabaseAdminState {

    /**
     * the database is idle (completly idle)
     */
    IDLE,

    /**
     * a task is running to create the database.
     */
    CREATING,

    /**
     * a task is running to load the database. The services could
     * also be running during this task (so READ-RUNNING and the
     * other service-types). Only some task will be blocked
     * or maybe prohibit.
     */
    LOADING,

    /**
     * a task is running to save the database.
     */
    SAVING
  }

  /**
   * Describes the current database manipulation state.
   * It is a facet of the database state
   *
   * The database can have one of the following states:
   * BLOCK_ALL,
   * BLOCK_WRITE,
   * BLOCK_NOTHING,
   *
   */
  public static enum DatabaseBlockState {

    /**
     * Set's the IMDB to an state where the IMDB is only usable by
     * maintenance tasks like creating modules, changing data of
     * modules etc.
     */
    BLOCK_ALL,

    /**
     * Set's the IMDB to an state where a write tsk may be executes but
     * not run in a commit !!!
     */
    BLOCK_WRITE,

    /**
     * Set's the IMDB to an state where a all tasks may be executes.
     * So READ-ONLY, WRITE-PREPARE (not run in a commit) and WRITE-COMMIT
     */
    BLOCK_NOTHING,

  }

  /**
   * declares the write transaction state for the databasemanager owner.
   */
  public static enum DatabaseTransactionState {

    /**
     * the database currently no handle data within transactions,
     * even if there are no direct write access are running
     */
    IDLE,

    /**
     * the database is within an transaction but didn't perform
     * any data manupulation yet.
     */
    BEGINNING,


    /**
     * the database is within an transaction and had already
     * manipulated data.
     */
    RUNNING,

  }

  /**
   * Administrative task the manager runs on whole databases. Only one value holds at a time, and
   * IDLE means none runs.
   */
  public static enum ManagerAdminState {

    IDLE,
    RENAMING_DATABASE,
    CREATING_DATABASE,
    DELETING_DATABASE,
  }

  /**
   * States of the administrative tasks on an IMDB.
   */
  public static enum IMDBAdminState {

    /**
     * No administrative task on the IMDB is running.
     */
    IDLE,
    RENAMING_IMDB,
    CREATING_IMDB,
    DELETING_IMDB,
  }

  /**
   * State of one transaction, unlike DatabaseTransactionState, which describes the database as
   * seen by its owner.
   */
  public static enum TransactionState {

    /**
     * the transaction currently do nothing
     */
    IDLE,

    /**
     * the transaction is within initialising.
     */
    BEGINNING,

    /**
     * the transaction is running.
     */
    RUNNING,

    /**
     * the transaction has finished.
     */
    DONE,

  }
}
