/*
 * Exercises the kinds of access a module database offers. Each access runs through the module's
 * access executor or through the read and write helpers, which give the lambda a current
 * DatabaseAccess. Each test makes its own database, whose root starts with name "root" and value
 * 1. Latches and a one-thread pool keep one access open while the test thread starts another, to
 * show refused changes, timeouts, priorities and revision isolation.
 */
package ln.imdb;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ln.base_data.text.Name;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.junit.jupiter.api.Test;

import static ln.imdb.TransientDatabaseTest.createDatabase;
import static ln.imdb.TransientDatabaseTest.read;
import static ln.imdb.TransientDatabaseTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessTest {

    /**
     * Only valid while an access runs on the calling thread, since the root comes from
     * DatabaseAccess.current().
     */
    private static TestRoot root() {
        return (TestRoot) DatabaseAccess.current().getRoot();
    }

    @Test
    void readAccesses() throws Exception {
        ModuleIMDB imdb = createDatabase("reads").getBaseIMDB();
        assertEquals("root", read(imdb, () -> root().getName()));
        assertEquals(1, imdb.getDatabaseAccessExecutor().execute(UnblockedReadAccess.createUnblockedReadAccess("unblocked", () -> root().getValue())));
        // A read access refuses changes: the setter fails inside it and reaches the caller as a
        // DatabaseAccessException.
        assertThrows(DatabaseAccessException.class, () -> read(imdb, () -> {
            root().setValue(5);
            return null;
        }));
    }

    @Test
    void writeAccessesAndTimeout() throws Exception {
        ModuleIMDB imdb = createDatabase("writes").getBaseIMDB();
        imdb.getDatabaseAccessExecutor().execute(DirectWriteAccess.createDirectWriteAccess("direct", () -> {
            root().setName("direct");
            return null;
        }));
        assertEquals("direct", read(imdb, () -> root().getName()));

        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The pool thread keeps its write access open until release is counted down, so every
        // other write has to wait behind it.
        Future<?> holder = pool.submit(() -> {
            write(imdb, () -> {
                started.countDown();
                release.await();
                root().setValue(7);
            });
            return null;
        });
        started.await();
        // The holder still runs, so this write waits its 200 ms and fails with TimeoutException;
        // its setValue(8) never runs.
        assertThrows(TimeoutException.class, () -> imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("late", 200, () -> root().setValue(8))));
        release.countDown();
        holder.get(5, TimeUnit.SECONDS);
        pool.shutdown();
        // The holder has stored 7 before holder.get returns, so this write reads 7 and stores 8,
        // which the next line checks.
        imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("high", WriteTransaction.ExecutionPriority.HIGH, () -> root().setValue(root().getValue() + 1)));
        assertEquals(8, read(imdb, () -> root().getValue()));
    }

    @Test
    void manualTransactions() throws Exception {
        ModuleIMDB imdb = createDatabase("manual").getBaseIMDB();
        imdb.startWriteTransaction(Name.valueOf("w"));
        ((TestRoot) imdb.getRoot()).setValue(3);
        imdb.commit();
        imdb.startWriteTransaction(Name.valueOf("aborted"));
        ((TestRoot) imdb.getRoot()).setValue(4);
        // Abort drops the change to 4, so the read transaction below still sees the 3 committed
        // before.
        imdb.abort();
        imdb.startReadTransaction(Name.valueOf("r"));
        assertEquals(3, ((TestRoot) imdb.getRoot()).getValue());
        imdb.commit();
        imdb.executeWrite(Name.valueOf("ew"), () -> ((TestRoot) imdb.getRoot()).setName("legacy"));
        // The lambda cannot assign a local variable, so a one-element array carries the name out
        // of it.
        String[] name = new String[1];
        imdb.executeRead(Name.valueOf("er"), () -> name[0] = ((TestRoot) imdb.getRoot()).getName());
        assertEquals("legacy", name[0]);
        assertTrue(!Transaction.containsTransaction());
    }

    @Test
    void readBeforeCommitKeepsOldRevision() throws Exception {
        ModuleIMDB imdb = createDatabase("revisions").getBaseIMDB();
        CountDownLatch readerStarted = new CountDownLatch(1);
        CountDownLatch written = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The reader enters its access first and then waits until the write below has committed.
        Future<Object> earlier = pool.submit(() -> read(imdb, () -> {
            readerStarted.countDown();
            written.await();
            return root().getValue();
        }));
        readerStarted.await();
        write(imdb, () -> root().setValue(2));
        written.countDown();
        // The earlier reader still sees value 1, the revision its access started on, while a read
        // started after the commit sees 2.
        assertEquals(1, earlier.get(5, TimeUnit.SECONDS));
        assertEquals(2, read(imdb, () -> root().getValue()));
        pool.shutdown();
    }
}
