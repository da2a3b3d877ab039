package ln.imdb.serialize;

import com.lucanet.base.crypto.Password;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.zip.Checksum;

import ln.base_data.DataType;
import ln.base_encode.Encodings;
import ln.base_util.HessianCompression;
import ln.imdb.ClassNameByteMapping;
import ln.imdb.DatabaseException;
import ln.imdb.DatabaseLoadContext;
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

    private final InputStream in;
    private final DatabaseLoadContext loadContext;
    private final TransactionMetaData metaData;

    public ReadLogHandler(InputStream in, DatabaseLoadContext loadContext, TransactionMetaData metaData) {
        this.in = new LimitedInputStream(in, metaData.getSizeInTransactionFileInBytes());
        this.loadContext = loadContext;
        this.metaData = metaData;
    }

    /**
     * Loads the module from its latest snapshot and transaction logs. Not written yet.
     */
    public static Checksum restoreDatabase(DatabaseLoadContext context, int revisionToLoad, InternalFileModuleIMDB imdb,
            SwapSpaceManager swapSpaceManager, Optional<IMDBLoadLogger> logger, Password encryptionKey)
            throws DatabaseException {
        throw new UnsupportedOperationException("written in issue 'File-based database'");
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
        if (metaData.isSkipData()) {
            return;
        }
        Transaction transaction = loadContext.getCurrentTxn();
        ClassNameByteMapping mapping = transaction.getDatabaseTransactionHandler().getClassNameByteMapping();
        int record;
        while ((record = in.read()) != -1) {
            if (record == WriteLogHandler.RECORD_OBJECT) {
                readObjectRecord(transaction, mapping);
            } else if (record == WriteLogHandler.RECORD_RENAMING) {
                readRenamings();
            } else {
                throw new IOException("unknown record type " + record + " in block of revision " + metaData.getRevisionID());
            }
        }
        loadContext.revisionLoaded(metaData.getRevisionID(), metaData.getLastLNID(), metaData.getLastChangeTime());
    }

    public int readInteger() throws IOException {
        return HessianCompression.readInt(in);
    }

    public long readLong() throws IOException {
        return HessianCompression.readLong(in);
    }

    public boolean readBoolean() throws IOException {
        return readRawByte() != 0;
    }

    public String readString() throws IOException {
        return HessianCompression.readString(in);
    }

    /**
     * Fills the whole array.
     */
    public void readBytes(byte[] target) throws IOException {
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
        switch (tag) {
            case SerializeMetaData.TAG_NULL:
                return null;
            case SerializeMetaData.TAG_BYTE:
                return readRawByte();
            case SerializeMetaData.TAG_SHORT:
                return (short) readInteger();
            case SerializeMetaData.TAG_INT:
                return readInteger();
            case SerializeMetaData.TAG_LONG:
                return readLong();
            case SerializeMetaData.TAG_FLOAT:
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
                Class enumClass = loadClass(readString());
                return Enum.valueOf(enumClass, readString());
            case SerializeMetaData.TAG_CLASS:
                return loadClass(readString());
            case SerializeMetaData.TAG_MARKER_55:
                return DataType.forEncoderID(readInteger());
            case SerializeMetaData.TAG_MARKER_56:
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
        int lnid = readInteger();
        PersistentObject object = loadContext.getObject(lnid, pendingReferencesAllowed);
        if (object != null) {
            loader.load(object);
        } else {
            loadContext.addPendingReference(lnid, loader);
        }
    }

    private void readObjectRecord(Transaction transaction, ClassNameByteMapping mapping)
            throws IOException, DatabaseException {
        ClassNameByteMapping.Key key = new ClassNameByteMapping.Key();
        key.init(readRawByte(), readRawByte());
        int lnid = readInteger();
        boolean delta = readBoolean();

        PersistentObject object;
        if (delta) {
            object = loadContext.getObject(lnid, true);
            if (object == null) {
                throw new IOException("changed object with LNID " + lnid + " is not loaded (revision " + metaData.getRevisionID() + ")");
            }
        } else {
            LogConstructorElement element = new LogConstructorElement(transaction.getImdbName());
            element.setLnID(lnid);
            try {
                object = (PersistentObject) mapping.getLogConstructor(key).newInstance(element);
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException(e);
            }
        }

        object._ln_getChangeManager(transaction).apply(object, this, delta);

        if (!delta) {
            loadContext.addObject(object);
        }
    }

    private void readRenamings() throws IOException {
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
            return loadContext.getCurrentTxn().getIMDB().getClassLoaderDelegate().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IOException("class of a stored value not found: " + className, e);
        }
    }

    private byte readRawByte() throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }
}
