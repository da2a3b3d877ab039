/*
 * Tests module services on transient databases. It covers object locks through the lock manager,
 * iterating objects and finding who uses one, LNID optimization, releasing with ABORT or WAITING,
 * block states and block managers, the planner's one-writer rule with priorities, and a direct
 * write holding the data lock. The concurrency tests use latches to keep one access open inside a
 * pool thread while the main thread tries others, and every pool thread is given a timeout when
 * its result is fetched.
 */
package ln.imdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.ThreadUtil;
import ln.imdb.locking.LockOwner;
import ln.imdb.locking.Lockable;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.util.LockingException;
import ln.imdb.util.Usages;

import org.junit.jupiter.api.Test;

import static ln.imdb.TransientDatabaseTest.createDatabase;
import static ln.imdb.TransientDatabaseTest.read;
import static ln.imdb.TransientDatabaseTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleServicesTest {

    /**
     * Reads the root of the running access, so it is only valid inside one.
     */
    private static TestRoot root() {
        return (TestRoot) DatabaseAccess.current().getRoot();
    }

    /**
     * A lockable persistent root; its lock exception names the requester.
     */
    public static class LockableRoot extends TestRoot implements Lockable {
        public LockableRoot() {
            super("lockable", 0);
        }

        public LockableRoot(LogConstructorElement element) {
            super(element);
        }

        @Override
        public LockingException createLockingException(LockOwner requester) {
            // The message names the requester, so a refusal shows which owner was turned away.
            return new LockingException(Text.valueOf("locked for " + requester));
        }
    }

    @Test
    void lockedObjectRefusesOtherOwners() throws Exception {
        ModuleIMDB imdb = DatabaseFactory.createTransientDatabase(new ModelKey(Name.valueOf("locks")), ThreadPool.getInstance(),
                module -> module.setRoot(new LockableRoot()), DatabaseType.WRITE).getBaseIMDB();
        LockOwner owner = LockOwner.createExclusiveLockOwner("owner");
        LockOwner other = LockOwner.createExclusiveLockOwner("other");
        // The root is fetched inside a read access but is then used outside it, as the lock
        // target.
        Lockable lockable = (Lockable) read(imdb, () -> root());
        imdb.getLockManager().lock(lockable, owner);
        // While owner holds the exclusive lock, a second exclusive owner is refused at once.
        assertThrows(LockingException.class, () -> imdb.getLockManager().lock(lockable, other));

        DatabaseAccessException refused = assertThrows(DatabaseAccessException.class, () -> imdb.getDatabaseAccessExecutor().execute(new WriteAccess("other", WriteTransaction.ExecutionPriority.NORMAL, other) {
            @Override
            protected void execute() {
                root().setValue(1);
            }
        }));
        // The locking exception arrives wrapped twice, as the cause of the access exception's
        // cause.
        assertInstanceOf(LockingException.class, refused.getCause().getCause());
        // The same kind of write succeeds when it runs as the owner that holds the lock.
        imdb.getDatabaseAccessExecutor().execute(new WriteAccess("owner", WriteTransaction.ExecutionPriority.NORMAL, owner) {
            @Override
            protected void execute() {
                root().setValue(2);
            }
        });
        imdb.getLockManager().unlock(lockable, owner);
        // After the unlock, the plain write helper, which names no owner, can change the root
        // again.
        write(imdb, () -> root().setValue(3));
        assertEquals(3, read(imdb, () -> root().getValue()));
    }

    @Test
    void iteratesObjectsAndFindsUsagesAndOptimizesLnids() throws Exception {
        TransientDatabase database = (TransientDatabase) createDatabase("objects");
        ModuleIMDB imdb = database.getBaseIMDB();
        write(imdb, () -> {
            TestRoot a = new TestRoot("a", 1);
            TestRoot b = new TestRoot("b", 2);
            TestRoot c = new TestRoot("c", 3);
            root().setOther(a);
            a.setOther(b);
            b.setOther(c);
        });
        List<String> names = new ArrayList<>();
        // Four objects are visited: the root plus a, b and c, which are reached from it through
        // their "other" references.
        assertEquals(4, imdb.iteratePersistentObjects(DatabaseIteratorCallback.create("names", object -> names.add(((TestRoot) object).getName()))));
        // The expected order is the reverse of creation order: the root came first at database
        // creation, then a, b and c.
        assertEquals(List.of("c", "b", "a", "root"), names);
        // The only user of a is the root, which refers to it through its "other" field.
        Usages usages = (Usages) read(imdb, () -> Usages.calculate(imdb, (TestRoot) root().getOther()));
        Iterator<?> users = usages.getUsages();
        // The user's name is read inside a new read access, because field reads need a current
        // transaction.
        assertEquals("root", read(imdb, () -> ((TestRoot) users.next()).getName()));
        // a failing scan gives the caller its transaction back
        Database released = createDatabase("released");
        released.release();
        assertEquals("root", read(imdb, () -> {
            // The scan of a released module throws, yet the outer access can still read the root
            // afterwards, which shows its transaction was given back.
            assertThrows(RuntimeException.class, () -> Usages.calculate(released.getBaseIMDB(), root()));
            return root().getName();
        }));

        // Records c's LNID while b still sits between a and c.
        int lnidBefore = (Integer) read(imdb, () -> ((TestRoot) ((TestRoot) ((TestRoot) root().getOther()).getOther()).getOther())._ln_getLNID());
        write(imdb, () -> {
            TestRoot a = (TestRoot) root().getOther();
            // Now a points straight at c, so b is no longer reachable from the root.
            a.setOther(((TestRoot) a.getOther()).getOther());
        });
        // Optimizing renumbers the remaining objects. The test expects c's LNID to drop while its
        // name and value stay unchanged.
        database.optimize(ExecutionOption.WAITING);
        assertEquals(List.of("c", 3), read(imdb, () -> {
            TestRoot c = (TestRoot) ((TestRoot) root().getOther()).getOther();
            assertTrue(c._ln_getLNID() < lnidBefore);
            return List.of(c.getName(), c.getValue());
        }));
    }

    @Test
    void releaseRefusesOrWaitsAndThenRefusesAccesses() throws Exception {
        Database database = createDatabase("release");
        ModuleIMDB imdb = database.getBaseIMDB();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The reader stays inside its read access until finish is counted down, so the release
        // below meets a running access.
        Future<Object> reader = pool.submit(() -> read(imdb, () -> {
            running.countDown();
            finish.await();
            return "done";
        }));
        running.await();
        // ABORT refuses the release with an exception while an access runs, and the module stays
        // loaded.
        assertThrows(DatabaseException.class, () -> database.release(ExecutionOption.ABORT));
        assertTrue(imdb.getStateManager().isLoaded());
        // Lets the reader finish after 200 ms, while the main thread is blocked in the WAITING
        // release.
        new Thread(() -> {
            ThreadUtil.sleep(200);
            finish.countDown();
        }).start();
        database.release(ExecutionOption.WAITING);
        // The waiting release let the running reader complete normally.
        assertEquals("done", reader.get(5, TimeUnit.SECONDS));
        DatabaseException refused = assertThrows(DatabaseException.class, () -> read(imdb, () -> root()));
        // After release, any new access is refused with the not-loaded error; the constant's
        // spelling is the enum's own.
        assertSame(DatabaseErrorType.DATABSE_NOT_LOADED, refused.getErrorObject());
        pool.shutdown();
    }

    @Test
    void blockedModuleRefusesWritesButServesReads() throws Exception {
        ModuleIMDB imdb = createDatabase("blocked").getBaseIMDB();
        // BLOCK_WRITE refuses writes but still serves reads, which see the creation value 1.
        imdb.getStateManager().setBlockState(DatabaseStates.DatabaseBlockState.BLOCK_WRITE);
        assertThrows(DatabaseException.class, () -> write(imdb, () -> root().setValue(5)));
        assertEquals(1, read(imdb, () -> root().getValue()));

        // A block manager that always throws refuses even plain reads.
        BlockManager blocking = () -> {
            throw new DatabaseException(Text.valueOf("blocked"));
        };
        imdb.addBlockManager(blocking);
        assertThrows(DatabaseException.class, () -> read(imdb, () -> root()));
        // An unblocked read bypasses the block manager and still returns the value 1.
        assertEquals(1, imdb.getDatabaseAccessExecutor().execute(UnblockedReadAccess.createUnblockedReadAccess("unblocked", () -> root().getValue())));
        imdb.removeBlockManagerIfPresent(blocking);
        // Both blocks must be lifted before the write below can run.
        imdb.getStateManager().setBlockState(DatabaseStates.DatabaseBlockState.BLOCK_NOTHING);
        write(imdb, () -> root().setValue(5));
        assertEquals(5, read(imdb, () -> root().getValue()));
    }

    @Test
    void plannerLetsOneWriterAtATimeAndPrefersHighPriority() throws Exception {
        ModuleIMDB imdb = createDatabase("planner").getBaseIMDB();
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger concurrent = new AtomicInteger();
        List<String> order = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(3);
        // This writer holds the write slot until release is counted down, so the next two writes
        // must queue behind it.
        Future<?> first = pool.submit(() -> {
            write(imdb, () -> {
                holding.countDown();
                release.await();
            });
            return null;
        });
        holding.await();
        List<Future<?>> waiting = new ArrayList<>();
        // LOW is submitted before HIGH, so arrival order alone would run LOW first.
        for (WriteTransaction.ExecutionPriority priority : new WriteTransaction.ExecutionPriority[]{WriteTransaction.ExecutionPriority.LOW, WriteTransaction.ExecutionPriority.HIGH}) {
            waiting.add(pool.submit(() -> {
                imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess(priority.name(), priority, () -> {
                    // If two writes ever overlapped, the counter would reach 2. The failed
                    // assertion would then surface through future.get.
                    assertEquals(1, concurrent.incrementAndGet());
                    // The list is a plain ArrayList filled from pool threads, so additions are
                    // synchronized on it.
                    synchronized (order) {
                        order.add(priority.name());
                    }
                    concurrent.decrementAndGet();
                }));
                return null;
            }));
            // The pause makes LOW queue before HIGH is submitted.
            Thread.sleep(100);
        }
        release.countDown();
        first.get(5, TimeUnit.SECONDS);
        for (Future<?> future : waiting) {
            future.get(5, TimeUnit.SECONDS);
        }
        // HIGH ran first even though it arrived later, so waiting writes are ordered by priority.
        assertEquals(List.of("HIGH", "LOW"), order);
        pool.shutdown();
    }

    @Test
    void directWriteHoldsTheDataLockAgainstReaders() throws Exception {
        ModuleIMDB imdb = createDatabase("datalock").getBaseIMDB();
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The direct write sets 9 and then keeps running until finish is counted down, holding the
        // data lock the whole time.
        Future<?> direct = pool.submit(() -> imdb.getDatabaseAccessExecutor().execute(DirectWriteAccess.createDirectWriteAccess("direct", () -> {
            root().setValue(9);
            writing.countDown();
            finish.await();
        })));
        writing.await();
        Future<Object> reader = pool.submit(() -> read(imdb, () -> root().getValue()));
        Thread.sleep(200);
        // After 200 ms the reader still has not finished, so it is blocked behind the direct
        // write.
        assertTrue(!reader.isDone());
        finish.countDown();
        direct.get(5, TimeUnit.SECONDS);
        // Once the direct write ends, the reader runs and sees its value 9.
        assertEquals(9, reader.get(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
