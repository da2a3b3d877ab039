/*
 * Restores an in-memory database module from its files. restoreDatabase picks a snapshot and
 * readIndex decodes each index file into entries of block metadata. readLog then reads the
 * matching encrypted log entries, checks their sizes and running Adler-32 checksum, and gives each
 * block's bytes to a fresh handler. On the instance side, processLog walks the records of one
 * block, and change managers call back into readPrimitive, readMetaTag and
 * readPersistentObjectFromReference while applying an object's state. All handlers of one load
 * share the DatabaseLoadContext, which holds the loaded objects, pending references, current
 * revision and the skipped-transactions flag.
 */
package ln.imdb.serialize;

import com.lucanet.base.collection.list.IList;
import com.lucanet.base.crypto.Password;
import com.lucanet.base.io.JdkIoBridge;
import com.lucanet.base.io.sequence.RSequenceTunnel;
import com.lucanet.base.io.sequence.SequenceTunnels;
import com.lucanet.file.FilePath;
import com.lucanet.file.FileTunnels;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import ln.base_data.DataType;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.base_util.HessianCompression;
import ln.imdb.ClassNameByteMapping;
import ln.imdb.DatabaseException;
import ln.imdb.DatabaseLoadContext;
import ln.imdb.FileModuleIMDB;
import ln.imdb.IMDBFileAccessHelper;
import ln.imdb.IMDBRoot;
import ln.imdb.SwapSpaceManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;
import ln.imdb.underthehood.InternalFileModuleIMDB;
import ln.imdb.util.IMDBLoadLogger;
import ln.imdb.util.TransactionMetaData;

/**
 * Reads the records of one block written by {@link WriteLogHandler} and applies them to the
 * objects of a {@link DatabaseLoadContext}.
 * <p>
 * The handler reads at most the block's size from its stream, and may buffer ahead, so each
 * handler needs a stream of its own that starts at the block (e.g. over the block's bytes).
 */
public class ReadLogHandler {

    /**
     * Limited to the block's size, so a read of -1 marks the end of this block's records for
     * processLog.
     */
    private final InputStream in;
    private final DatabaseLoadContext loadContext;
    /**
     * Supplies the block's size and skip flag, and the revision, last LNID and change time that
     * are handed to the context once the block is done.
     */
    private final TransactionMetaData metaData;

    public ReadLogHandler(InputStream in, DatabaseLoadContext loadContext, TransactionMetaData metaData) {
        this.in = new LimitedInputStream(in, metaData.getSizeInTransactionFileInBytes());
        this.loadContext = loadContext;
        this.metaData = metaData;
    }

    /**
     * Loads the module from its latest snapshot at or before {@code revisionToLoad} and the
     * transaction logs that follow it, in order.
     * Every index file starts with the version record, checked first; then each index entry names
     * the blocks of one encrypted entry of the log, whose sizes and running checksum must match.
     * A transaction later than {@code revisionToLoad} (-1: no limit) ends the load, as does a log
     * entry without an index entry (a write that failed halfway); the context then reports
     * skipped transactions. At the end the pending references must be resolved, the load
     * listeners are called, the root is set and the swap data of later revisions is dropped.
     * References to objects that are in no log stay unresolved and are reported.
     *
     * @return the running checksum of the last transaction log, for the transactions appended to it
     * @throws DatabaseException if there is no snapshot, the version or the password does not fit,
     *                           or the files are damaged
     */
    public static Checksum restoreDatabase(DatabaseLoadContext context, int revisionToLoad, InternalFileModuleIMDB imdb,
            SwapSpaceManager swapSpaceManager, Optional<IMDBLoadLogger> logger, Password encryptionKey)
            throws DatabaseException {
        IList<FileModuleIMDB.ImdbSnapshot> snapshots = imdb.existingSnapshots();
        if (snapshots.isEmpty()) {
            throw new DatabaseException(Text.safeValueOf("no snapshot of database '" + imdb.getModuleKey() + "' found"));
        }
        // Used by readIndex on the first entry of each index file.
        DatabaseVersionChecker versionChecker = imdb.getDatabase().getDatabaseVersionChecker();
        try {
            // the newest snapshot at or before the revision to load, else the oldest
            int position = snapshots.size();
            List<IndexEntry> snapshotIndex;
            do {
                snapshotIndex = readIndex(snapshots.get(--position).snapshot().indexFile().file(), versionChecker, imdb, encryptionKey);
            } while (revisionToLoad != -1 && position > 0 && snapshotIndex.get(0).blocks.get(0).getRevisionID() > revisionToLoad);
            // position is the one whose index was read last, so snapshotIndex belongs to this
            // snapshot.
            FileModuleIMDB.ImdbSnapshot snapshot = snapshots.get(position);
            File snapshotLog = snapshot.snapshot().logFile().file();
            File keyFile = imdb.getKeyMappingFile();
            // Loaded before any log is read, because object records name their class only by two
            // key bytes.
            if (keyFile.exists()) {
                context.getCurrentTxn().getDatabaseTransactionHandler().getClassNameByteMapping()
                        .initKeys(keyFile, imdb.getClassLoaderDelegate(), encryptionKey);
            }

            logger.ifPresent(l -> l.addSnapshotLogFileSize(snapshotLog.length()));
            logger.ifPresent(IMDBLoadLogger::snapshotLogLoadingStarted);
            // The snapshot log is read without a revision limit and with its own checksum. That
            // checksum is checked against the snapshot index but not returned.
            int rootLnid = readLog(snapshotLog, snapshotIndex, -1, new Adler32(), context, logger, encryptionKey, true);

            // Stays a fresh checksum if the snapshot has no transaction logs.
            Checksum checksum = new Adler32();
            logger.ifPresent(IMDBLoadLogger::transactionLogLoadingStarted);
            // Transaction logs are applied in the snapshot's order. Once one reports skipped
            // transactions, later logs are not read at all.
            for (FileModuleIMDB.IMDBFilePair files : snapshot.transactionList()) {
                if (context.hasSkippedTransactions()) {
                    break;
                }
                File log = files.logFile().file();
                logger.ifPresent(l -> l.addTransactionLogFileSize(log.length()));
                // Each log file gets a fresh running checksum. After the loop this holds the
                // checksum of the last log read, which may be the one where reading stopped.
                checksum = new Adler32();
                List<IndexEntry> index = readIndex(files.indexFile().file(), versionChecker, imdb, encryptionKey);
                int lastRoot = readLog(log, index, revisionToLoad, checksum, context, logger, encryptionKey, false);
                // 0 means the log applied no index entry, so the root from earlier logs is kept.
                if (lastRoot != 0) {
                    rootLnid = lastRoot;
                }
            }

            // The returned count is the references still unresolved. It is passed to the logger as
            // both progress values, together with true.
            long pending = context.finishLoading();
            logger.ifPresent(l -> l.reportLoadingFinishProgress(true, pending, pending));
            if (pending > 0) {
                // e.g. a weak reference to an object that is gone: the field stays empty
                Logger.warning(Text.safeValueOf(pending + " references of database '" + imdb.getModuleKey()
                        + "' point to objects that are not in its logs"));
            }
            // Looked up with pending references allowed, so the root is set even if it still has
            // unresolved fields. null leaves the module's root untouched.
            PersistentObject root = context.getObject(rootLnid, true);
            if (root != null) {
                imdb.setRoot((IMDBRoot) root);
            }
            // Example: with revision 42 loaded, swapped data from revision 43 on is truncated.
            swapSpaceManager.truncateSwappedData(context.getRevisionID() + 1);
            logger.ifPresent(IMDBLoadLogger::loadingDatabaseFinished);
            return checksum;
        } catch (IOException e) {
            // Every I/O failure, including the format checks of readIndex and readLog, surfaces as
            // a DatabaseException naming the module.
            throw new DatabaseException(Text.safeValueOf("error while loading database '" + imdb.getModuleKey() + "': " + e.getMessage()), e);
        }
    }

    /**
     * One index entry: the blocks of one log entry, the running checksum after them and the root
     * LNID.
     */
    private static final class IndexEntry {
        /**
         * Metadata of each block in log order; each size tells readLog how many bytes to take for
         * that block.
         */
        private final List<TransactionMetaData> blocks = new ArrayList<>();
        /**
         * The value the log file's running checksum must have after this entry's blocks; it covers
         * all earlier entries of the same file too.
         */
        private long checksum;
        /**
         * Root LNID stored with the entry; readLog returns the last one it applied.
         */
        private int rootLnid;
    }

    /**
     * Reads all entries of an index file; a missing file (a log set nothing was written to yet)
     * has none. The first entry starts with the version record.
     */
    private static List<IndexEntry> readIndex(File file, DatabaseVersionChecker versionChecker,
            InternalFileModuleIMDB imdb, Password encryptionKey) throws IOException, DatabaseException {
        List<IndexEntry> entries = new ArrayList<>();
        // An empty result makes readLog return 0 without opening the log, so a missing index also
        // leaves its log unread.
        if (!file.exists()) {
            return entries;
        }
        try (RSequenceTunnel sequence = SequenceTunnels.read(FileTunnels.read(FilePath.of(file.getAbsolutePath())))) {
            while (sequence.hasNext()) {
                // Each index entry is its own encrypted entry of the sequence file and is
                // decrypted on its own.
                try (InputStream in = openEntry(sequence, encryptionKey)) {
                    // Only the first entry carries the version record, so it is checked once per
                    // file, before the first block count.
                    if (entries.isEmpty()) {
                        versionChecker.check(in, imdb.getModuleKey());
                    }
                    IndexEntry entry = new IndexEntry();
                    int count = HessianCompression.readInt(in);
                    for (int i = 0; i < count; i++) {
                        // Fields are read in the order writeIndex writes them: class name, name,
                        // state, id, revision ID, start time, last change time, last LNID. The
                        // size follows and is set afterwards.
                        TransactionMetaData block = new TransactionMetaData(HessianCompression.readString(in),
                                HessianCompression.readString(in), HessianCompression.readString(in),
                                HessianCompression.readInt(in), HessianCompression.readInt(in),
                                HessianCompression.readLong(in), HessianCompression.readLong(in),
                                HessianCompression.readInt(in), false);
                        block.setSizeInTransactionFileInBytes(HessianCompression.readLong(in));
                        entry.blocks.add(block);
                    }
                    entry.checksum = HessianCompression.readLong(in);
                    entry.rootLnid = HessianCompression.readInt(in);
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Reads the log entries that the index entries describe, block by block, and applies them.
     * Stops before the first transaction later than {@code revisionToLoad}; skips those not later
     * than the revision already loaded.
     *
     * @return the root LNID of the last applied index entry, 0 if none was applied
     */
    private static int readLog(File file, List<IndexEntry> index, int revisionToLoad, Checksum checksum,
            DatabaseLoadContext context, Optional<IMDBLoadLogger> logger, Password encryptionKey, boolean snapshot)
            throws IOException, DatabaseException {
        // 0 is the result when nothing is applied; restoreDatabase then keeps its earlier root.
        int rootLnid = 0;
        if (index.isEmpty()) {
            return rootLnid;
        }
        try (RSequenceTunnel sequence = SequenceTunnels.read(FileTunnels.read(FilePath.of(file.getAbsolutePath())))) {
            for (IndexEntry entry : index) {
                // Checked before the entry is read, so reading stops mid-file and the context
                // marks the rest as skipped. An entry with no blocks is never cut off here.
                if (revisionToLoad != -1 && !entry.blocks.isEmpty()
                        && entry.blocks.get(0).getRevisionID() > revisionToLoad) {
                    context.skipTransactions();
                    return rootLnid;
                }
                // An index entry without its log entry is treated as damage, not as a skip.
                if (!sequence.hasNext()) {
                    throw new IOException("the log " + file.getName() + " has fewer entries than its index");
                }
                // a transaction an intermediate snapshot already holds (committed while it was
                // being prepared) is only counted in the checksum
                boolean contained = !snapshot && !entry.blocks.isEmpty()
                        && entry.blocks.get(0).getRevisionID() <= context.getRevisionID();
                try (InputStream in = openEntry(sequence, encryptionKey)) {
                    for (TransactionMetaData block : entry.blocks) {
                        // Block sizes come from the index. Math.toIntExact throws
                        // ArithmeticException for a size beyond int range instead of truncating
                        // it.
                        byte[] bytes = new byte[Math.toIntExact(block.getSizeInTransactionFileInBytes())];
                        // readNBytes returns fewer bytes only at end of stream, so a short count
                        // means the decrypted entry ended inside this block.
                        if (in.readNBytes(bytes, 0, bytes.length) < bytes.length) {
                            throw new IOException("a block of revision " + block.getRevisionID() + " in " + file.getName() + " is cut short");
                        }
                        // Contained blocks still update the checksum, because the stored checksums
                        // run over every block of the file. Leaving them out would fail the check
                        // of every later entry.
                        checksum.update(bytes, 0, bytes.length);
                        if (contained) {
                            continue;
                        }
                        // One handler per block, over exactly that block's bytes, so records of
                        // one block cannot run into the next.
                        new ReadLogHandler(new ByteArrayInputStream(bytes), context, block).processLog();
                        logger.ifPresent(l -> l.reportLoadingProgress(snapshot, context.getLoadedRecordCount(), context.getCreatedObjectCount()));
                        logger.ifPresent(IMDBLoadLogger::updateMemoryUsage);
                    }
                    // After the last block the entry must be exhausted; leftover bytes mean the
                    // index does not describe the entry.
                    if (in.read() != -1) {
                        throw new IOException("an entry of revision " + entry.blocks.get(0).getRevisionID() + " in " + file.getName() + " is longer than its blocks");
                    }
                }
                // Example: for entries A then B, the check after B compares the Adler-32 of A's
                // and B's block bytes together against B's stored value.
                if (checksum.getValue() != entry.checksum) {
                    throw new IOException("wrong checksum in " + file.getName() + " after revision " + context.getRevisionID());
                }
                // Taken only after the checksum matched, so a damaged entry never sets the root.
                rootLnid = entry.rootLnid;
            }
            if (sequence.hasNext()) {
                // written without its index entry: the transaction never counted as written
                context.skipTransactions();
            }
        }
        return rootLnid;
    }

    /**
     * Decrypts the next entry of the sequence with the key and exposes it as a JDK stream; the
     * caller closes it.
     */
    private static InputStream openEntry(RSequenceTunnel sequence, Password encryptionKey) throws IOException {
        return JdkIoBridge.asJdkInputStream(IMDBFileAccessHelper.getDecryptedRTunnelFromFile(encryptionKey, sequence.next()));
    }

    public DatabaseLoadContext getLoadContext() {
        return loadContext;
    }

    /**
     * Applies all records of the block: renaming chunks and object records. A full object record
     * creates the object through its class's log constructor; a delta record changes a loaded
     * object. Afterwards the context takes over the block's revision, last LNID and change time.
     * A block marked to be skipped is not read.
     */
    public void processLog() throws IOException, DatabaseException {
        // Returns before revisionLoaded, so the context's revision, last LNID and change time stay
        // as they were.
        if (metaData.isSkipData()) {
            return;
        }
        Transaction transaction = loadContext.getCurrentTxn();
        // Resolves the two-byte class keys of object records to log constructors.
        ClassNameByteMapping mapping = transaction.getDatabaseTransactionHandler().getClassNameByteMapping();
        int record;
        // Every record starts with a type byte; -1 here, between records, is the normal end of the
        // block.
        while ((record = in.read()) != -1) {
            // Counted before parsing, so the count includes a record that then fails.
            loadContext.countRecord();
            if (record == WriteLogHandler.RECORD_OBJECT) {
                readObjectRecord(transaction, mapping);
            } else if (record == WriteLogHandler.RECORD_RENAMING) {
                readRenamings();
            } else {
                throw new IOException("unknown record type " + record + " in block of revision " + metaData.getRevisionID());
            }
        }
        // Called only after every record was applied, so the context advances one complete block
        // at a time.
        loadContext.revisionLoaded(metaData.getRevisionID(), metaData.getLastLNID(), metaData.getLastChangeTime());
    }

    public int readInteger() throws IOException {
        return HessianCompression.readInt(in);
    }

    public long readLong() throws IOException {
        return HessianCompression.readLong(in);
    }

    public boolean readBoolean() throws IOException {
        // Any non-zero byte reads as true; WriteLogHandler writes 1 or 0.
        return readRawByte() != 0;
    }

    public String readString() throws IOException {
        return HessianCompression.readString(in);
    }

    /**
     * Fills the whole array.
     */
    public void readBytes(byte[] target) throws IOException {
        // InputStream.read may return fewer bytes than asked, so this loops until the array is
        // full. End of stream before that throws EOFException.
        int offset = 0;
        while (offset < target.length) {
            int count = in.read(target, offset, target.length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
    }

    /**
     * Reads the tag byte of a value.
     */
    public byte readMetaTag() throws IOException {
        return readRawByte();
    }

    /**
     * Reads the payload of a value that is not a reference.
     */
    public Object readPrimitive(byte tag) throws IOException {
        // Each case reads the payload in the form WriteLogHandler.writeObject wrote it for that
        // tag.
        switch (tag) {
            case SerializeMetaData.TAG_NULL:
                return null;
            case SerializeMetaData.TAG_BYTE:
                return readRawByte();
            case SerializeMetaData.TAG_SHORT:
                // Shorts are stored as ints, and the cast restores the value, e.g. -5 stays -5.
                return (short) readInteger();
            case SerializeMetaData.TAG_INT:
                return readInteger();
            case SerializeMetaData.TAG_LONG:
                return readLong();
            case SerializeMetaData.TAG_FLOAT:
                // Floats are stored as doubles. Widening a float to double and narrowing back is
                // exact, so the value round-trips.
                return (float) HessianCompression.readDouble(in);
            case SerializeMetaData.TAG_DOUBLE:
                return HessianCompression.readDouble(in);
            case SerializeMetaData.TAG_CHAR:
                return HessianCompression.readChar(in);
            case SerializeMetaData.TAG_BOOLEAN:
                return readBoolean();
            case SerializeMetaData.TAG_STRING:
                return readString();
            case SerializeMetaData.TAG_ENUM:
                // The declaring class name comes first, then the constant name, as written.
                // Enum.valueOf throws IllegalArgumentException if the constant no longer exists.
                Class enumClass = loadClass(readString());
                return Enum.valueOf(enumClass, readString());
            case SerializeMetaData.TAG_CLASS:
                return loadClass(readString());
            case SerializeMetaData.TAG_DATA_TYPE:
                return DataType.forEncoderID(readInteger());
            case SerializeMetaData.TAG_ENCODABLE:
                return Encodings.decodeObject(in);
            default:
                throw new IOException("unknown value tag " + tag + " in block of revision " + metaData.getRevisionID());
        }
    }

    /**
     * Reads the LNID of a reference and hands the object to the loader, at once if it is loaded
     * (and, unless {@code pendingReferencesAllowed}, has no unresolved references itself), else
     * when it is.
     */
    public void readPersistentObjectFromReference(boolean pendingReferencesAllowed, ObjectLoader loader)
            throws IOException {
        // The LNID has no tag, as writePersistentObjectAsReference writes it.
        int lnid = readInteger();
        PersistentObject object = loadContext.getObject(lnid, pendingReferencesAllowed);
        if (object != null) {
            loader.load(object);
        } else {
            // The context keeps the loader under this LNID; the ones never resolved are counted by
            // finishLoading in restoreDatabase.
            loadContext.addPendingReference(lnid, loader);
        }
    }

    private void readObjectRecord(Transaction transaction, ClassNameByteMapping mapping)
            throws IOException, DatabaseException {
        ClassNameByteMapping.Key key = new ClassNameByteMapping.Key();
        // The two key bytes follow the record byte in the order getByte1, getByte2 were written.
        key.init(readRawByte(), readRawByte());
        int lnid = readInteger();
        boolean delta = readBoolean();

        PersistentObject object;
        if (delta) {
            // Pending references are allowed, since an object with unresolved references can still
            // take a delta.
            object = loadContext.getObject(lnid, true);
            if (object == null) {
                throw new IOException("changed object with LNID " + lnid + " is not loaded (revision " + metaData.getRevisionID() + ")");
            }
        } else {
            // The log constructor gets only the IMDB name and the LNID; the rest of the state
            // comes from apply below.
            LogConstructorElement element = new LogConstructorElement(transaction.getImdbName());
            element.setLnID(lnid);
            try {
                object = (PersistentObject) mapping.getLogConstructor(key).newInstance(element);
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including an exception thrown inside the constructor,
                // become a DatabaseException.
                throw new DatabaseException(e);
            }
        }

        // Reads the fields fillLog wrote, in the same order, calling back into this handler's read
        // methods.
        object._ln_getChangeManager(transaction).apply(object, this, delta);

        if (!delta) {
            // A new object is added only after its state is applied, so a record that fails in
            // apply adds nothing.
            loadContext.addObject(object);
        }
    }

    private void readRenamings() throws IOException {
        // Read in the order maxLnid, last flag, count, then that many LNIDs; the context does the
        // renaming.
        int maxLnid = readInteger();
        boolean last = readBoolean();
        int[] renamingList = new int[readInteger()];
        for (int i = 0; i < renamingList.length; i++) {
            renamingList[i] = readInteger();
        }
        loadContext.renameObjects(maxLnid, renamingList, last);
    }

    private Class loadClass(String className) throws IOException {
        try {
            // Uses the module's class loader delegate, so classes of the module's stored enums and
            // Class values are resolved there.
            return loadContext.getCurrentTxn().getIMDB().getClassLoaderDelegate().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IOException("class of a stored value not found: " + className, e);
        }
    }

    private byte readRawByte() throws IOException {
        // read returns 0 to 255 or -1. Casting makes values above 127 negative, e.g. 200 becomes
        // -56, which matches the byte WriteLogHandler wrote.
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }
}
