package ln.imdb;

/**
 * This can be published together with a {@link DatabaseAccess} during execution inside the run method of the {@link DatabaseAccess}.
 * Will get executed after the execution of the {@link DatabaseAccess} finished successfully (without exception).
 *
 */
public interface PostDatabaseAccessRunner {

    /**
     * Takes no context. ScheduledPostDatabaseAccessRunner receives one for follow-up database
     * access.
     */
    void run();

}
