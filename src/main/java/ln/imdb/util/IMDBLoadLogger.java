/*
 * Declares the callbacks for reporting database loading: the start with a load context, the
 * snapshot and transaction log phases, file sizes, created objects, memory and pending-reference
 * counts, progress counts, re-caching, and the finish.
 */
package ln.imdb.util;

import ln.imdb.DatabaseLoadContext;

public interface IMDBLoadLogger {

    void snapshotLogLoadingStarted();

    void transactionLogLoadingStarted();

    void updateCreatedObjects();

    void updateMemoryUsage();

    void updatePendingReferenceCount(long count);

    void start(DatabaseLoadContext context);

    void loadingDatabaseFinished();

    void logReCache(int usedMemory, int maxMemory, long startTime);

    void reportLoadingProgress(boolean fromSnapshotLog, long loadedObjectCount, long createdObjectCount);

    void reportLoadingFinishProgress(boolean finished, long pendingObjectCount, long maxCount);

    void addSnapshotLogFileSize(long size);

    void addTransactionLogFileSize(long size);
}
