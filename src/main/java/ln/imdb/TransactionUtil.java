/*
 * Blocks a module IMDB while an optimize or release operation runs, then unblocks it.
 * executeWithBlock and executeWithResult call createBlockManager, which adds one shared
 * BlockManager to each affected IMDB through blockAndWait. They then run the operation and remove
 * that manager in a finally block through removeBlockManager. For a loaded IMDB, blockAndWait may
 * first cancel running transactions, then polls every 50 ms until the IMDB is idle or a timeout
 * elapses. The static waitTimeout is shared by all callers and changed through setWaitTimeout.
 */
package ln.imdb;

import com.lucanet.base.collection.list.WList;

import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.text.Text;
import ln.base_util.ThreadUtil;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.TransactionCancelCause;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class for the transaction handling.
 * */
public final class TransactionUtil {
  /**
   * Timeout for every option other than WAITING: 10 * 1000 = 10000 ms.
   */
  private static final long NO_WAIT_TIMEOUT = 10 * 1000;
  /**
   * 180 * 1000 = 180000 ms, the starting value of waitTimeout.
   */
  static final long DEFAULT_WAIT_TIMEOUT = 180 * 1000;
  /**
   * Interval in which a blocked IMDB is polled while waiting for it.
   * */
  private static final long POLL_INTERVAL = 50;
  /**
   * Timeout after which operations, which are waiting for a blocked IMDB, are canceled.
   * */
  static long waitTimeout = DEFAULT_WAIT_TIMEOUT;

  private TransactionUtil() {
  }

  /**
   * If blocking fails, the DatabaseException propagates and operation is never called; once
   * blocking succeeds, the manager is removed even if operation throws.
   */
  static void executeWithBlock(
          final Operation operation,
          @NotNull final ModuleIMDB imdb,
          @NotNull final ExecutionOption option,
          @NotNull final UseCase useCase
  ) throws DatabaseException {
    final var blockManager = createBlockManager((AbstractModuleIMDB) imdb, option, useCase);

    try {
      operation.call();
    } finally {
      removeBlockManager(blockManager, (AbstractModuleIMDB) imdb);
    }
  }

  static <V> V executeWithResult(
          final ResultOperation<V> resultOperation,
          @NotNull final ModuleIMDB imdb,
          @NotNull final ExecutionOption option,
          @NotNull final UseCase useCase
  ) throws DatabaseException {
    final var blockManager = createBlockManager((AbstractModuleIMDB) imdb, option, useCase);

    try {
      // The operation gets a new collector from LnIdGarbageCollector.create for this IMDB.
      return resultOperation.call(LnIdGarbageCollector.create(imdb));
    } finally {
      removeBlockManager(blockManager, (AbstractModuleIMDB) imdb);
    }
  }

  @NotNull
  private static BlockManager createBlockManager(
          @NotNull final AbstractModuleIMDB imdb,
          @NotNull final ExecutionOption option,
          @NotNull final UseCase useCase
  ) throws DatabaseException {
    // When invoked, this manager throws a DatabaseException naming the database's model key, with
    // a message chosen by the use case.
    final var blockManager = (BlockManager) () -> {
      final var message = useCase == UseCase.FOR_OPTIMIZE
              ? UIText.textDE(
                  "Die Datenbank '%1' ist gesperrt, da sie zurzeit optimiert wird. Bitte versuchen Sie es später noch einmal!")
              : UIText.textDE("Die Datenbank '%1' ist gesperrt, da sie heruntergefahren wird.");
      throw new DatabaseException(message
              .param("%1", Text.safeValueOf(imdb.getDatabase().getModelKey().toString()))
              .build(), null, true);
    };

    final var imdbList = WList.<AbstractModuleIMDB>of();
    // For the revision module, every other IMDB returned by getIMDBs(true) is blocked first, and
    // the revision module itself last.
    if (imdb.getID().equals(ModuleIMDB.REVISION_MODULE_ID)) {
      imdb.getDatabase().getIMDBs(true).stream()
          .filter(otherImdb -> !otherImdb.getID().equals(ModuleIMDB.REVISION_MODULE_ID))
          .forEach(otherImdb -> imdbList.inject((AbstractModuleIMDB) otherImdb));
    }
    imdbList.inject(imdb);

    // If any blockAndWait throws, the finally removes the manager from all IMDBs, so a failed
    // attempt leaves none of them blocked.
    boolean success = false;
    try {
      for (final AbstractModuleIMDB blockableImdb : imdbList) {
        blockAndWait(blockableImdb, blockManager, option, useCase);
      }

      success = true;
    } finally {
      if (!success) {
        removeBlockManager(blockManager, imdb);
      }
    }
    return blockManager;
  }

  private static void removeBlockManager(
          @NotNull final BlockManager blockManager,
          @NotNull final AbstractModuleIMDB imdb
  ) {
    // Collects the same IMDBs as createBlockManager, with the given IMDB first; IMDBs that never
    // received the manager are expected to be passed over by removeBlockManagerIfPresent.
    final var imdbList = WList.<AbstractModuleIMDB>of();
    imdbList.inject(imdb);
    if (imdb.getID().equals(ModuleIMDB.REVISION_MODULE_ID)) {
      imdb.getDatabase().getIMDBs(true).stream().filter(otherImdb -> !otherImdb.getID().equals(ModuleIMDB.REVISION_MODULE_ID))
          .forEach(otherImdb -> imdbList.inject((AbstractModuleIMDB) otherImdb));
    }

    for (final AbstractModuleIMDB blockableImdb : imdbList) {
      blockableImdb.removeBlockManagerIfPresent(blockManager);
    }
  }

  private static void blockAndWait(
          @NotNull final AbstractModuleIMDB imdb,
          @NotNull final BlockManager blockManager,
          @NotNull final ExecutionOption option,
          @NotNull final UseCase useCase
  ) throws DatabaseException {
    final var cause = useCase == UseCase.FOR_OPTIMIZE
            ? TransactionCancelCause.CANCELLED_DUE_TO_OPTIMIZE
            : TransactionCancelCause.CANCELLED_DUE_TO_RELEASE;

    final var message = (Supplier<UIUnicodeBuilder.TextPart>) () -> {
      return useCase == UseCase.FOR_OPTIMIZE
              ? UIText.textDE(
                  "Sie können die Datenbank '%1' nicht optimieren, da die Datenbank zurzeit verwendet wird. Bitte versuchen Sie es später noch einmal!")
              : UIText.textDE(
                  "Sie können die Datenbank '%1' nicht herunterfahren, da die Datenbank zurzeit verwendet wird. Bitte versuchen Sie es später noch einmal!");
    };

    // WAITING uses waitTimeout; CANCEL, ABORT and any other option use 10000 ms.
    final var timeoutInMillis = option == ExecutionOption.WAITING ? waitTimeout : NO_WAIT_TIMEOUT;

    // The manager is added before the load check, so an unloaded IMDB is still blocked, but
    // returns at once without waiting.
    imdb.addBlockManager(blockManager);
    if (!imdb.isLoaded()) return;

    // With CANCEL, each transaction's parent chain is searched from the transaction itself, and
    // the nearest RUNNING one is cancelled with the use case's cause.
    if (option == ExecutionOption.CANCEL) {
      for (final var t : imdb.getTransactions()) {
        final var transaction = findRunningTransaction(t);

        if (transaction != null) {
          final var reason = cause.equals(
                  TransactionCancelCause.CANCELLED_DUE_TO_OPTIMIZE)
                  ? Text.safeValueOf("The transaction was cancelled, due to database optimization.")
                  : Text.safeValueOf("The transaction was cancelled, due to database release.");

          transaction.cancelTransaction(reason, cause);
        }
      }
    }

    // poll until the IMDB is no longer in use, or the timeout is reached
    long sleepTime = 0;
    // While in use, ABORT throws at once and other options keep sleeping; once idle, release
    // returns immediately, while optimize also needs no pending work. With 180000 ms this allows
    // 3600 polls, counting only sleep time, so the real wait can be longer.
    while (sleepTime < timeoutInMillis) {
      if (imdb.isInUse()) {
        if (option == ExecutionOption.ABORT) {
          throw new DatabaseException(message.get()
                  .param("%1", Text.safeValueOf(imdb.getDatabase().getModelKey().toString()))
                  .build());
        }
      } else if (useCase == UseCase.FOR_RELEASE || !imdb.hasPendingWork()) {
        return;
      }

      ThreadUtil.sleep(POLL_INTERVAL);
      sleepTime += POLL_INTERVAL;
    }

    // Reached only when the summed sleep time hits the timeout.
    throw new DatabaseException(message.get()
            .param("%1", Text.safeValueOf(imdb.getDatabase().getModelKey().toString()))
            .build());
  }

  static void setWaitTimeout(final long timeout) {
    TransactionUtil.waitTimeout = timeout;
  }

  @FunctionalInterface
  public interface Operation {
    void call() throws DatabaseException;
  }

  @FunctionalInterface
  interface ResultOperation<V> {
    V call(
            @NotNull LnIdGarbageCollector garbageCollector
    ) throws DatabaseException;
  }

  /**
   * FOR_OPTIMIZE selects the optimize messages and cancel cause and waits for pending work to
   * finish; FOR_RELEASE does not.
   */
  public enum UseCase {
    FOR_OPTIMIZE, FOR_RELEASE
  }

  /**
   * Get all revisions of the given IMDB, that are used by its uncommitted transactions.
   * */
  public static TreeSet<Integer> getUncommittedRevisions(final ModuleIMDB moduleIMDB) {
    // Write transactions add their base and own revision IDs; other transactions add only the base
    // ID. The TreeSet sorts and removes duplicates: a read on base 5 plus a write with base 5 and
    // revision 6 gives {5, 6}. There are no transactions gives an empty set.
    return ((AbstractModuleIMDB) moduleIMDB).getTransactions()
        .stream()
        .<Integer>flatMap(txn -> {
          if (txn instanceof WriteTransaction) {
            return Stream.of(txn.getBaseRevision().getRevisionID(),
                    txn.getRevision().getRevisionID());
          }
          return Stream.of(txn.getBaseRevision().getRevisionID());
        })
        .collect(Collectors.toCollection(TreeSet::new));
  }

  @Nullable
  private static Transaction findRunningTransaction(final Transaction parent) {
    var txn = parent;

    while (txn != null) {
      if (txn.getTransactionState() == DatabaseStates.TransactionState.RUNNING) {
        return txn;
      }
      txn = txn.getParentTransaction();
    }
    return null;
  }

  /**
   * The state of an operation, holding its future and its block manager.
   */
  public static final class OperationState {
    @NotNull
    public final Future<Void> operationFuture;
    @NotNull
    public final BlockManager blockManager;
    @NotNull
    private final LnIdGarbageCollector garbageCollector;

    /**
     * The constructor is private, so instances can be built only within TransactionUtil.
     */
    private OperationState(
            @NotNull final Future<Void> operationFuture,
            @NotNull final BlockManager blockManager,
            @NotNull final LnIdGarbageCollector garbageCollector
    ) {
      this.operationFuture = operationFuture;
      this.blockManager = blockManager;
      this.garbageCollector = garbageCollector;
    }
  }
}
