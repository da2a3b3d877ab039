package ln.imdb;

import java.util.concurrent.Callable;

import ln.imdb.locking.LockOwner;
import ln.imdb.txn.WriteTransaction;

/**
 * DatabaseAccess for writing data into a database.
 */
public abstract class WriteAccess extends DatabaseAccess {
  /**
   * Marker for "no individual timeout"; it is the only non-positive timeout the constructor
   * accepts.
   */
  public static final int NO_INDIVIDUAL_TIMEOUT = -1;
  /**
   * Fields are final and set once in the main constructor.
   */
  private final WriteTransaction.ExecutionPriority priority;
  private final LockOwner lockOwner;
  private final int writeTransactionTimeout;

  /**
   * Forge a WriteAccess from a callable, which performs the changes to the database upon execution.
   *
   * @param name The name of the operation
   * @param operation The Callable that is executed to calculate the return value.
   * @return A WriteAccess that computes the result upon execution.
   */
  public static WriteAccess createWriteAccess(final String name, final Callable<?> operation) {
    // Shorter overloads fall back to NORMAL priority and NO_INDIVIDUAL_TIMEOUT.
    return createWriteAccess(name, WriteTransaction.ExecutionPriority.NORMAL, operation);
  }

  /**
   * Forge a WriteAccess from a callable, which performs the changes to the database upon execution.
   *
   * @param name The name of the operation
   * @param individualTimeoutInMillis The individual transaction timeout in milliseconds.
   * @param operation The Callable that is executed to calculate the return value.
   * @return A WriteAccess that computes the result upon execution.
   */
  public static WriteAccess createWriteAccess(final String name, final int individualTimeoutInMillis, final Callable<?> operation) {
    return createWriteAccess(name, WriteTransaction.ExecutionPriority.NORMAL, individualTimeoutInMillis, operation);
  }

  /**
   * Forge a WriteAccess from a callable, which performs the changes to the database upon execution. The
   * transaction will be executed with the given priority.
   *
   * @param name The name of the operation
   * @param priority The priority with which this transaction is to be executed
   * @param operation The Callable that is executed to calculate the return value.
   * @return A WriteAccess that computes the result upon execution.
   */
  public static WriteAccess createWriteAccess( final String name, final WriteTransaction.ExecutionPriority priority, final Callable<?> operation) {
    return createWriteAccess(name, priority, NO_INDIVIDUAL_TIMEOUT, operation);
  }

  /**
   * Forge a WriteAccess from a callable, which performs the changes to the database upon execution. The
   * transaction will be executed with the given priority.
   *
   * @param name The name of the operation.
   * @param priority The priority with which this transaction is to be executed.
   * @param individualTimeoutInMillis The individual transaction timeout in milliseconds.
   * @param operation The Callable that is executed to calculate the return value.
   * @return A WriteAccess that computes the result upon execution.
   */
  public static WriteAccess createWriteAccess( final String name, final WriteTransaction.ExecutionPriority priority,
                                               final int individualTimeoutInMillis, final Callable<?> operation) {
    // The callable's return value becomes the result.
    return new WriteAccess(name, priority, individualTimeoutInMillis) {
      @Override
      protected void execute() throws Exception {
        setResult(operation.call());
      }
    };
  }

  /**
   * Forge a WriteAccess from an executable, which performs the changes to the database.
   *
   * @param name The name of the operation
   * @param executable The Executable that executes Code that changes the database.
   * @return A WriteAccess that changes the database upon execution.
   */
  public static WriteAccess createWriteAccess(final String name, final DatabaseAccess.Executable executable) {
    return createWriteAccess(name, WriteTransaction.ExecutionPriority.NORMAL, executable);
  }

  /**
   * Forge a WriteAccess from an executable, which performs the changes to the database.
   *
   * @param name The name of the operation.
   * @param individualTimeoutInMillis The individual transaction timeout in milliseconds.
   * @param executable The Executable that executes Code that changes the database.
   * @return A WriteAccess that changes the database upon execution.
   */
  public static WriteAccess createWriteAccess(final String name, final int individualTimeoutInMillis, final DatabaseAccess.Executable executable) {
    return createWriteAccess(name, WriteTransaction.ExecutionPriority.NORMAL, individualTimeoutInMillis, executable);
  }

  /**
   * Forge a WriteAccess from an executable, which performs the changes to the database.
   *
   * @param name The name of the operation
   * @param priority The priority with which this transaction is to be executed
   * @param executable The Executable that executes Code that changes the database.
   * @return A WriteAccess that changes the database upon execution.
   */
  public static WriteAccess createWriteAccess( final String name, final WriteTransaction.ExecutionPriority priority,
                                               final DatabaseAccess.Executable executable) {
    return createWriteAccess(name, priority, NO_INDIVIDUAL_TIMEOUT, executable);
  }

  /**
   * Forge a WriteAccess from an executable, which performs the changes to the database.
   *
   * @param name The name of the operation
   * @param priority The priority with which this transaction is to be executed
   * @param individualTimeoutInMillis The individual transaction timeout in milliseconds.
   * @param executable The Executable that executes Code that changes the database.
   * @return A WriteAccess that changes the database upon execution.
   */
  public static WriteAccess createWriteAccess( final String name, final WriteTransaction.ExecutionPriority priority, final int individualTimeoutInMillis,
                                               final DatabaseAccess.Executable executable) {
    // The executable produces no result; setResult is never called.
    return new WriteAccess(name, priority, individualTimeoutInMillis) {
      @Override
      protected void execute() throws Exception {
        executable.execute();
      }
    };
  }

  /**
   * False when there is no current access or when it is not a write access.
   */
  public static boolean isInProgress() {
    return getNullableCurrent() instanceof WriteAccess;
  }

  /**
   * Also requires the current write transaction to be running.
   */
  public static boolean isInProgressAndRunning() {
    if (isInProgress()) {
      return getNullableCurrent().getTxn().running();
    }
    return false;
  }

  public static WriteAccess current() {
    // Throws ClassCastException when the current access is not a write access.
    return (WriteAccess) DatabaseAccess.current();
  }

  protected WriteAccess(final String name) {
    this(name, WriteTransaction.ExecutionPriority.NORMAL);
  }

  protected WriteAccess(final String name, final WriteTransaction.ExecutionPriority priority) {
    this(name, priority, NO_INDIVIDUAL_TIMEOUT);
  }

  protected WriteAccess(final String name, final int individualTimeoutInMillis) {
    this(name, WriteTransaction.ExecutionPriority.NORMAL, individualTimeoutInMillis);
  }

  protected WriteAccess(final String name, final WriteTransaction.ExecutionPriority priority, final int individualTimeoutInMillis) {
    // Without an explicit lock owner, the lock owner stays null.
    this(name, priority, null, individualTimeoutInMillis);
  }
  protected WriteAccess(final String name, final WriteTransaction.ExecutionPriority priority, final LockOwner lockOwner) {
    this(name, priority, lockOwner, NO_INDIVIDUAL_TIMEOUT);
  }

  /**
   * All constructors end here, so the timeout check applies to each of them.
   */
  protected WriteAccess(final String name, final WriteTransaction.ExecutionPriority priority, final LockOwner lockOwner,
                        final int individualTimeoutInMillis) {
    super(name);

    // Valid values are positive or exactly -1; for example 0 or -5 throws.
    if (individualTimeoutInMillis <= 0 && individualTimeoutInMillis !=  NO_INDIVIDUAL_TIMEOUT) {
      throw new IllegalArgumentException("invalid write transaction timeout: " + individualTimeoutInMillis);
    }

    this.priority = priority;
    this.lockOwner = lockOwner;
    this.writeTransactionTimeout = individualTimeoutInMillis;
  }

  public WriteTransaction.ExecutionPriority getPriority() {
    return this.priority;
  }
  
  public LockOwner getLockOwner() {
    return this.lockOwner;
  }
  
  public int getWriteTransactionTimeout() {
    return this.writeTransactionTimeout;
  }
}
