package ln.imdb;

/**
 * This can be published together with a {@link DatabaseAccess} during execution inside the run method of the {@link DatabaseAccess}.
 * Will get executed after the execution of the {@link DatabaseAccess} finished successfully (without exception).
 *
 *
 */
public interface ScheduledPostDatabaseAccessRunner {

    /**
     * @param executionContext Executor for easy database access.
     */
    void run(ScheduledDatabaseAccessRunnerExecutionContext executionContext);

}
