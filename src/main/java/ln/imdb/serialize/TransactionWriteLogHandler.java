/*
 * Serializes one write transaction's log into in-memory buffers and then appends those buffers,
 * encrypted, to the transaction data, index and key-mapping files. It also gathers the
 * transaction's full-text search changes so they can be committed in batches.
 * createFromWriteTransaction fills the buffers in this order: renaming chunks, changed existing
 * objects (each followed by the new objects it references, transitively), searchable containers,
 * then new class-name keys. writeToDisc then writes the data file, the index file and the key
 * mapping, in that order. Any exception in either stage is turned into a block on further write
 * transactions. SearchDataAccumulator merges the handlers' search changes per module and commits
 * them when asked, when the interval has elapsed, or when enough writes are pending.
 */
package ln.imdb.serialize;

import com.lucanet.base.io.JdkIoBridge;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;
import com.lucanet.base.io.entry.WEntryTunnel;
import com.lucanet.base.io.sequence.SequenceTunnels;
import com.lucanet.base.io.sequence.WSequenceTunnel;
import com.lucanet.base.sugar.Checks;
import com.lucanet.file.FilePath;
import com.lucanet.file.FileTunnels;
import com.lucanet.file.ShallCreateFileCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Checksum;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.imdb.DatabaseException;
import ln.imdb.FileModuleIMDB;
import ln.imdb.IMDBFileAccessHelper;
import ln.imdb.RenamingInstruction;
import ln.imdb.TransactionBlockHandler;
import ln.imdb.module.ModuleKey;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.search.FullTextDatabase;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.search.LNField;
import ln.imdb.txn.WriteTransaction;

import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link WriteLogHandler} for a write transaction that writes the transaction log files to disc.
 *
 * @see WriteLogHandler
 */
public final class TransactionWriteLogHandler extends WriteLogHandler {

  public static final int DEFAULT_RENAMING_CHUNK_SIZE = 10000000;
  /**
   * Initial capacity, 1 << 12 = 4096 bytes, of the ByteArrayOutputStream handed to the superclass;
   * it only sets the starting size, and the buffer still grows past it.
   */
  private static final int BYTE_BUFFER_SIZE = 1 << 12;
  /**
   * Static and atomic, so a value set through setCommitIntervalMillis applies to every accumulator
   * and is seen across threads; it defaults to 15 seconds.
   */
  private static final AtomicLong commitIntervalMillis = new AtomicLong(15_000);
  /**
   * Number of non-empty handlers accumulated since the last commit at which isCommitDue reports
   * true, whatever the time.
   */
  private static final int MAX_PENDING_WRITES = 200;

  /**
   * New objects already handed to flushNewObjects in this log, keyed by LNID; used to skip queuing
   * them again and to detect two instances sharing one LNID.
   */
  private final MutableIntObjectMap<PersistentObject> knownObjects = IntObjectMaps.mutable.empty();
  private final List<SearchableContainer> searchableContainers = new LinkedList<>();
  private final Set<LNField> deletedSearchFields;
  private final int rootLNID;
  /**
   * Not final because flushNewObjects replaces it with an empty map on each round.
   */
  private MutableIntObjectMap<PersistentObject> newObjects = IntObjectMaps.mutable.empty();

  /**
   * Prepare the log data of {@code transaction} for writing to disc.
   * This includes the renamings, the new and changed objects and the (changed) searchables.
   *
   * @param transaction The transaction whose log is about to be written.
   * @throws DatabaseException if preparing the log data fails.
   */
  @NotNull
  public static TransactionWriteLogHandler createFromWriteTransaction(
      @NotNull WriteTransaction transaction, @NotNull FileModuleIMDB imDB, @NotNull Checksum checksum)
      throws DatabaseException {
    try {
      var handler =
          new TransactionWriteLogHandler(transaction, imDB, checksum);
      handler.writeRenamings(transaction.getRenamingInstruction());
      handler.writeChangedObjects(transaction.getChangedObjects());
      handler.collectSearchables(transaction.getChangedSearchables());
      // Runs after all objects are written, so it writes whatever new class-name keys exist at
      // that point into keyMappingStream.
      transaction.getDatabaseTransactionHandler().getClassNameByteMapping().writeNewKeys(handler.keyMappingStream);
      return handler;
    } catch (Exception exception) {
      // Catches every exception, including runtime ones; the exception returned by the block
      // handler is what the caller sees.
      throw TransactionBlockHandler.blockFurtherWriteTransactions(transaction, exception);
    }
  }

  @NotNull
  public static TransactionWriteLogHandler createForPoisonPill() {
    // The returned instance has no transaction, database, streams or checksum; rootLNID is -1 and
    // deletedSearchFields is null.
    return new TransactionWriteLogHandler();
  }

  private
  TransactionWriteLogHandler(
      @NotNull WriteTransaction transaction, @NotNull FileModuleIMDB imDB, @NotNull Checksum checksum) {
    super(
        transaction, imDB, new HumongousByteArrayOutputStream(), new ByteArrayOutputStream(BYTE_BUFFER_SIZE), checksum);
    // Captured once here and passed to writeIndex when the index file is written.
    this.rootLNID = ((PersistentObject) transaction.getIMDB().getRoot())._ln_getLNID();
    this.deletedSearchFields = transaction.getObjectsToDeleteFromSearchIndex();
  }

  private
  TransactionWriteLogHandler() {
    super(null, null, null, null, null);
    this.rootLNID = -1;
    this.deletedSearchFields = null;
  }

  public
  void writeToDisc() throws DatabaseException {
    try {
      // The data file is written before the index file, and the key mapping comes last; a failure
      // stops the remaining steps.
      writeDataFile();
      writeIndexFile();
      writeKeyMapping();
    } catch (Exception exception) {
      throw TransactionBlockHandler.blockFurtherWriteTransactions(transaction, exception);
    }
  }

  @Override
  public
  void writePersistentObjectAsReference(PersistentObject<?> referenced,
      PersistentObject<?> owner) throws IOException {
    // The superclass writes the reference first; the checks and queuing below only decide whether
    // the referenced object must itself be written later.
    super.writePersistentObjectAsReference(referenced, owner);
    verifyObjectLNID(referenced);

    // Existing objects are written only if they are in the changed list, so a reference to one
    // needs no queuing.
    if(!Objects.requireNonNull(this.getTransaction()).isNewObject(referenced)) {
      return;
    }

    if(knownObjects.containsKey(referenced._ln_getLNID())) {
      return;
    }

    if(newObjects.containsKey(referenced._ln_getLNID())) {
      return;
    }

    // Queued here and written by the next flushNewObjects call.
    newObjects.put(referenced._ln_getLNID(), referenced);
  }

  private static
  long getCommitIntervalMillis() {
    return commitIntervalMillis.get();
  }

  static
  void setCommitIntervalMillis(long c) {
    // Package-private; it changes the interval for all accumulators at once.
    commitIntervalMillis.set(c);
  }

  private
  void verifyObjectLNID(PersistentObject<?> object) {
    // An existing (non-new) object must already be known by the IMDB, otherwise its LNID cannot be
    // trusted.
    if(!Objects.requireNonNull(this.getTransaction()).isNewObject(object) &&
       !object._ln_isKnownByIMDB()) {
      throw new IllegalStateException(
          String.format(
              "snh: The object '%s' has an old LNID %d but it is unknown by the IMDB.",
              object, object._ln_getLNID()));
    }

    int id = object._ln_getLNID();
    int last = getTransaction().getRevision().getLastLNID();

    // The LNID must lie within the revision's range; for example, with a last LNID of 500, an
    // object with id 501 throws.
    if(id > last) {
      throw new IllegalStateException(
          String.format(
              "snh: The LNID %d of object '%s' is greater than the last LNID %d.",
              id, object, last));
    }

    // The duplicate checks below apply only to new objects.
    if(!getTransaction().isNewObject(object)) {
      return;
    }

    if(knownObjects.containsKey(id)) {
      // Compared by identity: a second instance carrying an LNID already in knownObjects is an
      // error, while the same instance passes through to the newObjects check.
      if(knownObjects.get(id) != object) {
        throw new IllegalStateException(
            String.format(
                "snh: There are two new objects '%s' and '%s' with the same LNID %d.",
                object, knownObjects.get(id), id));
      }
    }

    if(!newObjects.containsKey(id)) {
      return;
    }

    if(newObjects.get(id) == object) {
      return;
    }

    throw new IllegalStateException(
        String.format(
            "snh: There are two new objects '%s' and '%s' with the same LNID %d.",
            object, newObjects.get(id), id));
  }

  /**
   * Collect a searchable for inserting or updating it in the search index on the next search index commit.
   */
  private
  void collectSearchable(FullTextSearchable searchable) {
    LNField uniqueField = searchable.getUniqueField();

    // A unique field that is also scheduled for deletion is not collected, so no container for it
    // is built.
    if(deletedSearchFields.contains(uniqueField)) {
      // doesn't make sense to index something that isn't in the imdb anymore
      return;
    }

    List<LNField> fields = new LinkedList<>();
    searchable.fillIndexable(fields);
    searchableContainers.add(new SearchableContainer(uniqueField, fields, searchable.getFacets()));
  }

  private
  void writeRenamings(@Nullable RenamingInstruction ri) throws IOException {
    if(ri == null) {
      return;
    }

    int chunkSize = this.imDB.getRenamingChunkSize();
    // Fails for an odd chunk size before anything is written.
    Checks.checkState(chunkSize % 2 == 0, "the renaming chunk size has to be an even number!");

    // An empty renaming list writes no record at all.
    int numTodo = ri.renamingList.length;
    int index = 0;
    boolean isFirst;
    boolean isLast;

    while(numTodo > 0) {
      isFirst = index == 0;
      // Worked example: 25 renamings with chunk size 10 give records of 10, 10 and 5 entries; only
      // the third has isLast true.
      isLast = numTodo <= chunkSize;

      if(!isFirst) {
        // Each record after the first starts a new block; the final record's block is left open
        // and is closed by the finishBlock at the end of writeChangedObjects.
        finishBlock();
      }

      int numInCurrentLoop = Math.min(numTodo, chunkSize);

      writeByte(RECORD_RENAMING);
      // Every record repeats maxLnID and carries its own entry count, so a reader can process each
      // chunk on its own.
      writeInteger(ri.maxLnID);
      writeBoolean(isLast);
      writeInteger(numInCurrentLoop);

      for(int i = 0; i < numInCurrentLoop; ++i) {
        writeInteger(ri.renamingList[index + i]);
      }

      numTodo -= numInCurrentLoop;
      index += numInCurrentLoop;
    }
  }

  private
  void writeChangedObjects(Collection<PersistentObject> changedObjects) throws IOException {
    for(PersistentObject changed : changedObjects) {
      // New objects in the changed list are not written here; they are written only once something
      // references them, through flushNewObjects.
      if(!transaction.isNewObject(changed)) {
        writeObject(changed, true);
      }
      // Flushing after each changed object places the new objects it referenced directly after it
      // in the log.
      flushNewObjects();
    }

    // All changed objects, their new references and the last renaming chunk end up in one final
    // block.
    finishBlock();
  }

  private
  void collectSearchables(Collection<FullTextSearchable> databaseSearchables) {
    databaseSearchables.forEach(this::collectSearchable);
  }

  /**
   * Writes the new objects referenced so far; writing them may reference further new objects.
   */
  private
  void flushNewObjects() throws IOException {
    while(!newObjects.isEmpty()) {
      MutableIntObjectMap<PersistentObject> pending = newObjects;
      // Moved to knownObjects before writing, so references back to these objects made while they
      // are written do not queue them again.
      knownObjects.putAll(newObjects);
      // The fresh map gathers new objects referenced while writing the pending ones; the loop ends
      // once a round adds none.
      newObjects = IntObjectMaps.mutable.empty();

      for(PersistentObject object : pending) {
        object._ln_setKnownByIMDB();
        writeObject(object, false);
      }
    }
  }

  private
  void writeDataFile() throws IOException {
    // The file is opened for update and created if absent, a new entry is appended, and the entry
    // is encrypted and exposed as an OutputStream; try-with-resources closes the chain in reverse
    // order.
    try(OutputStream dataStream = getDataStream();
        WRandomAccessByteTunnel fileTunnel = FileTunnels.update(
            FilePath.of(imDB.getWritableTransactionDataFile().getAbsolutePath()), ShallCreateFileCallback.CREATE);
        WSequenceTunnel sequenceTunnel = SequenceTunnels.update(fileTunnel);
        WEntryTunnel entryTunnel = sequenceTunnel.append();
        WRandomAccessByteTunnel encryptedTunnel = IMDBFileAccessHelper.getEncryptedWTunnelToFile(
            imDB.getEncryptionKey(), entryTunnel);
        OutputStream fileStream = JdkIoBridge.asJdkOutputStream(encryptedTunnel)) {
      // The assert is checked only when assertions are enabled; otherwise a wrong stream type
      // fails at the cast with a ClassCastException.
      assert dataStream instanceof HumongousByteArrayOutputStream;
      ((HumongousByteArrayOutputStream) dataStream).transferTo(fileStream);
      fileStream.flush();
    }
  }

  private
  void writeIndexFile() throws IOException {
    DatabaseVersionChecker checker = imDB.getDatabase().getDatabaseVersionChecker();
    File indexFile = imDB.getWritableTransactionIndexFile();
    // File.length is 0 both for a missing file and for an empty one, so the version is written
    // only into the first entry of a fresh index file.
    boolean writeVersion = indexFile.length() == 0;

    try(WRandomAccessByteTunnel fileTunnel = FileTunnels.update(
            FilePath.of(indexFile.getAbsolutePath()), ShallCreateFileCallback.CREATE);
        WSequenceTunnel sequenceTunnel = SequenceTunnels.update(fileTunnel);
        WEntryTunnel entryTunnel = sequenceTunnel.append();
        WRandomAccessByteTunnel encryptedTunnel = IMDBFileAccessHelper.getEncryptedWTunnelToFile(
            imDB.getEncryptionKey(), entryTunnel);
        OutputStream indexStream = JdkIoBridge.asJdkOutputStream(encryptedTunnel)) {
      writeIndex(indexStream, transaction, checker, getIndexEntries(), getIndexChecksum(), rootLNID, writeVersion);
      indexStream.flush();
    }
  }

  private
  void writeKeyMapping() throws IOException {
    byte[] classKeys = ((ByteArrayOutputStream) this.keyMappingStream).toByteArray();
    // With no new class-name keys the key-mapping file is not opened or created.
    if(classKeys.length > 0) {
      try(WRandomAccessByteTunnel fileTunnel = FileTunnels.update(
              FilePath.of(imDB.getKeyMappingFile().getAbsolutePath()), ShallCreateFileCallback.CREATE);
          WSequenceTunnel sequenceTunnel = SequenceTunnels.update(fileTunnel);
          WEntryTunnel entryTunnel = sequenceTunnel.append();
          WRandomAccessByteTunnel encryptedTunnel = IMDBFileAccessHelper.getEncryptedWTunnelToFile(
              imDB.getEncryptionKey(), entryTunnel);
          OutputStream keyStream = JdkIoBridge.asJdkOutputStream(encryptedTunnel)) {
        keyStream.write(classKeys);
        keyStream.flush();
      }
    }
  }

  /**
   * Equality and hash use only uniqueField, so two containers for the same field are treated as
   * the same set element even if their fields or facets differ.
   */
  private static final
  class SearchableContainer {

    /**
     * fields holds the indexable fields list, and uniqueField holds the unique field.
     */
    private final List<LNField> fields;
    private final LNField uniqueField;
    private final Map<String, Data> facets;

    SearchableContainer(LNField uniqueField, List<LNField> fields, Map<String, Data> facets) {
      this.fields = fields;
      this.uniqueField = uniqueField;
      this.facets = facets;
    }

    public
    List<LNField> getFields() {
      return fields;
    }

    LNField getUniqueField() {
      return uniqueField;
    }

    Map<String,Data> getFacets() {
      return facets;
    }

    @Override
    public
    boolean equals(Object o) {
      if(this == o) {
        return true;
      }
      if(o == null || this.getClass() != o.getClass()) {
        return false;
      }
      SearchableContainer that = (SearchableContainer) o;
      return Objects.equals(uniqueField, that.uniqueField);
    }

    @Override
    public
    int hashCode() {
      return uniqueField != null ? uniqueField.hashCode() : 0;
    }

    @Override
    public
    String toString() {
      return "SearchableContainer{" +
             "fields=" + fields +
             ", uniqueField=" + uniqueField +
             ", facets=" + facets +
             '}';
    }
  }

  /**
   * Pending search changes of one module: the containers to index, kept in insertion order, the
   * fields to delete, and the full-text database they go to.
   */
  private static
  class ModuleSearchBatch {
    private final Set<SearchableContainer> searchables = new LinkedHashSet<>();
    private final Set<LNField>             deletedFields = new HashSet<>();
    private final FullTextDatabase         fullTextDatabase;

    private
    ModuleSearchBatch(FullTextDatabase fullTextDatabase) {
      this.fullTextDatabase = fullTextDatabase;
    }
  }

  /**
   * One instance merges search changes from many handlers; every method that touches its state is
   * synchronized on it or calls one that is.
   */
  public static
  class SearchDataAccumulator {

    private final Map<ModuleKey, ModuleSearchBatch> batchesByModule = new HashMap<>();
    /**
     * Zero means no commit has happened yet.
     */
    private long lastCommitTime = 0;
    private int pendingWrites = 0;

    public synchronized
    void imdbDeleted(ModuleKey moduleKey) {
      // Discards the module's pending changes without committing them.
      batchesByModule.remove(moduleKey);
    }

    public synchronized
    long maximumTimeToNextCommitInMilliseconds() {
      long interval = getCommitIntervalMillis();
      if(lastCommitTime == 0) {
        return interval;
      }

      // Example: with an interval of 15000 ms, a last commit at 100000 and now 110000, the result
      // is 5000; at now 120000 it is clamped to 0.
      return Math.max(lastCommitTime + interval - System.currentTimeMillis(), 0);
    }

    /**
     * Add searchables per module to internal list.
     * Commit to search database only when needed.
     */
    public
    void handleSearchData(boolean requestCommit, @Nullable TransactionWriteLogHandler wlh)
        throws DatabaseException {
      try {
        // Accumulating and committing are separate synchronized calls, so other threads may run
        // between them.
        if(wlh != null) {
          accumulate(wlh);
        }

        // While lastCommitTime is 0, the sum 0 + interval is below the current time, so the first
        // call always commits.
        if(!requestCommit && isCommitDue()) {
          requestCommit = true;
        }

        if(requestCommit) {
          commitAll();
        }
      } catch(IOException exception) {
        // With a handler, the failure also blocks further write transactions; without one, it is
        // only wrapped in a DatabaseException.
        if(wlh != null) {
          throw TransactionBlockHandler.blockFurtherWriteTransactions(
              Objects.requireNonNull(wlh.transaction), exception);
        }

        throw new DatabaseException(
            Text.valueOf("Error while writing search data to disc."), exception);
      }
    }

    private synchronized
    boolean isCommitDue() {
      return (this.lastCommitTime + getCommitIntervalMillis()) < System.currentTimeMillis()
             || this.pendingWrites >= MAX_PENDING_WRITES;
    }
    private
    void accumulate(@NotNull TransactionWriteLogHandler wlh) throws IOException {
      // Handlers with no deletions and no searchables leave the batches and pendingWrites
      // untouched.
      if(!wlh.deletedSearchFields.isEmpty() || !wlh.searchableContainers.isEmpty()) {
        synchronized(this) {
          var batch = batchFor(wlh);
          batch.deletedFields.addAll(wlh.deletedSearchFields);
          // Because equality is by unique field, removing first lets the newest container replace
          // an older one for the same field; addAll alone would keep the old one.
          batch.searchables.removeAll(wlh.searchableContainers);
          batch.searchables.addAll(wlh.searchableContainers);
          this.pendingWrites++;
        }
      }
    }

    private synchronized
    void commitAll() throws IOException {
      for(ModuleSearchBatch batch : batchesByModule.values()) {
        if(!batch.searchables.isEmpty() || !batch.deletedFields.isEmpty()) {
          // Deletions are applied first; each queued searchable is then removed by its unique
          // field and added again only if that field is not among the deletions.
          for(LNField field : batch.deletedFields) {
            batch.fullTextDatabase.remove(field);
          }

          for(SearchableContainer searchableContainer : batch.searchables) {
            batch.fullTextDatabase.remove(searchableContainer.getUniqueField());
            if(!batch.deletedFields.contains(searchableContainer.getUniqueField())) {
              batch.fullTextDatabase.add(searchableContainer.getFields(),
                  searchableContainer.getFacets());
            }
          }

          batch.fullTextDatabase.commit();
        }
      }

      // Reached only if every batch committed; an IOException leaves all batches in place,
      // including those already committed.
      batchesByModule.clear();
      lastCommitTime = System.currentTimeMillis();
      this.pendingWrites = 0;
    }

    private synchronized
    ModuleSearchBatch batchFor(@NotNull TransactionWriteLogHandler wlh) throws IOException {
      // Batches are keyed by the module key; the full-text database is taken from the handler that
      // first creates the batch.
      ModuleKey moduleKey = Objects.requireNonNull(wlh.imDB).getModuleKey();
      ModuleSearchBatch batch = batchesByModule.get(moduleKey);
      if(batch == null) {
        batch = new ModuleSearchBatch(Objects.requireNonNull(wlh.imDB).getTransactionStreamHandler().getFullTextDatabase());
        batchesByModule.put(moduleKey, batch);
      }

      return batch;
    }
  }

}
