/*
 * Tests how accesses are scheduled and finished. The cases are parallel requests, runners that
 * fire after an access commits, cancelling running transactions, per-transaction context values,
 * and the events that one access and a release produce. Each test makes its own database, whose
 * root name is "root". Cross-thread cases use latches and a one-thread pool, so the test thread
 * acts while another access is still running.
 */
package ln.imdb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ln.base_data.text.Text;
import ln.imdb.module.ModuleKey;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.TransactionCanceledException;
import ln.imdb.txn.TransactionCancelCause;

import org.junit.jupiter.api.Test;

import static ln.imdb.TransientDatabaseTest.createDatabase;
import static ln.imdb.TransientDatabaseTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionTest {

    @Test
    void parallelRequestsKeepRequestOrder() throws Exception {
        Database database = createDatabase("parallel");
        ModuleIMDB imdb = database.getBaseIMDB();
        // The slow request sleeps 200 ms and finishes after the fast one, yet results come back in
        // request order: ["first", "second"].
        List<Object> results = database.executeParallelAndWait(
                new ParallelRequest<>(imdb.getID(), ReadAccess.createReadAccess("slow", () -> {
                    Thread.sleep(200);
                    return "first";
                })),
                new ParallelRequest<>(imdb.getID(), ReadAccess.createReadAccess("fast", () -> "second")));
        assertEquals(List.of("first", "second"), results);
        // With a single access, the module's overload returns that access's result itself rather
        // than a list.
        assertEquals("root", imdb.executeParallelAndWait(ReadAccess.createReadAccess("one", () -> ((TestRoot) DatabaseAccess.current().getRoot()).getName())));
    }

    @Test
    void postRunnersRunOnlyAfterCommit() throws Exception {
        ModuleIMDB imdb = createDatabase("runners").getBaseIMDB();
        List<String> ran = new ArrayList<>();
        CountDownLatch scheduled = new CountDownLatch(1);
        imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("commits", () -> {
            // The plain post runner has already run when execute returns, as the assertion right
            // after relies on. The scheduled one runs later, so the test waits up to 5 s for it.
            DatabaseAccess.current().addPostDatabaseAccessRunner("post", () -> ran.add("post"));
            DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("scheduled", context -> scheduled.countDown());
        }));
        assertEquals(List.of("post"), ran);
        assertTrue(scheduled.await(5, TimeUnit.SECONDS));

        CountDownLatch notScheduled = new CountDownLatch(1);
        // Throwing inside the access aborts it and drops both runners it registered. So "aborted"
        // is never added, and the scheduled latch is still 1 after 200 ms.
        assertThrows(DatabaseAccessException.class, () -> imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("aborts", () -> {
            DatabaseAccess.current().addPostDatabaseAccessRunner("post", () -> ran.add("aborted"));
            DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("scheduled", context -> notScheduled.countDown());
            throw new IllegalStateException("abort");
        })));
        assertFalse(notScheduled.await(200, TimeUnit.MILLISECONDS));
        assertEquals(List.of("post"), ran);
    }

    @Test
    void cancellingAndContexts() throws Exception {
        ModuleIMDB imdb = createDatabase("cancel").getBaseIMDB();
        assertEquals("value", read(imdb, () -> {
            Transaction transaction = Transaction.current();
            Object target = new Object();
            // Context values are keyed by target object and key, so a fresh Object with the same
            // key finds nothing and yields the given default.
            transaction.setContext(target, "key", "value");
            assertEquals("absent", transaction.getContext(new Object(), "key", "absent"));
            assertEquals("value", transaction.computeContextIfAbsent(target, "key", () -> "computed"));
            // A key already set on a target cannot be set again, while computeContextIfAbsent
            // above returned the stored "value" without running its supplier.
            assertThrows(IllegalStateException.class, () -> transaction.setContext(target, "key", "other"));
            // A new target has no value yet, so the supplier runs; its "value" is stored and
            // returned and becomes the read's result.
            return transaction.computeContextIfAbsent(new Object(), "key", () -> "value");
        }));

        CountDownLatch running = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<Object> cancelled = pool.submit(() -> read(imdb, () -> {
            running.countDown();
            Thread.sleep(5000);
            return null;
        }));
        running.await();
        // Only the sleeping reader is running, so exactly one transaction is aborted and its
        // future fails with a DatabaseAccessException.
        assertEquals(1, Transaction.abortAllRunningTransactions(Text.valueOf("test")));
        Throwable failure = assertThrows(java.util.concurrent.ExecutionException.class, () -> cancelled.get(5, TimeUnit.SECONDS)).getCause();
        assertInstanceOf(DatabaseAccessException.class, failure);

        Future<Object> byUser = pool.submit(() -> read(imdb, () -> {
            Transaction.current().cancelTransaction(Text.valueOf("by user"), TransactionCancelCause.CANCELLED_BY_USER);
            return DatabaseAccess.current().getRoot();
        }));
        // After the access cancels its own transaction, reaching the root fails; the
        // TransactionCanceledException is the cause of the exception the access fails with.
        assertInstanceOf(TransactionCanceledException.class, assertThrows(java.util.concurrent.ExecutionException.class, byUser::get).getCause().getCause());
        pool.shutdown();
    }

    @Test
    void statesAndListeners() throws Exception {
        Database database = createDatabase("states");
        ModuleIMDB imdb = database.getBaseIMDB();
        List<String> events = new ArrayList<>();
        // Each access moves the transaction state from IDLE to RUNNING and back, giving two events
        // per read.
        imdb.addTransactionListener((ModelKey, oldState, newState) -> events.add(oldState + ">" + newState));
        imdb.addLoadStateListener((module, oldState, newState) -> events.add(oldState + ">" + newState));
        database.addStateChangeCallback(new DatabaseStateChangeCallback() {
            @Override
            public void fireDatabaseChanged(Database changed) {
                events.add("changed");
            }

            @Override
            public void fireDatabaseChangedDeleteModule(Database changed, ModuleIMDB replacement, int replacementStringID, ModuleKey key) {
            }
        });
        // Taken just before one read, so the count must grow by exactly one.
        long transactions = imdb.getTransactionCount();
        read(imdb, () -> DatabaseAccess.current().getRoot());
        assertEquals(transactions + 1, imdb.getTransactionCount());
        assertEquals(DatabaseStates.DatabaseRunningState.NOTHING, imdb.getStateManager().getRunningState());
        assertTrue(imdb.getStatus().contains("LOADED"));
        database.setLoadBehaviour(DatabaseStates.LoadBehaviour.MANUAL);
        database.release(ExecutionOption.ABORT);
        // Expected order: the read's two transaction events, a "changed" callback, the unload from
        // LOADED to NOT_LOADED, then a second "changed".
        assertEquals(List.of("IDLE>RUNNING", "RUNNING>IDLE", "changed", "LOADED>NOT_LOADED", "changed"), events);
        assertFalse(imdb.getStateManager().isLoaded());
    }
}
