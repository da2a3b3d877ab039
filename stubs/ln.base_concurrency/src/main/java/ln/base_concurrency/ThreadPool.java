package ln.base_concurrency;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the base library's shared thread pool. The threads are daemons, made as needed and
 * reused while idle, so tasks that wait on each other cannot starve the pool.
 */
public final class ThreadPool {

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService executor;

    private ThreadPool() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ThreadPool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new completion service whose tasks run on this pool.
     */
    public <T> CompletionService<T> createCompletionService() {
        return new ExecutorCompletionService<>(executor);
    }
}
