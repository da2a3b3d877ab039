/*
 * Background daemon thread that writes queued write-transaction logs to disc in arrival order and
 * feeds their search data to an accumulator. logTransaction enqueues a handler and raises the
 * per-module pending count. run decrements that count after each write and wakes waiters, so
 * awaitPending can block until one module's queued logs are written and then flush the search
 * data. A poison pill ends the loop. Any other exception is logged as fatal and ends the thread,
 * after which logTransaction refuses further work.
 */
package ln.imdb;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Checksum;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.ThreadUtil;
import ln.imdb.module.ModuleKey;
import ln.imdb.serialize.TransactionWriteLogHandler;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

final class TransactionLogWriter extends Thread {

	/**
	 * Shared sentinel handler; run stops when it dequeues it.
	 */
	private static final TransactionWriteLogHandler POISON_PILL = TransactionWriteLogHandler.createForPoisonPill();

	private final TransactionWriteLogHandler.SearchDataAccumulator searchDataAccumulator = new TransactionWriteLogHandler.SearchDataAccumulator();

	/**
	 * Count of queued but unwritten handlers per module. It is guarded by its own monitor, which
	 * also serves for wait and notify.
	 */
	private final Map<ModuleKey, Integer> pendingCounts = new HashMap<>();

	private final BlockingQueue<TransactionWriteLogHandler> queue = new LinkedBlockingQueue<>();

	TransactionLogWriter(final ModelKey modelKey) {
		super("TransactionLogThread for " + modelKey);
		setPriority(MIN_PRIORITY);
		setDaemon(true);
	}

	boolean offerPoisonPill() {
		return queue.offer(POISON_PILL);
	}

	void clearPending(final ModuleKey moduleKey) {
		synchronized (pendingCounts) {
			final Integer pendingCount = pendingCounts.remove(moduleKey);
			// Dropping the count assumes no log for the module is still queued.
			assert pendingCount == null || pendingCount == 0 : "there was work to do for database '" + moduleKey + "'";
		}
		searchDataAccumulator.imdbDeleted(moduleKey);
	}

	@Override
	public void run() {
		boolean poisonPillNotReceived = true;
		while (poisonPillNotReceived) {
			try {
				// The timeout comes from the accumulator, so pending search data is flushed even
				// when no transactions arrive.
				final TransactionWriteLogHandler handler = queue.poll(searchDataAccumulator.maximumTimeToNextCommitInMilliseconds(), TimeUnit.MILLISECONDS);
				if (handler == null) {
					// Timeout -> flush the searchDataAccumulator
					searchDataAccumulator.handleSearchData(true, null);
				} else {
					if (handler.equals(POISON_PILL)) {
						poisonPillNotReceived = false;
						break;
					}
					handler.writeToDisc();
					searchDataAccumulator.handleSearchData(false, handler);
					synchronized (pendingCounts) {
						final ModuleKey moduleKey = Objects.requireNonNull(handler.getTransaction()).getIMDB().getModuleKey();
						// notifyAll wakes awaitPending, which checks the count again.
						pendingCounts.put(moduleKey, pendingCounts.get(moduleKey) - 1);
						pendingCounts.notifyAll();
					}
				}
			} catch (final InterruptedException ex) {
				// Ignore
			} catch (final Exception ex) {
				Logger.fatal(ex);
				return;
			}
		}
	}

	void logTransaction(@NotNull final WriteTransaction transaction, @NotNull final FileModuleIMDB imdb, @NotNull final Checksum checksum) throws DatabaseException {
		if (!isAlive()) {
			// A dead thread would never drain the queue, so writing transactions is blocked
			// instead.
			throw TransactionBlockHandler.blockFurtherWriteTransactions(transaction, new Exception("TransactionLogThread is not alive anymore!"));
		}
		final TransactionWriteLogHandler handler = TransactionWriteLogHandler.createFromWriteTransaction(transaction, imdb, checksum);
		final ModuleKey moduleKey = transaction.getIMDB().getModuleKey();
		// Counting before the offer means awaitPending cannot see zero while this handler sits in
		// the queue.
		synchronized (pendingCounts) {
			final Integer value = pendingCounts.get(moduleKey);
			pendingCounts.put(moduleKey, value == null ? 1 : value + 1);
		}
		// A LinkedBlockingQueue created without a capacity rejects an offer only when full. In
		// that case the count is undone and the log is written on this thread, flushing search
		// data at once.
		if (!queue.offer(handler)) {
			synchronized (pendingCounts) {
				pendingCounts.put(moduleKey, pendingCounts.get(moduleKey) - 1);
			}
			Logger.fatal(Text.valueOf("Could not schedule transaction log. Will log synchronously!"));
			handler.writeToDisc();
			searchDataAccumulator.handleSearchData(true, handler);
		}
	}

	void awaitPending(final ModuleKey moduleKey) {
		for (; ; ) {
			synchronized (pendingCounts) {
				final Integer pendingCount = pendingCounts.get(moduleKey);
				if (pendingCount == null || pendingCount == 0) {
					break;
				}
				if (!isAlive()) {
					Logger.fatal(Text.safeValueOf("TransactionLogThread is not alive anymore! Failed to write transactions: " + pendingCounts));
					break;
				}
				// Waiting at most 100 ms lets the loop notice if the writer thread has died
				// without ever notifying.
				ThreadUtil.wait(pendingCounts, 100L);
			}
		}
		try {
			// Flush the accumulated search data.
			searchDataAccumulator.handleSearchData(true, null);
		} catch (DatabaseException e) {
			Logger.fatal(Text.valueOf("Failed to flush search data!"), e);
		}
	}
}
