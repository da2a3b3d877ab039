package ln.base_util;

/**
 * Stand-in for the base library's thread helpers. Sleeping and waiting do not throw when the
 * thread is interrupted; they return early and leave the interrupt flag set.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls {@code monitor.wait(millis)}; the caller must hold the monitor's lock.
     */
    public static void wait(Object monitor, long millis) {
        try {
            monitor.wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throws if the current thread was interrupted, clearing the flag as a thrown
     * InterruptedException does.
     */
    public static void checkInterruptAndThrow(String message) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException(message);
        }
    }
}
