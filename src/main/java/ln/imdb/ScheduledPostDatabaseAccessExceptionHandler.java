/*
 * Callback receiving a DatabaseAccessException together with the execution context that ran the
 * failed access.
 */
package ln.imdb;

/**
 * see {@link ScheduledPostDatabaseAccessRunner}
 *
 *
 */
public interface ScheduledPostDatabaseAccessExceptionHandler {

    void handleException(DatabaseAccessException e, ScheduledDatabaseAccessRunnerExecutionContext executionContext);

}
