package ln.imdb;

import java.util.concurrent.Callable;

import ln.imdb.txn.WriteTransaction;

/**
 * Create a direct write access and add it to
 * the database.
 */
public abstract class DirectWriteAccess extends WriteAccess {

  /**
   * creates a new direct write access by given accessName and a parameter task
   * @param pAccessName the name of the access
   * @param pAccess the task of the access
   * @return The annonymous direct write access
   */
  public static DirectWriteAccess createDirectWriteAccess(String pAccessName, final Callable<?> pAccess) {
    // The value returned by the Callable becomes the access result, and its exceptions propagate
    // out of execute.
    return new DirectWriteAccess(pAccessName) {
      @Override
      protected void execute() throws Exception {
        setResult(pAccess.call());
      }
    };
  }

  /**
   * creates a new direct write access by given accessName and a parameter task
   * @param pAccessName the name of the access
   * @param pAccess the task of the access
   * @return The annonymous direct write access
   */
  public static DirectWriteAccess createDirectWriteAccess(String pAccessName, final DatabaseAccess.Executable pAccess) {
    // This variant sets no result.
    return new DirectWriteAccess(pAccessName) {
      @Override
      protected void execute() throws Exception {
        pAccess.execute();
      }
    };
  }

  protected DirectWriteAccess(String pAccessName) {
    // Direct write accesses always run with HIGH priority.
    super(pAccessName, WriteTransaction.ExecutionPriority.HIGH);
  }

  @Override
  public final void addScheduledPostDatabaseAccessRunner(String pName, ScheduledPostDatabaseAccessRunner pScheduledPostRunner) {
    // Always rejected. The method is final, so subclasses cannot allow post runners.
    throw new IllegalStateException("no ScheduledPostDatabaseAccessRunners within DirectWriteAccess allowed!");
  }

}
