/*
 * Stores one module in files under its base folder's "database" directory. The files come in
 * numbered pairs, snapshot-N.log/.index and transaction-N.log/.index. A load takes the latest
 * snapshot with its consecutive transaction logs and replays them through ReadLogHandler into a
 * DatabaseLoadContext. It then picks the file set that new transactions go to, and log hands each
 * committed transaction to the journal with the running checksum. Snapshots are first written as
 * ".tmp" files. commitSnapshot renames them into place and deletes every older pair.
 * currentSnapshot is guarded by a read/write lock, and loads, releases and intermediate snapshots
 * each have their own lock.
 */
package ln.imdb;

import com.lucanet.base.collection.list.IList;
import com.lucanet.base.collection.list.IListBuilder;
import com.lucanet.base.crypto.Password;
import com.lucanet.base.io.sugar.IoIterable;
import com.lucanet.base.sugar.Checks;
import com.lucanet.file.DirectoryPath;
import com.lucanet.file.FileSystemPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.DirectoryURI;
import ln.base_data.uri.URIPath;
import ln.base_encode.DecodingException;
import ln.base_io_old.FileNotDeletedException;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_lang.VM;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.ThreadUtil;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.search.FullTextDatabase;
import ln.imdb.search.SearchService;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.ReadTransaction;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.underthehood.InternalFileModuleIMDB;
import ln.imdb.util.IMDBLoadLogger;
import ln.imdb.util.ImdbFileUtil;
import ln.imdb.util.TimeStamp;
import ln.imdb.util.TimeStampLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ResultOfMethodCallIgnored", "OverlyStrongTypeCast"})
class FileBasedModuleIMDB extends AbstractModuleIMDB implements InternalFileModuleIMDB {

  // Group 1 holds the numeric file index, e.g. "snapshot-12.log" yields 12; listIndexedFiles uses
  // it to sort and to pair the log with its index file.
  private static final Pattern snapshotLogPattern = Pattern.compile("^snapshot-(\\d+)?\\.log$");

  // The log's index fills %d, so snapshot-12.log is paired with snapshot-12.index; whether the
  // index file exists is not checked.
  private static final String snapshotIndexNameFormat = "snapshot-%d.index";
  private static final Pattern transactionLogPattern = Pattern.compile("^transaction-(\\d+)?\\.log$");

  private static final String transactionIndexNameFormat = "transaction-%d.index";

  private static final String keyMappingFileName = "key.mapping";
  // Files carry this suffix while a snapshot is being written, until commitSnapshot renames them.
  private static final String tempSuffix = ".tmp";

  // Works in the database directory and is pointed at the new one whenever the base directory or
  // database moves.
  private final FileBasedSwapSpaceManager swapSpaceManager;
  private final TransactionStreamHandler transactionStreamHandler = new TransactionStreamHandler(this);
  private File baseDir;
  private FullTextDatabase fullTextDatabase;
  // Stays true if a load throws, because only a load that completes clears it; a retried load
  // still initializes the modules.
  private boolean initialLoad;

  // Serializes createIntermediateSnapshot, separately from the object monitor, which guards state
  // changes.
  private final @NotNull Object snapshotLock = new Object();
  // The read/write lock guards currentSnapshot. prepareSnapshot and prepareNewFiles replace it
  // under the write lock; the getters and the intermediate snapshot read it under the read lock.
  private final ReentrantReadWriteLock.ReadLock readLock;
  private final ReentrantReadWriteLock.WriteLock writeLock;
  // Null before the first load and after release, so the getters fail in between. Otherwise it
  // names the files written next.
  private @Nullable ImdbSnapshotImpl currentSnapshot;
  // running checksum of the current transaction log, restored by a load
  private Checksum checksum = new Adler32();
  // Default chunk size is 10,000,000.
  private final AtomicInteger renamingChunkSize = new AtomicInteger(10 * 1000 * 1000);

  @NotNull
  static FileBasedModuleIMDB create(final @NotNull ThreadPool threadPool, final @NotNull File baseDir,
      final ClassLoaderDelegate classLoaderDelegate,
      final Int32 moduleID, final @NotNull AbstractDatabase database, final int timeoutMS) {
    return new FileBasedModuleIMDB(threadPool, true, baseDir, moduleID, database, classLoaderDelegate, timeoutMS);
  }

  @NotNull
  static FileBasedModuleIMDB createWithoutDelegate(final @NotNull ThreadPool threadPool,
      final @NotNull File baseDir, final Int32 moduleID, final @NotNull AbstractDatabase database,
      final int timeoutMS) {
    return new FileBasedModuleIMDB(threadPool, false, baseDir, moduleID, database, null, timeoutMS);
  }

  private FileBasedModuleIMDB(final @NotNull ThreadPool threadPool, boolean isNew,
      final @NotNull File baseDir,
      final Int32 moduleID, final @NotNull AbstractDatabase database,
      final @Nullable ClassLoaderDelegate classLoaderDelegate, final int timeoutMS) {
    super(threadPool, isNew, moduleID, database, classLoaderDelegate, timeoutMS);

    ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    this.readLock = readWriteLock.readLock();
    this.writeLock = readWriteLock.writeLock();

    // Only a module opened from existing files counts its first load as the initial load.
    initialLoad = !isNew;
    this.baseDir = baseDir;
    swapSpaceManager = new FileBasedSwapSpaceManager(getDatabaseDir());
    fullTextDatabase = createFullTextDatabase();
  }

  @NotNull
  @Override
  public File getWritableSnapshotDataFile(boolean writeModeActive) {
    // With writeModeActive the ".tmp" name is returned, otherwise the real name; without a
    // snapshot Checks fails with the message below.
    readLock.lock();
    try {
      Checks.checkStateNotNull(currentSnapshot, "FileBasedModuleIMDB is not initialized or loaded, yet.");
      return withTempSuffix(currentSnapshot.snapshot().logFile().file(), writeModeActive);
    } finally {
      readLock.unlock();
    }
  }

  @NotNull
  @Override
  public File getWritableSnapshotDataFile() {
    readLock.lock();
    try {
      // Unlike the overload above, this throws NoSuchElementException from Optional.get when no
      // snapshot is prepared yet.
      return Optional.ofNullable(currentSnapshot).map(t -> currentSnapshot.snapshot().logFile().file()).get();
    } finally {
      readLock.unlock();
    }
  }

  @NotNull
  @Override
  public File getWritableSnapshotIndexFile(boolean temporary) {
    readLock.lock();
    try {
      Checks.checkStateNotNull(currentSnapshot, "FileBasedModuleIMDB is not initialized or loaded, yet.");
      return withTempSuffix(currentSnapshot.snapshot().indexFile().file(), temporary);
    } finally {
      readLock.unlock();
    }
  }

  @NotNull
  @Override
  public File getWritableSnapshotIndexFile() {
    readLock.lock();
    try {
      return Optional.ofNullable(currentSnapshot).map(t -> currentSnapshot.snapshot().indexFile().file()).get();
    } finally {
      readLock.unlock();
    }
  }

  @NotNull
  @Override
  public File getKeyMappingFile() {
    // Unlike the other files, the key mapping name is fixed and does not depend on the current
    // snapshot.
    return new File(getDatabaseDir(), keyMappingFileName);
  }

  @NotNull
  @Override
  public File getWritableTransactionDataFile() {
    readLock.lock();
    try {
      // Also throws NoSuchElementException when the current snapshot has no transaction pair,
      // because lastOrNull turns the Optional empty.
      return Optional.ofNullable(currentSnapshot)
          .map(pair -> pair.transactionList().lastOrNull())
          .map(file -> file.logFile().file()).get();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public @NotNull
  File getWritableTransactionIndexFile() {
    readLock.lock();
    try {
      return Optional.ofNullable(currentSnapshot)
          .map(pair -> pair.transactionList().lastOrNull())
          .map(file -> file.indexFile().file()).get();
    } finally {
      readLock.unlock();
    }
  }

  final @Override
  public int getRenamingChunkSize() {
    return renamingChunkSize.get();
  }

  final void setRenamingChunkSize(int size) {
    renamingChunkSize.set(size);
  }

  @Override
  public @NotNull
  TransactionStreamHandler getTransactionStreamHandler() {
    return transactionStreamHandler;
  }

  @Override
  public void databaseRenamed() {
    // the journal counts the queued logs by module key, which changes now
    getDatabase().getJournal().awaitPending(getModuleKey());
    super.databaseRenamed();
    // The swap space has to follow the database directory to its new location.
    swapSpaceManager.setDirectory(getDatabaseDir());
  }

  @Override
  public FullTextDatabase getFullTextDatabase() {
    return this.fullTextDatabase;
  }

  @Override
  public FileBasedDatabase getDatabase() {
    return (FileBasedDatabase) super.getDatabase();
  }

  void loadInternal(final int revision, final @NotNull Optional<IMDBLoadLogger> logger,
      final boolean inPlaceRename)
      throws DatabaseException, TimeoutException {
    // The load/release lock keeps loads and releases apart. An already loaded module returns at
    // once.
    lockLoadRelease("FileBasedModuleIMDB.load()");
    try {
      if (getLoadState() == DatabaseStates.DatabaseLoadState.LOADED) {
        return;
      }
      // A load runs its own write transaction, so it refuses to start while the calling thread
      // already has one bound.
      if (Transaction.containsTransaction()) {
        throw new IllegalStateException(
            "loading of a database is only allowed outside of transaction, transaction already present for thread: " + Transaction.current());
      }

      // The state checks and the switch to LOADING happen under the monitor, so two callers cannot
      // both pass the NOT_LOADED check.
      synchronized (this) {
        if (getAdminState() != DatabaseStates.DatabaseAdminState.IDLE) {
          throw new DatabaseException(UIText
              .textDE("Die Datenbank '%1' kann nicht geladen werden, da zurzeit eine andere Aktion ausgeführt wird: %2")
              .param("%1", Text.safeValueOf(getModuleKey().getModelKey().toString()))
              .param("%2", Text.safeValueOf(getAdminState().toString())).build());
        }
        if (getLoadState() != DatabaseStates.DatabaseLoadState.NOT_LOADED) {
          throw new DatabaseException(
              UIText
                  .textDE(
                      "Die Datenbank '%1' kann nicht geladen werden, da sie bereits geladen wird oder geladen ist.")
                  .param("%1", Text.safeValueOf(getModuleKey().getModelKey().toString()))
                  .build());
        }
        if (!getDatabaseDir().isDirectory()) {
          throw new DatabaseException(UIText
              .textDE("Das Datenbankverzeichnis '%1' konnte nicht gefunden werden!")
              .param("%1", Text.safeValueOf(getDatabaseDir().getAbsolutePath())).build());
        }
        setLoadState(DatabaseStates.DatabaseLoadState.LOADING);
        // Nothing is blocked while loading; the finally block restores savedBlockState.
        blockState = DatabaseStates.DatabaseBlockState.BLOCK_NOTHING;
        setCurrentRevision(this);
        setAdminState(DatabaseStates.DatabaseAdminState.LOADING);
        // An in-place rename keeps the existing files, so leftover ".tmp" files are only purged on
        // a normal load.
        if (!inPlaceRename) {
          removeTempFiles();
        }
        // The latest snapshot on disk becomes currentSnapshot here, still under the monitor,
        // before the logs are read.
        prepareSnapshot();
      }

      TimeStamp stamp = new TimeStamp();
      WriteTransaction transactionLoad = null;
      DatabaseLoadContext context = null;
      // Starts as true so that any exception in the try block is handled as a failed load in the
      // finally block: root cleared, transaction aborted, state back to NOT_LOADED.
      boolean errorOccurred = true;

      try {
        final int revisionToLoad;
        prepareLoad();
        revisionToLoad = resolveRevisionToLoad(revision);
        // The load's own write transaction has no parent; the context adds every restored object
        // in it.
        transactionLoad = createWriteTransaction("load logs", null);
        transactionLoad.setPreferredCanceled(true);
        final DatabaseLoadContext finalContext;
        context = finalContext = new DatabaseLoadContext(transactionLoad, logger.orElse(null));
        logger.ifPresent(l -> l.start(finalContext));
        // The returned checksum replaces the field, so the next log call hands the journal a
        // checksum that already covers the restored transaction log.
        checksum = ReadLogHandler
            .restoreDatabase(finalContext, revisionToLoad, this, this.swapSpaceManager, logger,
                getEncryptionKey());
        // Restoring the logs must have set the root. A load that leaves it unset counts as failed.
        if (root == null) {
          throw new IllegalStateException("databaseroot not set! call setroot while loading database!");
        }
        errorOccurred = false;
      } finally {
        if (errorOccurred) {
          root = null;
          if (transactionLoad != null) {
            transactionLoad.abort();
          }
        } else {
          // On success a fresh current file set is chosen without reroll, so new transactions are
          // appended to the last transaction log. An in-place rename keeps the current one.
          if (!inPlaceRename) {
            prepareNewFiles(false);
          }
          transactionLoad.commit();
          // The revision ID and LNID counters continue from the values found in the restored
          // logs; set after the commit, which writes the load's own revision down.
          revisionIDCounter.set(context.getRevisionID());
          lastLnidCounter.set(context.getNextLnid());
          lastChangeTime.set(context.getLastChangeTime());
        }
        // Whatever the outcome, the transaction and admin states return to IDLE under the monitor.
        // The load state ends as LOADED or NOT_LOADED.
        synchronized (this) {
          setTransactionState(DatabaseStates.DatabaseTransactionState.IDLE);
          blockState = savedBlockState;
          setAdminState(DatabaseStates.DatabaseAdminState.IDLE);
          setLoadState(
              errorOccurred ? DatabaseStates.DatabaseLoadState.NOT_LOADED
                  : DatabaseStates.DatabaseLoadState.LOADED);
        }
        // Listeners are told after the monitor is released, for success and failure alike.
        notifyStateChanged();
      }
      // Transactions left out of the load must not be followed by new ones in the same logs.
      if (context.hasSkippedTransactions() && !inPlaceRename) {
        // createSnapshot asserts the SAVING state, so it is set first.
        setAdminState(DatabaseStates.DatabaseAdminState.SAVING);
        createSnapshot();
      }
      // Only the first load of the base module creates and registers the other modules listed in
      // its root.
      if (initialLoad) {
        if (getID().equals(ModuleIMDB.BASE_MODULE_ID)) {
          initializeModules();
        }
      }
      initialLoad = false;
      // The log line reports the elapsed time, the last LNID and the LNID consumption, with
      // grouping separators from %,d.
      logMessage(Text.valueOf(String.format("loading %s %s; last LNID = %,d; %,d LNIDs are wasted).",//
          this, //
          stamp, //
          context.getLastLNID(), //
          Transaction.getLnIdConsumption(context.getLastLNID()))));
    } finally {
      // The load/release lock is released on every path, including the early return for an already
      // loaded module.
      unlockLoadRelease();
    }
  }

  @Override
  protected SwapSpaceManager getSwapSpaceManager() {
    return swapSpaceManager;
  }

  @Override
  public @NotNull
  Password getEncryptionKey() {
    return getDatabase().getEncryptionKey();
  }

  @Override
  protected String getTypeString() {
    return "file based";
  }

  @Override
  protected DatabaseStates.DatabaseAdminState getDatabaseInitializationFinishedAdminState() {
    // SAVING is the state createSnapshot asserts, so it is in place when
    // handleIMDBInitializationFinished writes the first snapshot.
    return DatabaseStates.DatabaseAdminState.SAVING;
  }

  @Override
  public void load(final int revision, final @NotNull Optional<IMDBLoadLogger> logger)
      throws DatabaseException, TimeoutException {
    // A normal load: leftover ".tmp" files are removed and a fresh current file set is chosen.
    loadInternal(revision, logger, false);
  }

  @Override
  protected synchronized void verifyDatabaseInitialization()
      throws DatabaseException {
    File databaseDir = getDatabaseDir();
    // If the database directory cannot be created, the module is released with CANCEL before the
    // exception is thrown.
    if (!databaseDir.exists() && !databaseDir.mkdirs()) {
      release(ExecutionOption.CANCEL);
      throw new DatabaseException(UIText
          .textDE("Fehler beim Erzeugen des neuen Datenbank-Ordners %1!")
          .param("%1", Text.safeValueOf(databaseDir.getAbsolutePath())).build());
    }
  }

  @Override
  protected int handleIMDBInitializationFinished() throws DatabaseException {
    // A snapshot is only written for a loaded module; otherwise 0 objects are reported.
    if (isLoaded()) {
      return createSnapshot();
    }
    return 0;
  }

  @Override
  public synchronized void log(final WriteTransaction transaction) throws DatabaseException {
    // Synchronized, so this module's transactions reach the journal one at a time together with
    // the shared checksum object.
    getDatabase().getJournal().logTransaction(transaction, this, checksum);
  }

  @Override
  public void setNewBaseDir(final File baseDir) {
    // The existence check only runs with assertions enabled.
    assert baseDir.exists() : baseDir + " does not exist!";
    this.baseDir = baseDir;
    // The swap space and the full-text database both live under the base directory, so both follow
    // it.
    swapSpaceManager.setDirectory(getDatabaseDir());
    fullTextDatabase = createFullTextDatabase();
  }

  @Override
  public void release(final @NotNull ExecutionOption option) throws DatabaseException {
    // Pending journal writes are awaited before the full-text database is closed. Clearing
    // currentSnapshot makes the file getters fail until the next load.
    super.release(option);
    getDatabase().getJournal().awaitPending(getModuleKey());
    transactionStreamHandler.closeFullTextDatabase();
    currentSnapshot = null;
  }

  @Override
  public void delete(final boolean deleteFileOnly, final int revisionToBeRemoved, final @NotNull ExecutionOption option)
      throws DatabaseException {
    try {
      super.delete(deleteFileOnly, revisionToBeRemoved, option);
      if (!deleteFileOnly) {
        // With deleteFileOnly the revision record stays and only the files go.
        RevisionRoot.removeRevision(this);
      }
      if (baseDir == null) {
        return;
      }
      // A non-negative revision moves the whole base directory to "backup/<revision>/<encoded id>"
      // next to it, replacing an earlier backup of the same name. Otherwise it is deleted
      // recursively. Failures in either case are logged, not thrown.
      if (revisionToBeRemoved >= 0) {
        File backupDir = new File(new File(baseDir.getParent(), "backup"),
            Integer.toString(revisionToBeRemoved));
        FileSupport.createDirectoryWithParentStructure(backupDir);
        Files.move(baseDir.toPath(), new File(backupDir, getID().encode()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      } else {
        try {
          FileSupport.deleteFile(baseDir, true);
        } catch (FileNotDeletedException fnde) {
          Logger.fatal(fnde);
        }
      }
    } catch (IOException ioe) {
      Logger.fatal(Text.valueOf("Error while deleting IMDB"), ioe);
    }
  }

  @Override
  public @NotNull
  IList<ImdbSnapshot> existingSnapshots()
      throws DatabaseException {
    try {

      // Both lists come back sorted by ascending index, which the grouping below relies on.
      IList<IndexedFileNamePairImpl> snapshots =
          listIndexedFilePairs(
              DirectoryPath.of(getDatabaseDir().toPath().toAbsolutePath().toString()), snapshotLogPattern,
              1,
              snapshotIndexNameFormat);
      IList<IndexedFileNamePairImpl> transactionLogs =
          listIndexedFilePairs(
              DirectoryPath.of(getDatabaseDir().toPath().toAbsolutePath().toString()), transactionLogPattern,
              1,
              transactionIndexNameFormat);

      final IListBuilder<ImdbSnapshot> snapshotListBuilder = IListBuilder.of();
      for (int index = 0; index < snapshots.size(); index++) {
        final IndexedFileNamePairImpl indexedFileNamePair = snapshots.get(index);
        final int snapshotFileIndex = indexedFileNamePair.logFile.fileIndex;
        // The last snapshot has no upper neighbour, so Integer.MAX_VALUE lets all following
        // consecutive transaction logs belong to it.
        final int nextSnapshotFileIndex = index < snapshots.size() - 1
            ? snapshots.get(index + 1).logFile.fileIndex : Integer.MAX_VALUE;

        // collect all tx-logs which are between current snapshot and next snapshot
        final IListBuilder<IMDBFilePair> txLogListBuilder = IListBuilder.of();
        // Collects the transaction pairs for this snapshot: from the transaction log with the same
        // index, take logs whose indices run on without a gap and stay below the next snapshot's
        // index. With snapshots 3 and 7 and transaction logs 3, 4, 5, 7, snapshot 3 gets 3, 4, 5
        // and snapshot 7 gets 7. With logs 3 and 5, snapshot 3 gets only 3. A snapshot with no log
        // of its own index gets an empty list.
        int firstIndex = transactionLogs.indexOfFirstMatch(txLog -> txLog.logFile.fileIndex == snapshotFileIndex);
        if (firstIndex >= 0) {
          int matchCounter = 0;
          while ((firstIndex + matchCounter < transactionLogs.size()) &&
              transactionLogs.get(firstIndex + matchCounter).logFile.fileIndex < nextSnapshotFileIndex &&
              transactionLogs.get(firstIndex + matchCounter).logFile.fileIndex == (snapshotFileIndex + matchCounter)) {
            txLogListBuilder.inject(transactionLogs.get(firstIndex + matchCounter));
            matchCounter++;
          }
        }

        // Every snapshot file gets an entry, even one with no transaction log of its own index.
        snapshotListBuilder.inject(new ImdbSnapshotImpl(indexedFileNamePair, txLogListBuilder.build()));
      }

      return snapshotListBuilder.build();

    } catch (IOException e) {
      throw new DatabaseException(e);
    }
  }

  // Writes every change since the last log into the ".tmp" files of a new file set and returns
  // that set for commitSnapshot. The real files are not replaced here.
  @Nullable ImdbSnapshot createIntermediateSnapshot(final @NotNull ExecutionOption option)
      throws DatabaseException, TimeoutException, InterruptedException {
    // snapshotLock allows one intermediate snapshot at a time. It returns null instead of waiting
    // when another admin action is running.
    synchronized (snapshotLock) {
      if (getAdminState() != DatabaseStates.DatabaseAdminState.IDLE) {
        return null;
      }

      final TimeStamp stamp = new TimeStamp();
      TimeStampLogger watch = TimeStampLogger.start();
      ThreadUtil.checkInterruptAndThrow("Operation interrupted");

      // The module leaves the journal and the next file set (reroll, so a new index) is chosen
      // under the monitor, before anything is written.
      synchronized (this) {
        getDatabase().getJournal().awaitPending(getModuleKey());
        prepareNewFiles(true);
      }
      watch.logPeriod("init");

      // The collector provides the objects to write and is then used for LNID garbage collection.
      // FOR_OPTIMIZE selects the use case for TransactionUtil.
      final ImdbSnapshotImpl resultingSnapshot = TransactionUtil.executeWithResult(collector -> {
        watch.logPeriod("prepare LNID garbage collector");
        // no modifications to the database from outside while writing the log
        revisionIMDBUpdateLock.lock();
        try {
          final ImdbSnapshotImpl snapshot;
          getDatabaseAccessExecutor()
              .execute(new UnblockedReadAccess("create intermediate snapshot") {
                @Override
                protected void execute() throws Exception {
                  // try to release the revision lock as soon as possible
                  FileBasedModuleIMDB.this.revisionIMDBUpdateLock.unlock();

                  // check if something has to be written
                  if (FileBasedModuleIMDB.this.getDatabase().isNothingToWrite()) {
                    // With nothing changed no log is written, but the prepared snapshot is still
                    // returned.
                    return;
                  }
                  // log all objects created, changed or deleted since the last write of the log
                  WriteLogHandler
                      .writeDatabase(Transaction.current(),
                          FileBasedModuleIMDB.this.getDatabase().getDatabaseVersionChecker(),
                          collector::objectIterator,
                          FileBasedModuleIMDB.this, FileBasedModuleIMDB.this.getDatabase().getEncryptionKey(),
                          false, true);
                }

                // An unloaded module met during the access is loaded as an in-place rename, so its
                // current files and ".tmp" files stay untouched.
                @Override
                public void handleUnloadedIMDB(final ModuleIMDB moduleIMDB)
                    throws DatabaseException, TimeoutException {
                  ((FileBasedModuleIMDB) moduleIMDB)
                      .loadInternal(-1, FileModuleIMDB.NO_LOAD_LOGGER, true);
                }
              });
          watch.logPeriod("write new snapshot");

          // Read under readLock because prepareNewFiles replaces currentSnapshot under writeLock.
          readLock.lock();
          try {
            snapshot = currentSnapshot;
          } finally {
            readLock.unlock();
          }
          // Garbage collection runs after the new log is written and the snapshot is read, still
          // inside the executed body.
          executeLnIdGarbageCollection(collector);
          watch.logPeriod("execute LNID garbage collection");
          return snapshot;
        } catch (DatabaseAccessException | TimeoutException e) {
          throw new DatabaseException(e);
        } finally {
          // The update lock is released here only if the access did not already release it, for
          // example when it failed before its first line ran.
          if (revisionIMDBUpdateLock.isHeldByCurrentThread()) {
            revisionIMDBUpdateLock.unlock();
          }
        }
      }, this, option, TransactionUtil.UseCase.FOR_OPTIMIZE);
      watch.logPeriod("cleanup");
      assert resultingSnapshot != null;
      logMessage(TextBlock.safeValueOf("intermediate store of " + this + " " + stamp + ", files "
          + resultingSnapshot.snapshot.logFile.file() + ", "
          + resultingSnapshot.snapshot.indexFile.name + "\n\n" + watch));
      return resultingSnapshot;
    }
  }

  // Only snapshots built by this class can be passed, because of the cast to ImdbSnapshotImpl.
  void commitSnapshot(final ImdbSnapshot imdbSnapshot) throws DatabaseException {
    assert imdbSnapshot != null;
    ImdbSnapshotImpl snapshot = (ImdbSnapshotImpl) imdbSnapshot;
    File snapshotIndex = snapshot.snapshot.indexFile.file();
    File snapshotLog = snapshot.snapshot.logFile.file();

    // The temporary ".tmp" files written for the snapshot become the real files here, index first,
    // then log. Only after both renames succeed are older files removed.
    ImdbFileUtil.renameFileOrThrow(withTempSuffix(snapshotIndex, true), snapshotIndex);
    // If either rename throws, removeObsoleteFiles is not reached, so the older files stay on
    // disk.
    ImdbFileUtil.renameFileOrThrow(withTempSuffix(snapshotLog, true), snapshotLog);

    removeObsoleteFiles(snapshot);
  }

  // The latest snapshot on disk, with its transaction logs, is the one a load reads.
  private void prepareSnapshot() throws DatabaseException {
    writeLock.lock();
    try {
      // With no snapshot files this is null, which a first load leaves until prepareNewFiles sets
      // it.
      currentSnapshot = (ImdbSnapshotImpl) existingSnapshots().lastOrNull();
    } finally {
      writeLock.unlock();
    }
  }

  void removeTempFiles() {
    // listFiles returns null when the directory does not exist, which makes requireNonNull throw.
    // loadInternal checks that the directory exists before calling this.
    Arrays.stream(Objects.requireNonNull(getDatabaseDir().listFiles(
        (file, name) -> name.endsWith(tempSuffix))))
        .forEach(ImdbFileUtil::removeFile);
  }

  // Appends ".tmp" to the absolute path, e.g. ".../database/snapshot-3.log" becomes
  // ".../database/snapshot-3.log.tmp". Such files are deleted by removeTempFiles on a normal load.
  private @NotNull File withTempSuffix(final @NotNull File file, boolean writeModeActive) {
    return writeModeActive ? new File(file.getAbsolutePath() + tempSuffix) : file;
  }

  private void removeObsoleteFiles(final ImdbSnapshotImpl snapshotToKeep) throws DatabaseException {
    assert snapshotToKeep != null;
    // Every snapshot or transaction file on disk is deleted except this snapshot's log and index
    // and its last transaction pair. The transaction list must not be empty here.
    File latestTxLog = snapshotToKeep.transactionList.last().logFile().file();
    File latestTxIndex = snapshotToKeep.transactionList.last().indexFile().file();
    File snapshotLog = snapshotToKeep.snapshot.logFile.file();
    File snapshotIndex = snapshotToKeep.snapshot.indexFile.file();

    // remove files which are no more used
    for (ImdbSnapshot otherSnapshot : existingSnapshots()) {
      ImdbFileUtil.removeFileIfNotTheSameAs(otherSnapshot.snapshot().logFile().file(), snapshotLog);
      ImdbFileUtil.removeFileIfNotTheSameAs(otherSnapshot.snapshot().indexFile().file(), snapshotIndex);
      for (IMDBFilePair txFiles : otherSnapshot.transactionList()) {
        ImdbFileUtil.removeFileIfNotTheSameAs(txFiles.logFile().file(), latestTxLog);
        ImdbFileUtil.removeFileIfNotTheSameAs(txFiles.indexFile().file(), latestTxIndex);
      }
    }
  }

  private void initializeModules() throws DatabaseException, TimeoutException {
    try {
      // The module list is read from the base root in its own unblocked read access. Known modules
      // get the base module's listeners, and unknown ones are opened from disk and added first.
      UnblockedReadAccess readModules = UnblockedReadAccess.createUnblockedReadAccess("readModules",
          () -> ((BaseIMDBRoot) getRoot()).getModuleInformations(false));
      for (ModuleIMDBInformation module : (Collection<ModuleIMDBInformation>) getDatabaseAccessExecutor()
          .execute(readModules)) {
        Int32 id = module.getModuleID();
        FileBasedDatabase database = getDatabase();
        (database.containsModule(id) ? database.getIMDB(id)
            : database.createExistingIMDBAndAdd(getDatabaseAccessExecutor().getThreadPool(), id))
            .getDatabaseAccessExecutor().updateListeners(database.getBaseIMDB().getDatabaseAccessExecutor());
      }
    } catch (DatabaseAccessException e) {
      // The cause is unwrapped, so the DatabaseException carries what the read access threw.
      throw new DatabaseException(Text.valueOf("error while initializing module data"), e.getCause());
    }

  }

  // -1 means "whatever the revision root says is current". Only the revision module may ask for an
  // explicit revision. Requested 5 with current 8 gives 5, requested 9 with current 8 gives 8, and
  // with current -1 the requested value is used.
  private int resolveRevisionToLoad(final int revisionToLoad) throws DatabaseException {
    if (revisionToLoad != -1 && !getID().equals(ModuleIMDB.REVISION_MODULE_ID)) {
      throw new IllegalStateException("rerolling transactions only on revision IMDB!");
    }
    int currentRevision = RevisionRoot.getCurrentRevisionToLoad(this);
    return revisionToLoad == -1 ? currentRevision
        : currentRevision == -1 ? revisionToLoad
            : Math.min(revisionToLoad, currentRevision);
  }

  private void prepareNewFiles(final boolean reroll) throws DatabaseException {
    writeLock.lock();
    try {
      int fileIndex;
      // Derives the index for the new file set. With no snapshot on disk it is 0. If the last
      // snapshot is 4 with transaction logs 4 and 5, a reroll gives 6 and a plain load gives 5, so
      // after loading, writing goes on into the last transaction log's index.
      final ImdbSnapshot lastKnownsnapshot = existingSnapshots().lastOrNull();
      if (lastKnownsnapshot == null) {
        fileIndex = 0;
      } else {
        final int increment = reroll ? 1 : 0;
        if (lastKnownsnapshot.transactionList().isEmpty()) {
          fileIndex = lastKnownsnapshot.snapshot().logFile().index() + increment;
        } else {
          final IMDBFilePair lastTransactionLogFilePair = lastKnownsnapshot.transactionList().last();
          fileIndex = lastTransactionLogFilePair.logFile().index() + increment;
        }
      }

      // The new snapshot always carries exactly one transaction pair with the same index, which
      // removeObsoleteFiles relies on when it calls last().
      currentSnapshot = new ImdbSnapshotImpl(
          new IndexedFileNamePairImpl(
              new IndexedFileImpl(String.format("snapshot-%d.log", fileIndex), fileIndex),
              new IndexedFileImpl(String.format(snapshotIndexNameFormat, fileIndex), fileIndex)),
          IList.of(
              new IndexedFileNamePairImpl(
                  new IndexedFileImpl(String.format("transaction-%d.log", fileIndex), fileIndex),
                  new IndexedFileImpl(String.format(transactionIndexNameFormat, fileIndex), fileIndex))));
      // On a reroll any files already carrying the new index are deleted, and the running checksum
      // starts fresh for the new log.
      if (reroll) {
        // Both the snapshot pair and its transaction pair of the new index are deleted, so writing
        // starts from empty files.
        currentSnapshot.removeFiles();
        checksum = new Adler32();
      }
    } finally {
      writeLock.unlock();
    }
  }

  private IList<@NotNull IndexedFileNamePairImpl> listIndexedFilePairs(
      final @NotNull DirectoryPath dbDir,
      final @NotNull Pattern prefixPattern,
      final int indexGroup,
      final @NotNull String indexNameFormat) throws IOException {
    IList<@NotNull IndexedFileImpl> indexedLogFiles =
        listIndexedFiles(dbDir, prefixPattern, indexGroup);

    // def new list for indexed file name pairs
    IListBuilder<IndexedFileNamePairImpl> filePairBuilder = IListBuilder.of();
    for (IndexedFileImpl logFile : indexedLogFiles) {
      // The index file name is derived from the log's index, not found on disk; it may not exist.
      filePairBuilder.inject(new IndexedFileNamePairImpl(logFile,
          new IndexedFileImpl(String.format(indexNameFormat, logFile.fileIndex), logFile.fileIndex)));
    }
    return filePairBuilder.build();
  }

  @SuppressWarnings("Convert2MethodRef") private IList<@NotNull IndexedFileImpl> listIndexedFiles(
      final @NotNull DirectoryPath dbDir,
      final @NotNull Pattern pattern,
      final int indexGroup) throws IOException {
    // try-with-resources closes the directory listing once the list is built.
    try (IoIterable<@NotNull FileSystemPath> children = dbDir.children()) {
      // Names that do not match the pattern are dropped, and the rest are sorted by their parsed
      // index.
      return children.map(path -> new IndexedFileImpl(path.name(), pattern, indexGroup))
          .filter(indexedFile -> indexedFile.matchAndParseIndex())
          .sorted(IndexedFileImpl::compareTo)
          .collect(IList.collector());
    }
  }

  private File getDatabaseDir() {
    // All snapshot, transaction, key mapping and swap files live here. The search directories sit
    // beside it in the base directory.
    return new File(baseDir, "database");
  }

  private FullTextDatabase createFullTextDatabase() {
    // The search index and its taxonomy go into "search" and "searchtaxonomy" under the base
    // directory.
    DirectoryURI searchDir = toDirectoryURI("search");
    DirectoryURI taxonomyDir = toDirectoryURI("searchtaxonomy");
    // The search service is looked up through this class's class loader, and an error is thrown if
    // none is found.
    return VM.getServiceThrowError(SearchService.class,
        () -> ServiceLoader.load(SearchService.class, getClass().getClassLoader()))
        .getFullTextDatabase(searchDir, taxonomyDir);
  }

  private DirectoryURI toDirectoryURI(String directoryName) {
    URIPath path;
    try {
      // A path that cannot be decoded falls back to URIPath.NIL instead of failing construction.
      path = (URIPath) URIPath.TYPE.decode(new File(baseDir, directoryName).getAbsolutePath());
    } catch (DecodingException e) {
      path = URIPath.NIL;
    }
    return DirectoryURI.valueOf(path);
  }

  // Precondition: admin state SAVING. The finally block always sets it back to IDLE, even on
  // failure.
  private int createSnapshot() throws DatabaseException {
    assert getAdminState() == DatabaseStates.DatabaseAdminState.SAVING;
    ReadTransaction transaction = null;
    // only used to bind the snapshot transaction to the current thread
    DatabaseAccess access = new UnblockedReadAccess("createSnapshot") {
      @Override
      protected void execute() {
        throw new IllegalStateException("execute not called");
      }
    };
    // Returns the object count from the snapshot report, which handleIMDBInitializationFinished
    // passes on.
    int totalPersistentObjectCount;
    try {
      notifyStateChanged();
      TimeStamp stamp = new TimeStamp();
      // The full-text writer is opened before writing and always closed in the inner finally
      // block, whether or not the commit ran.
      fullTextDatabase.openForWriting();
      // A new file set with a fresh index is chosen, and any files already using that index are
      // deleted before writing.
      prepareNewFiles(true);
      try {
        synchronized (this) {
          // A full snapshot needs a consistent view, so it refuses to run while write transactions
          // are active and lists them in the message.
          DatabaseStates.DatabaseRunningState runningState = getRunningState();
          if (runningState == DatabaseStates.DatabaseRunningState.READ_AND_WRITE
              || runningState == DatabaseStates.DatabaseRunningState.WRITE_ONLY) {
            throw new IllegalStateException("ongoing write transactions, finish them first: "
                + getRunningTransactions().stream()
                .filter(runningTransaction -> runningTransaction instanceof WriteTransaction)
                .collect(Collectors.toList()));
          }
          access.bindToThread();
          transaction = createReadTransaction("create snapshot for database", null);
          access.bindTransaction(transaction);
        }
        final ReadTransaction snapshotTransaction = transaction;
        // The objects are taken from an owner-chain walk that starts at the root and reads through
        // the snapshot transaction.
        SnapshotReport report = WriteLogHandler.writeDatabase(transaction,
            getDatabase().getDatabaseVersionChecker(),
            () -> IteratorUtil.getClosableTypeFilterIterator(
                new OwnerChainIterator((PersistentObject) root, snapshotTransaction),
                information -> information.getObject()),
            this,
            getDatabase().getEncryptionKey(), true, false);
        setSnapshotReport(report);
        totalPersistentObjectCount = report.getTotalPersistentObjectCount();
        fullTextDatabase.commit();
        logMessage(TextBlock.safeValueOf("storing database '" + getModuleKey() + "' " + stamp + ", files "
            + getWritableSnapshotDataFile(false) + ", "
            + Optional.ofNullable(currentSnapshot).map(snapshot -> snapshot.snapshot.indexFile.name).orElse("null")));
      } finally {
        fullTextDatabase.closeWriter();
      }
    } catch (DatabaseException e) {
      throw e;
    } catch (Exception e) {
      throw new DatabaseException(e);
    } finally {
      // The read transaction is committed even on failure. The thread binding is undone, and the
      // admin state always ends as IDLE.
      if (transaction != null) {
        transaction.commit();
      }
      access.releaseFromThread();
      setAdminState(DatabaseStates.DatabaseAdminState.IDLE);
      notifyStateChanged();
    }
    return totalPersistentObjectCount;
  }

  // Two kinds of instance exist. One is parsed from a directory entry, with index -1 until
  // matchAndParseIndex succeeds; the other is built from a known name and index.
  private final class IndexedFileImpl implements IndexedFile {
    private int fileIndex;
    private final String name;
    private final Matcher matcher;
    private final int groupIndex;

    private IndexedFileImpl(@NotNull String name, @NotNull Pattern pattern, int groupIndex) {
      this.name = name;
      this.matcher = pattern.matcher(name);
      this.fileIndex = -1;
      this.groupIndex = groupIndex;
    }

    private IndexedFileImpl(@NotNull String name, int index) {
      this.name = name;
      this.matcher = null;
      this.fileIndex = index;
      this.groupIndex = -1;
    }

    @Override
    public int index() {
      return fileIndex;
    }

    /**
     * Only valid for instances built from a pattern; the index-based constructor leaves matcher
     * null, so requireNonNull would throw.
     */
    private boolean matchAndParseIndex() {
      boolean matches = Objects.requireNonNull(matcher).matches();
      if (matches) {
        // Only a matched name is parsed, so the index stays -1 for names that were filtered out.
        fileIndex = Integer.parseInt(matcher.group(groupIndex));
      }
      return matches;
    }

    @Override
    public @NotNull File file() {
      // The file is resolved against the current database directory on each call, so after
      // setNewBaseDir the same instance points to the new location.
      return new File(getDatabaseDir(), name);
    }

    @Override
    public int compareTo(final @NotNull IndexedFile o) {
      // Orders by file index only, so listIndexedFiles returns files in ascending index order.
      return Integer.compare(this.fileIndex, o.index());
    }
  }

  private final class IndexedFileNamePairImpl implements IMDBFilePair {

    private final IndexedFileImpl logFile;
    private final IndexedFileImpl indexFile;

    private IndexedFileNamePairImpl(@NotNull IndexedFileImpl logFile,
        @NotNull IndexedFileImpl indexFile) {
      // A log file and its index file always share one file index.
      assert indexFile.fileIndex == logFile.fileIndex;
      this.logFile = logFile;
      this.indexFile = indexFile;
    }

    @Override
    public @NotNull IndexedFile logFile() {
      return logFile;
    }

    @Override
    public @NotNull IndexedFile indexFile() {
      return indexFile;
    }

    @Override
    public String toString() {
      return "IndexedFileNamePairImpl{" +
          "logFile=" + logFile +
          ", indexFile=" + indexFile +
          '}';
    }

    /**
     * Deletes both files of the pair through ImdbFileUtil.removeFile; it is called for each pair
     * when a reroll clears a new index.
     */
    private void removeFiles() {
      ImdbFileUtil.removeFile(logFile.file());
      ImdbFileUtil.removeFile(indexFile.file());
    }
  }

  private static final class ImdbSnapshotImpl implements ImdbSnapshot {

    private final @NotNull IndexedFileNamePairImpl snapshot;
    private final @NotNull IList<IMDBFilePair> transactionList;

    private ImdbSnapshotImpl(final @NotNull IndexedFileNamePairImpl snapshot,
        final @NotNull IList<IMDBFilePair> transactionList) {
      // A snapshot's first transaction log carries the snapshot's own index, matching the grouping
      // in existingSnapshots.
      assert transactionList.isEmpty() || snapshot.logFile.fileIndex == transactionList.first().logFile().index();
      this.snapshot = snapshot;
      this.transactionList = transactionList;
    }

    @Override
    public @NotNull FileModuleIMDB.IMDBFilePair snapshot() {
      return snapshot;
    }

    @Override
    public @NotNull IList<IMDBFilePair> transactionList() {
      return transactionList;
    }

    @Override
    public String toString() {
      return "ImdbSnapshotImpl{" +
          "snapshot=" + snapshot +
          ", transactionList=" + transactionList +
          '}';
    }

    /**
     * Deletes the snapshot pair and every transaction pair; each entry of the list must be an
     * IndexedFileNamePairImpl for the cast.
     */
    private void removeFiles() {
      snapshot.removeFiles();
      transactionList.map(txFiles -> (IndexedFileNamePairImpl) txFiles).forEach(IndexedFileNamePairImpl::removeFiles);
    }
  }
}
