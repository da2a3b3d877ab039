/*
 * Serializes persistent objects into the encrypted sequence files that ReadLogHandler reads. An
 * instance wraps one data stream in a ChecksumOutputStream that counts bytes and keeps a running
 * checksum. writeObject calls append records, and finishBlock cuts them into blocks by recording
 * the bytes written since the previous block, with the transaction's metadata, as index entries.
 * writeDatabase drives this for a full snapshot: data entry first, then new class keys, then the
 * index entry, so an index never names data that was not written. writeIndex and openEntry are
 * package-visible static helpers that lay down the index and entry format.
 */
package ln.imdb.serialize;

import com.lucanet.base.crypto.Password;
import com.lucanet.base.io.JdkIoBridge;
import com.lucanet.base.io.entry.WEntryTunnel;
import com.lucanet.base.io.sequence.SequenceTunnels;
import com.lucanet.base.io.sequence.WSequenceTunnel;
import com.lucanet.file.FilePath;
import com.lucanet.file.FileTunnels;
import com.lucanet.file.ShallCreateFileCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import ln.base_data.DataType;
import ln.base_encode.Encodable;
import ln.base_util.HessianCompression;
import ln.base_util.IteratorUtil;
import ln.imdb.ClassNameByteMapping;
import ln.imdb.DatabaseException;
import ln.imdb.FileModuleIMDB;
import ln.imdb.IMDBFileAccessHelper;
import ln.imdb.Revision;
import ln.imdb.SnapshotReport;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.search.LNField;
import ln.imdb.txn.Transaction;
import ln.imdb.underthehood.InternalFileModuleIMDB;
import ln.imdb.util.ImdbFileUtil;
import ln.imdb.util.TransactionMetaData;

import org.jetbrains.annotations.Nullable;

/**
 * Writes object records into a log data stream, block by block, and keeps one index entry per
 * block. {@link ReadLogHandler} reads the records back.
 * <p>
 * An object record is {@link #RECORD_OBJECT}, the two bytes of the class key, the LNID, the delta
 * flag and then what the object's change manager writes in {@code fillLog}. A value is one
 * {@link SerializeMetaData} tag byte followed by its payload. Ints, longs and strings use
 * {@link HessianCompression}; booleans and single bytes are one raw byte.
 */
public abstract class WriteLogHandler {

    /**
     * Starts an object record.
     */
    static final byte RECORD_OBJECT = 'O';

    /**
     * Starts a chunk of LNID renamings (written by {@link TransactionWriteLogHandler}).
     */
    static final byte RECORD_RENAMING = 'B';

    /**
     * Objects per block of a snapshot log.
     */
    static final int OBJECTS_PER_SNAPSHOT_BLOCK = 10_000;

    /**
     * writeObject for persistent objects, finishBlock and getRevision use it.
     */
    @Nullable
    protected final Transaction transaction;

    @Nullable
    protected final InternalFileModuleIMDB imDB;

    /**
     * In writeDatabase this is the in-memory buffer that receives new class keys before they go to
     * the key mapping file.
     */
    @Nullable
    protected final OutputStream keyMappingStream;

    /**
     * Kept only for getDataStream; all writes go through out.
     */
    @Nullable
    private final OutputStream dataStream;

    /**
     * Every record byte passes through here, so its byte count gives block sizes and its checksum
     * value gives the index checksum.
     */
    private final ChecksumOutputStream out;

    /**
     * One TransactionMetaData per finished block, in order; getIndexEntries returns this list
     * itself.
     */
    private final List<TransactionMetaData> indexEntries = new ArrayList<>();

    /**
     * Byte count of out at the end of the previous block, 0 for the first block.
     */
    private long blockStart;

    /**
     * Checksum as of the last finishBlock; bytes written after it are covered only once the next
     * block ends.
     */
    private long indexChecksum;

    /**
     * Only stores its arguments, so a handler made of nulls can serve as a marker.
     *
     * @param dataStream       receives the records
     * @param keyMappingStream receives new class keys
     * @param checksum         running checksum of the data file, updated with every written byte
     */
    protected WriteLogHandler(@Nullable Transaction transaction, @Nullable FileModuleIMDB imDB,
            @Nullable OutputStream dataStream, @Nullable OutputStream keyMappingStream, @Nullable Checksum checksum) {
        this.transaction = transaction;
        // The cast throws ClassCastException for an IMDB that is not an InternalFileModuleIMDB;
        // null passes through.
        this.imDB = (InternalFileModuleIMDB) imDB;
        this.dataStream = dataStream;
        this.keyMappingStream = keyMappingStream;
        this.out = new ChecksumOutputStream(dataStream, checksum);
    }

    /**
     * Writes a full snapshot of the module: every object the iterator yields as a full record (a
     * block of at most {@link #OBJECTS_PER_SNAPSHOT_BLOCK} objects each) into one encrypted entry of
     * the snapshot log, the class keys not yet in key.mapping, and then one entry with the version
     * and the blocks into the snapshot index. Every written object counts as known by the IMDB.
     *
     * @param full      also put every {@link FullTextSearchable} into the module's full-text database
     * @param temporary write the ".tmp" files, which a commit of the snapshot renames later
     * @return the number of objects per class
     */
    public static SnapshotReport writeDatabase(Transaction transaction, DatabaseVersionChecker versionChecker,
            Supplier<? extends IteratorUtil.ClosableIterator<? extends PersistentObject>> objects,
            InternalFileModuleIMDB imdb, Password encryptionKey, boolean full, boolean temporary)
            throws IOException, DatabaseException {
        // openEntry appends to an existing file, so without the removal below the new entry would
        // follow a stale one and be read in the wrong place.
        File dataFile = imdb.getWritableSnapshotDataFile(temporary);
        File indexFile = imdb.getWritableSnapshotIndexFile(temporary);
        // a snapshot file is written once; what an earlier failed attempt left is dropped
        ImdbFileUtil.removeFile(dataFile);
        ImdbFileUtil.removeFile(indexFile);

        SnapshotReport report = new SnapshotReport();
        // Collects class keys created while the objects are written; they are written out only
        // after the data entry is closed.
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        WriteLogHandler handler;
        // The whole snapshot goes into one encrypted entry, and the iterator is closed together
        // with it.
        try (OutputStream dataStream = openEntry(dataFile, encryptionKey);
             IteratorUtil.ClosableIterator<? extends PersistentObject> iterator = objects.get()) {
            // An empty anonymous subclass because the class is abstract. Its checksum starts
            // fresh, so index checksums cover only this file.
            handler = new WriteLogHandler(transaction, imdb, dataStream, keys, new Adler32()) {
            };
            int inBlock = 0;
            while (iterator.hasNext()) {
                PersistentObject object = iterator.next();
                report.countObject(object);
                handler.writeObject(object, false);
                object._ln_setKnownByIMDB();
                if (full && object instanceof FullTextSearchable) {
                    addToFullTextDatabase(imdb, (FullTextSearchable) object);
                }
                // Example: 25,000 objects end blocks at 10,000 and 20,000, and the last 5,000 form
                // a third block after the loop; 20,000 objects give exactly two blocks.
                if (++inBlock == OBJECTS_PER_SNAPSHOT_BLOCK) {
                    handler.finishBlock();
                    inBlock = 0;
                }
            }
            // An empty iterator still gets one block of size 0, since restoreDatabase reads the
            // first block's revision of every snapshot index. A count that is an exact multiple of
            // the block size needs no extra block.
            if (inBlock > 0 || handler.getIndexEntries().isEmpty()) {
                handler.finishBlock();
            }
        }
        // New keys are known only after every object was written, since writeObject creates them
        // on demand.
        transaction.getDatabaseTransactionHandler().getClassNameByteMapping().writeNewKeys(keys);
        // The key mapping file gets a new entry only when this snapshot introduced keys.
        if (keys.size() > 0) {
            try (OutputStream out = openEntry(imdb.getKeyMappingFile(), encryptionKey)) {
                keys.writeTo(out);
            }
        }
        int rootLNID = ((PersistentObject) transaction.getIMDB().getRoot())._ln_getLNID();
        // Written last: the snapshot index has one entry listing all blocks, and it appears only
        // once the data and keys are on disk.
        try (OutputStream out = openEntry(indexFile, encryptionKey)) {
            writeIndex(out, transaction, versionChecker, handler.getIndexEntries(), handler.getIndexChecksum(),
                    rootLNID, true);
        }
        return report;
    }

    /**
     * Opens a new encrypted entry at the end of the file (created if missing). Closing the stream
     * ends the entry and closes the file.
     */
    static OutputStream openEntry(File file, Password encryptionKey) throws IOException {
        // update with CREATE opens or creates the file, and append adds a new entry after any
        // existing ones.
        WSequenceTunnel sequenceTunnel = SequenceTunnels.update(
                FileTunnels.update(FilePath.of(file.getAbsolutePath()), ShallCreateFileCallback.CREATE));
        try {
            WEntryTunnel entryTunnel = sequenceTunnel.append();
            OutputStream out = JdkIoBridge.asJdkOutputStream(
                    IMDBFileAccessHelper.getEncryptedWTunnelToFile(encryptionKey, entryTunnel));
            // FilterOutputStream writes arrays byte by byte by default; this override passes them
            // on whole.
            return new FilterOutputStream(out) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    out.write(bytes, offset, length);
                }

                @Override
                public void close() throws IOException {
                    try {
                        // Closing the encrypting stream first completes the entry; the finally
                        // block closes the file even if that fails.
                        super.close();
                    } finally {
                        sequenceTunnel.close();
                    }
                }
            };
        } catch (IOException | RuntimeException e) {
            // A failure before the stream is handed out closes the file here, since the caller
            // never gets a stream to close.
            sequenceTunnel.close();
            throw e;
        }
    }

    /**
     * Replaces the searchable's document: the search index may hold it from before.
     */
    private static void addToFullTextDatabase(InternalFileModuleIMDB imdb, FullTextSearchable searchable)
            throws IOException {
        List<LNField> fields = new ArrayList<>();
        // The fields are collected before the old document is removed, so a failure in
        // fillIndexable leaves the old document in place.
        searchable.fillIndexable(fields);
        imdb.getFullTextDatabase().remove(searchable.getUniqueField());
        imdb.getFullTextDatabase().add(fields, searchable.getFacets());
    }

    /**
     * Writes one index entry: the version record if {@code writeVersion} (the first entry of an
     * index file, read by {@link AbstractVersionChecker}), the block count, per block its
     * {@link TransactionMetaData} (class name, name, state, id, revision ID, start time, last
     * change time, last LNID, size in bytes), then the running checksum and the root LNID.
     *
     * @param transaction the transaction the blocks belong to; their data is already in the entries
     */
    static void writeIndex(OutputStream out, Transaction transaction, DatabaseVersionChecker versionChecker,
            List<TransactionMetaData> entries, long checksum, int rootLNID, boolean writeVersion) throws IOException {
        if (writeVersion) {
            // Example: a version string of 5 UTF-8 bytes is written as the long 5 followed by
            // those 5 bytes.
            byte[] version = versionChecker.getVersion().getBytes(StandardCharsets.UTF_8);
            HessianCompression.writeLong(out, version.length);
            out.write(version);
        }
        HessianCompression.writeInt(out, entries.size());
        for (TransactionMetaData entry : entries) {
            // Null values are written as empty strings, so readIndex gets "" back for them.
            HessianCompression.writeString(out, Objects.toString(entry.getClassName(), ""));
            HessianCompression.writeString(out, Objects.toString(entry.getName(), ""));
            HessianCompression.writeString(out, Objects.toString(entry.getTransactionState(), ""));
            HessianCompression.writeInt(out, entry.getId());
            HessianCompression.writeInt(out, entry.getRevisionID());
            HessianCompression.writeLong(out, entry.getStartTime());
            HessianCompression.writeLong(out, entry.getLastChangeTime());
            HessianCompression.writeInt(out, entry.getLastLNID());
            // The size goes last for each block; readIndex sets it on the metadata after
            // constructing it.
            HessianCompression.writeLong(out, entry.getSizeInTransactionFileInBytes());
        }
        // readLog compares this checksum with its running checksum after the entry's blocks.
        HessianCompression.writeLong(out, checksum);
        HessianCompression.writeInt(out, rootLNID);
    }

    @Nullable
    public Transaction getTransaction() {
        return transaction;
    }

    public Revision getRevision() {
        return transaction.getRevision();
    }

    public void writeByte(byte value) throws IOException {
        out.write(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        // Writes 1 or 0; readBoolean takes any non-zero byte as true.
        out.write(value ? 1 : 0);
    }

    public void writeInteger(int value) throws IOException {
        HessianCompression.writeInt(out, value);
    }

    public void writeLong(long value) throws IOException {
        HessianCompression.writeLong(out, value);
    }

    public void writeString(String value) throws IOException {
        HessianCompression.writeString(out, value);
    }

    /**
     * Writes the bytes only; the reader must know the length.
     */
    public void writeBytes(byte[] value) throws IOException {
        // There is no length prefix: readBytes fills an array whose size the reader already has.
        out.write(value);
    }

    /**
     * Writes one value as a tag byte and its payload. A persistent object is written as
     * {@link SerializeMetaData#isReference reference} through
     * {@link #writePersistentObjectAsReference}.
     *
     * @param owner the object whose state holds the value
     * @throws IllegalStateException if the value cannot be stored in a persistent object
     */
    public void writeObject(@Nullable Object value, PersistentObject owner) throws IOException {
        // Branches are tried in order, so a value matching several types takes the first. For
        // example, a persistent object that is also Encodable is written as a reference, and an
        // Encodable enum as Encodable.
        if (value == null) {
            writeByte(SerializeMetaData.TAG_NULL);
        } else if (value instanceof PersistentObject) {
            writeByte(SerializeMetaData.TAG_REFERENCE);
            writePersistentObjectAsReference((PersistentObject<?>) value, owner);
        } else if (value instanceof Long) {
            writeByte(SerializeMetaData.TAG_LONG);
            writeLong((Long) value);
        } else if (value instanceof Integer) {
            writeByte(SerializeMetaData.TAG_INT);
            writeInteger((Integer) value);
        } else if (value instanceof Byte) {
            writeByte(SerializeMetaData.TAG_BYTE);
            writeByte((Byte) value);
        } else if (value instanceof String) {
            writeByte(SerializeMetaData.TAG_STRING);
            writeString((String) value);
        } else if (value instanceof Character) {
            writeByte(SerializeMetaData.TAG_CHAR);
            HessianCompression.writeChar(out, (Character) value);
        } else if (value instanceof Boolean) {
            writeByte(SerializeMetaData.TAG_BOOLEAN);
            writeBoolean((Boolean) value);
        } else if (value instanceof Double) {
            writeByte(SerializeMetaData.TAG_DOUBLE);
            HessianCompression.writeDouble(out, (Double) value);
        } else if (value instanceof Float) {
            writeByte(SerializeMetaData.TAG_FLOAT);
            // A float is widened to double; readPrimitive narrows it back exactly.
            HessianCompression.writeDouble(out, (Float) value);
        } else if (value instanceof Short) {
            writeByte(SerializeMetaData.TAG_SHORT);
            // A short is written as an int, e.g. -5 as the int -5.
            writeInteger((Short) value);
        } else if (value instanceof DataType) {
            writeByte(SerializeMetaData.TAG_DATA_TYPE);
            writeInteger(((DataType) value).getEncoderID());
        } else if (value instanceof Encodable) {
            writeByte(SerializeMetaData.TAG_ENCODABLE);
            ((Encodable) value).streamObject(out);
        } else if (value instanceof Enum) {
            writeByte(SerializeMetaData.TAG_ENUM);
            // getDeclaringClass gives the enum type even for constants with their own class body,
            // so readPrimitive can resolve them by name.
            writeString(((Enum<?>) value).getDeclaringClass().getName());
            writeString(((Enum<?>) value).name());
        } else if (value instanceof Class) {
            writeByte(SerializeMetaData.TAG_CLASS);
            writeString(((Class<?>) value).getName());
        } else {
            throw new IllegalStateException("unknown object class '" + value.getClass().getName() + "'!");
        }
    }

    /**
     * Writes the LNID of {@code referenced}, without a tag.
     *
     * @param owner the object whose state holds the reference
     */
    public void writePersistentObjectAsReference(PersistentObject<?> referenced, PersistentObject<?> owner)
            throws IOException {
        // Only the LNID is written; the tag, when needed, is written by the caller.
        writeInteger(referenced._ln_getLNID());
    }

    /**
     * Writes one object record.
     *
     * @param delta true: the object's changes in this handler's revision; false: its full state
     */
    public void writeObject(PersistentObject object, boolean delta) throws IOException {
        // getOrCreateKey may add a new key, which writeDatabase later emits through writeNewKeys.
        ClassNameByteMapping.Key key =
                transaction.getDatabaseTransactionHandler().getClassNameByteMapping().getOrCreateKey(object.getClass());
        // The order must match readObjectRecord: record byte, two key bytes, LNID, delta flag,
        // then the change manager's data.
        writeByte(RECORD_OBJECT);
        writeByte(key.getByte1());
        writeByte(key.getByte2());
        writeInteger(object._ln_getLNID());
        writeBoolean(delta);
        object._ln_getChangeManager(transaction).fillLog(object, this, delta);
    }

    /**
     * Ends the current block: records its size and the transaction's data as an index entry, and
     * keeps the running checksum for the index.
     */
    protected void finishBlock() throws IOException {
        // Example: if the previous block ended at byte 4096 and out has now counted 6000, this
        // block's size is 1904.
        long end = out.getByteCount();
        Revision revision = getRevision();
        // The transaction and revision data are read now, at the end of the block.
        TransactionMetaData entry = new TransactionMetaData(transaction.getClass().getName(), transaction.getName(),
                transaction.getTransactionState().name(), transaction.getId(), revision.getRevisionID(),
                transaction.getStartTime(), revision.getLastChangeTime(), revision.getLastLNID(), false);
        entry.setSizeInTransactionFileInBytes(end - blockStart);
        indexEntries.add(entry);
        blockStart = end;
        // Covers every byte of the file written so far; readLog checks it after the entry's
        // blocks.
        indexChecksum = out.getChecksumValue();
    }

    /**
     * Returns the stream given to the constructor, without the checksum wrapper.
     */
    @Nullable
    public OutputStream getDataStream() {
        // Writes made directly to this stream bypass out, so they count in neither block sizes nor
        // the checksum.
        return dataStream;
    }

    public List<TransactionMetaData> getIndexEntries() {
        return indexEntries;
    }

    /**
     * Returns the running checksum as it was when the last block was finished.
     */
    public long getIndexChecksum() {
        return indexChecksum;
    }
}
