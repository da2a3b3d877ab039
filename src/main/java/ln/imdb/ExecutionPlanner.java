/*
 * Orders the threads that want to start a write transaction on one database and lets them run one
 * at a time. Each caller adds an entry to waitingQueue and waits on the imdb monitor. It returns
 * once its entry heads the queue, no write is running and imdb does not ask it to wait. awakeNext
 * wakes every waiter so each rechecks these conditions. All checks and waits happen while holding
 * the imdb monitor, and each entry is removed when its caller leaves awaitExecution by any path.
 */
package ln.imdb;

import java.util.concurrent.PriorityBlockingQueue;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.VarChar;
import ln.imdb.txn.TransactionCancelCause;
import ln.imdb.txn.TransactionCanceledException;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Contains all features for the scheduling of {@link WriteTransaction}s.
 */
final class ExecutionPlanner {

	static final int timeoutMillis = 60000;
	/**
	 * Upper bound on one wait for non-high-priority transactions, so the elapsed time is rechecked
	 * at least once a second.
	 */
	private static final long pollIntervalMillis = 1_000;

	/**
	 * Kept in QueuedTransaction.compareTo order; the head is the entry allowed to run next.
	 */
	private final PriorityBlockingQueue<QueuedTransaction> waitingQueue = new PriorityBlockingQueue<>();

	private final AbstractModuleIMDB imdb;

	ExecutionPlanner(AbstractModuleIMDB imdb) {
		this.imdb = imdb;
	}


	/**
	 * Waits until this transaction is the first one in the queue and may be executed.
	 * Returns whether it had to wait at least once.
	 */
	@SuppressWarnings("WaitNotInLoop")
	boolean awaitExecution(WriteTransaction transaction, int waitMillis) throws TimeoutException {
		// Declared outside the try so the finally block can remove it.
		QueuedTransaction queueEntry = null;

		try {
			synchronized (imdb) {

				queueEntry = new QueuedTransaction(Thread.currentThread(), transaction);
				// The entry stays queued until the finally block runs, so the queue is non-empty
				// for the whole loop below.
				waitingQueue.add(queueEntry);

				long startTime = System.currentTimeMillis();
				boolean waited = false;

				while (true) {
					// After each wakeup all three conditions are tested again, because notifyAll
					// wakes every waiter and only the head may proceed.
					if (isHeadOwnedByCurrentThread() && !isWriteRunning() && !imdb.mustWait(transaction)) {
						return waited;
					}

					// Checked every round, so a cancelled transaction leaves through its exception
					// and the finally block dequeues it.
					transaction.checkCanceled();
					// High-priority transactions wait waitMillis per round with no overall
					// deadline, so they never raise the timeout here; other priorities poll
					// against a deadline.
					if (transaction.getPriority() == WriteTransaction.ExecutionPriority.HIGH) {
						imdb.wait(waitMillis);
					}
					else {
						// poll in short intervals until the timeout is reached
						long elapsed = System.currentTimeMillis() - startTime;
						if (elapsed >= waitMillis) {
							throw new TimeoutException(
								UITextBlock.textDE(
									"Beim Start der Schreibtransaktion '%1' auf der Datenbank '%2' ist ein Timeout aufgetreten. " +
										"Bitte starten Sie die Schreibtransaktion zu einem sp\u00e4teren Zeitpunkt erneut!")
									.param("%1", VarChar.valueOf(transaction.getName() + "(ID: " + transaction.getId() + ")"))
									.param("%2", imdb.getModuleKey().getModelKey().getName())
									.build());
						}

						// Example: waitMillis 2500 and elapsed 2000 give min(1000, 500) = 500 ms,
						// so the last poll ends at the deadline.
						imdb.wait(Math.min(pollIntervalMillis, waitMillis - elapsed));
					}
					waited = true;
				}
			}
		}
		catch (InterruptedException e) {
			// An interrupt while waiting is reported as a cancellation by the user.
			throw new TransactionCanceledException("Interrupted in ExecutionPlanner", TransactionCancelCause.CANCELLED_BY_USER);
		}
		finally {
			// Runs on each exit path, after the monitor is released, so a returning, failing or
			// cancelled caller no longer holds the head.
			waitingQueue.remove(queueEntry);
		}
	}


	/** Informs the future next transaction to be executed in the queue */
	public void awakeNext() {
		synchronized (imdb) {
			if (waitingQueue.isEmpty()) {
				return;
			}

			// Wakes all waiters, not one, because only the head may proceed and notify could pick
			// a different thread.
			imdb.notifyAll();
		}
	}

	boolean isQueueEmpty() {
		synchronized (imdb) {
			return waitingQueue.isEmpty();
		}
	}

	/**
	 * Only NOTHING and READ_ONLY count as free; any other running state counts as a write in
	 * progress.
	 */
	private boolean isWriteRunning() {
		DatabaseStates.DatabaseRunningState runningState = imdb.getRunningState();
		if (runningState == DatabaseStates.DatabaseRunningState.NOTHING) {
			return false;
		}

		if (runningState == DatabaseStates.DatabaseRunningState.READ_ONLY) {
			return false;
		}

		return true;
	}

	private boolean isHeadOwnedByCurrentThread() {
		QueuedTransaction currentHead = waitingQueue.peek();
		// The caller's own entry is queued while it loops, so peek does not return null here.
		assert currentHead != null;
		return currentHead.thread == Thread.currentThread();
	}

	/** Wraps a thread with the transaction to be executed */
	private final class QueuedTransaction implements Comparable<QueuedTransaction> {

		private final Thread thread;
		private final WriteTransaction transaction;
		/**
		 * Tie-breaker for the ordering; entries from the same millisecond compare as equal.
		 */
		private final long enqueuedAt;

		private QueuedTransaction(Thread thread, WriteTransaction transaction) {
			this.thread = thread;
			this.transaction = transaction;
			this.enqueuedAt = System.currentTimeMillis();
		}

		/**
		 * Defines the order inside the {@link #waitingQueue}.
		 */
		@Override
		public int compareTo(@NotNull ExecutionPlanner.QueuedTransaction other) {
			// Blocked transactions sort before all others, in enqueue order among themselves. Then
			// the priority enum's declaration order decides, and then enqueue time. isBlocked is
			// read at each comparison, so the result depends on the database state when the queue
			// compares entries.
			assert transaction.getIMDB() == imdb;
			assert other.transaction.getIMDB() == imdb;

			boolean thisTransactionBlocked = imdb.isBlocked(transaction);
			boolean otherTransactionBlocked = imdb.isBlocked(other.transaction);

			if (thisTransactionBlocked && otherTransactionBlocked) {
				return Long.compare(enqueuedAt, other.enqueuedAt);
			}
			if (thisTransactionBlocked) {
				return -1;
			}
			if (otherTransactionBlocked) {
				return 1;
			}

			int priorityCompare = transaction.getPriority().compareTo(other.transaction.getPriority());
			if (priorityCompare != 0) {
				return priorityCompare;
			}

			return Long.compare(enqueuedAt, other.enqueuedAt);
		}


		/**
		 * Equals just compares the transaction ids.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof QueuedTransaction)) return false;
			QueuedTransaction that = (QueuedTransaction) o;
			// Equality and hash use only the transaction id, and waitingQueue.remove finds the
			// entry to drop through equals.
			return this.transaction.getId() == that.transaction.getId();
		}

		@Override
		public int hashCode() {
			return transaction.getId();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + ": " + transaction.getName();
		}
	}
}
