/*
 * Runs database accesses for one module with retry handling. A DatabaseException is logged and
 * retried after a one-second pause, up to a fixed limit. A DatabaseAccessException goes to the
 * supplied handler and ends the attempt. A TimeoutException is logged at debug level and retried.
 * No exception leaves executeDatabaseAccess, so the caller cannot tell success from giving up.
 */
package ln.imdb;

import ln.base_data.text.VarChar;
import ln.base_log.Logger;
import ln.base_util.ThreadUtil;
import ln.imdb.string.ModelKey;

/**
 * @see ScheduledPostDatabaseAccessRunner#run(ScheduledDatabaseAccessRunnerExecutionContext)
 *
 */
public class ScheduledDatabaseAccessRunnerExecutionContext {

    private final ModuleIMDB moduleIMDB;

    public ScheduledDatabaseAccessRunnerExecutionContext(ModuleIMDB moduleIMDB) {
        this.moduleIMDB = moduleIMDB;
    }

    public final void executeDatabaseAccess(DatabaseAccess databaseAccess, ScheduledPostDatabaseAccessExceptionHandler exceptionHandler) {
        // Counts DatabaseException failures only.
        int i = 0;
        imdbExceptionRetry:
        while (true) {
            try {
                moduleIMDB.getDatabaseAccessExecutor().execute(databaseAccess);
                break imdbExceptionRetry;
            } catch (DatabaseException e) {
                i++;
                // Worked example: failures one to three each log and sleep 1000 ms before another
                // try. The fourth failure makes i equal 4 and ends the loop. That allows at most
                // four attempts, and the last exception is logged, not rethrown.
                if (i > 3) {
                    Logger.fatal(VarChar.valueOf("Exception while executing '" + databaseAccess.getName() + "'. Will abort execution."), e);
                    break imdbExceptionRetry;
                }

                Logger.fatal(VarChar.valueOf("Exception while executing '" + databaseAccess.getName() + "'. Will wait one second and try again."), e);
                ThreadUtil.sleep(1000L);

            } catch (DatabaseAccessException e) {
                // The handler receives this context so it can issue further accesses itself; the
                // loop does not retry after it returns.
                exceptionHandler.handleException(e, this);
                break imdbExceptionRetry;
            } catch (TimeoutException e) {
                // A timeout leaves i unchanged and loops straight back with no pause, so timeouts
                // do not count toward the retry limit.
                Logger.debug(ScheduledDatabaseAccessRunnerExecutionContext.class.getSimpleName(), VarChar.valueOf("Timeout while trying to execute '" + databaseAccess.getName() + "'"), e);
            }
        }
    }

    public ModelKey getModelKey() {
        return moduleIMDB.getModuleKey().getModelKey();
    }

}
