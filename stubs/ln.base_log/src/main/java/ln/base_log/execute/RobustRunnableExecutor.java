package ln.base_log.execute;

import ln.base_log.Logger;

/**
 * Stand-in for the base library's RobustRunnableExecutor.
 */
public final class RobustRunnableExecutor {

    private RobustRunnableExecutor() {
    }

    /**
     * Runs r in the calling thread; anything it throws is logged and swallowed.
     */
    public static void startExecuteButDontThrow(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            Logger.fatal(t);
        }
    }
}
