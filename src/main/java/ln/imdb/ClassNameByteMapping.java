/*
 * Gives each persistent class a two-byte key and maps that key to the class's public constructor
 * taking a LogConstructorElement, which getLogConstructor hands out. Keys come from a decrypted
 * key file through initKeys, or are made on demand by getOrCreateKey, which takes the lowest free
 * key and queues the class name. writeNewKeys then writes each queued name as its two key bytes
 * followed by the Hessian-compressed name, the same record form initKeys reads. The two maps are
 * concurrent; the queue is guarded by the lock on this instance.
 */
package ln.imdb;

import com.lucanet.base.crypto.Password;
import com.lucanet.base.io.JdkIoBridge;
import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.entry.REntryTunnel;
import com.lucanet.base.io.sequence.RSequenceTunnel;
import com.lucanet.base.io.sequence.SequenceTunnels;
import com.lucanet.file.FilePath;
import com.lucanet.file.FileTunnels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_util.HessianCompression;
import ln.imdb.persistent.LogConstructorElement;

import org.jetbrains.annotations.NotNull;

public final class ClassNameByteMapping {

    /**
     * Equality and hash use both bytes as signed values, so Key(1, 2) hashes to 33 and a byte of
     * 0xFF counts as -1; init refills an instance, which also changes its hash.
     */
    public static
    class Key {
        private byte byte1;
        private byte byte2;

        Key(final byte byte1, final byte byte2) {
            this.byte1 = byte1;
            this.byte2 = byte2;
        }

        public Key() {
        }

        @Override public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Key key = (Key)o;

            return byte1 == key.byte1 && byte2 == key.byte2;
        }

        @Override public int hashCode() {
            return 31 * byte1 + byte2;
        }

        @Override
        public String toString() {
            return "" + byte1 + ", " + byte2;
        }

        public byte getByte1() {
            return byte1;
        }

        public byte getByte2() {
            return byte2;
        }

        public void init(final byte byte1, final byte byte2) {
            this.byte1 = byte1;
            this.byte2 = byte2;
        }
    }

    /**
     * A key counts as taken in nextFreeKey only when it is in this map.
     */
    private final Map<Key, Constructor<?>> constructors = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent on this map gives each class name at most one key.
     */
    private final Map<String, Key> keysByName = new ConcurrentHashMap<>();
    /**
     * Names given keys since the last writeNewKeys, in creation order; as a plain list, every
     * access holds the lock on this.
     */
    private final List<String> pendingNames = new ArrayList<>();

    ClassNameByteMapping() {
    }

    @NotNull
    public Key getOrCreateKey(@NotNull Class<?> clazz) {
        return keysByName.computeIfAbsent(clazz.getName(), name -> {
            Key key;
            // The lock makes finding a free key and registering it one step, so two new classes
            // can't both pick the same lowest free key.
            synchronized(ClassNameByteMapping.this) {
                key = nextFreeKey();

                try {
                    // If the class lacks the constructor, the exception leaves computeIfAbsent, so
                    // no name mapping is stored and the key stays free.
                    registerConstructor(key, clazz);
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException("Could not find constructor to initialize persistent class '" + name + "'. Forgot to enhance?", e);
                }

                pendingNames.add(name);

            }
            return key;
        });
    }

    public Constructor<?> getLogConstructor(Key key) {
        final Constructor constructor = constructors.get(key);
        if (constructor == null) {
            throw new IllegalStateException("could not get class mapping for key: " + key);
        }

        return constructor;
    }

    public void initKeys(@NotNull File keyFile, @NotNull ClassLoaderDelegate classLoaderDelegate, @NotNull Password password) throws DatabaseException {
        // The file is a sequence of entries, each decrypted with the password and holding
        // back-to-back records of two key bytes and a Hessian string.
        try(RSequenceTunnel seqTunn = SequenceTunnels.read(FileTunnels.read(FilePath.of(keyFile.getAbsolutePath())))) {
            while (seqTunn.hasNext()) {
                try(REntryTunnel entTunn = seqTunn.next();
                    RRandomAccessByteTunnel decryptedTunnel = IMDBFileAccessHelper.getDecryptedRTunnelFromFile(password, entTunn);
                    InputStream inputStream = JdkIoBridge.asJdkInputStream(decryptedTunnel)) {
                    int readAsInt;
                    // The first byte of a record doubles as the end test: -1 there ends the entry.
                    while (-1 != (readAsInt = inputStream.read())) {
                        byte b1 = (byte) readAsInt;
                        byte b2 = (byte) inputStream.read();
                        String name = HessianCompression.readString(inputStream);

                        try {
                            registerConstructor(new Key(b1, b2), classLoaderDelegate.loadClass(name));
                            // Loaded names are not queued, so writeNewKeys does not write them
                            // again; putIfAbsent keeps a key a name already has.
                            keysByName.putIfAbsent(name, new Key(b1, b2));
                        } catch (NoSuchMethodException e) {
                            throw new IllegalStateException("Could not find constructor to initialize persistent class '" + name + "'. Forgot to enhance?", e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures become unchecked, while a class the delegate can't load becomes a
            // DatabaseException.
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Writes only the names queued since the last call. The names are taken out of the queue
     * before writing and put back if writing fails, so the next call writes them.
     */
    public void writeNewKeys(final OutputStream os) throws IOException {

        // we don't want to hold the big lock until we're finished writing to the output stream,
        // so add pending stuff to a separate list first

        List<String> pendingCopy;

        synchronized (this) {
            pendingCopy = new ArrayList<>(pendingNames);
            pendingNames.clear();
        }

        try {
            for (String pendingName : pendingCopy) {
                final Key key = keysByName.get(pendingName);
                writeKey(key, pendingName, os);
            }
        } catch (IOException e) {
            synchronized (this) {
                // Putting them back at index 0 keeps them ahead of names queued meanwhile, so
                // written order stays creation order.
                pendingNames.addAll(0, pendingCopy);
            }
            throw e;
        }

    }

    /**
     * After clearing, nextFreeKey starts again at (0, 0).
     */
    void clear() {
        keysByName.clear();
        constructors.clear();
        // the keys of queued names are gone too
        synchronized (this) {
            pendingNames.clear();
        }
    }

    private void registerConstructor(Key key, Class<?> clazz) throws NoSuchMethodException {
        // getConstructor finds only a public constructor with exactly this parameter.
        Constructor constructor = clazz.getConstructor(LogConstructorElement.class);
        final Constructor replaced = constructors.put(key, constructor);
        // Registering an equal constructor again under the same key is accepted; a different one
        // ends in IllegalStateException.
        if (replaced != null && !replaced.equals(constructor)) {
            throw new IllegalStateException("added a second constructor for key " + key);
        }
    }

    private void writeKey(Key key, String pendingName, OutputStream os) throws IOException {

        // OutputStream.write keeps the low eight bits, so each key byte is written unchanged;
        // flushing per record pushes each key out as soon as it is written.
        os.write(key.byte1);
        os.write(key.byte2);
        HessianCompression.writeString(os, pendingName);
        os.flush();

    }

    /**
     * Scans from (0, 0), stepping the second byte through 0xFF before moving the first, and
     * returns the first key not in constructors: with (0, 0) and (0, 1) taken it returns (0, 2),
     * and after (0, 0xFF) comes (1, 0). Signed overflow is harmless since 0x7F + 1 becomes 0x80
     * and the stop test compares with (byte) 0xFF; past 65536 keys it throws.
     */
    private Key nextFreeKey() {

        Key k = new Key((byte) 0x00, (byte) 0x00);
        while (constructors.containsKey(k)) {
            if (k.byte2 != (byte) 0xFF) {
                k.byte2++;
            } else if (k.byte1 != (byte) 0xFF) {
                k.byte1++;
                k.byte2 = (byte) 0x00;
            } else {
                throw new IllegalStateException("found two many persistent classes!");
            }

        }
        return k;
    }

}
