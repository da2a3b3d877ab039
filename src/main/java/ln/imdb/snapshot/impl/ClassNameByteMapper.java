package ln.imdb.snapshot.impl;

import java.util.HashMap;
import java.util.Map;

/** 
 * Maps byte refs to java class names.
 * */
class ClassNameByteMapper {
    
    /**
     * Holds the highest key handed out or registered so far. It stays null until the first
     * mapping.
     */
    private ByteKey maxKey = null;

    private Map<ByteKey, String> nameByKey = new HashMap<>();
    private Map<String, ByteKey> keyByName = new HashMap<>();

    /**
     * A single reusable key serves lookups, so no key is allocated for each call. This key is
     * never stored in the maps.
     */
    private final ByteKey probeKey = new ByteKey();
    
    /**
     * Hands out keys in sequence, starting at (0, 0) and then (0, 1) and so on. After (0, -1)
     * comes (1, 0), which gives 65536 keys in total.
     */
    public byte[] getNextByteMapping(String javaClassName) {
        
        if (this.maxKey == null) {
            this.maxKey = new ByteKey((byte) 0, (byte) 0);
        } else {
            this.maxKey.increase();
        }
        // Only a copy is stored, because a later increase() changes maxKey in place. Changing a
        // key that is already inside a HashMap would break its hashing.
        final ByteKey storedKey = this.maxKey.cloneKey();

        this.nameByKey.put(storedKey, javaClassName);
        this.keyByName.put(javaClassName, storedKey);

        return this.maxKey.toByteArray();
    } /* END METH */

    
    public String getClassName(byte classRef1, byte classRef2) {
        
        this.probeKey.init(classRef1, classRef2);
        return this.nameByKey.get(this.probeKey);
    }
    
    /**
     * Registers a mapping read from elsewhere and raises maxKey, so that later generated keys
     * follow it.
     */
    public void addByteMapping(byte classRef1, byte classRef2, String className) {
            
        final ByteKey newKey = new ByteKey(classRef1, classRef2);
        
        final ByteKey existedKey = this.keyByName.get(className);
        final String existedName = this.nameByKey.get(newKey);

        // Either the name or the key was already in use.
        if (existedName != null || existedKey != null) {
            throw new IllegalStateException("snh! too classes for same mapping found.");
        }
        this.keyByName.put(className, newKey);
        this.nameByKey.put(newKey, className);

        if (this.maxKey == null) {
            this.maxKey = newKey.cloneKey();
        } else {
            this.maxKey = ByteKey.max(this.maxKey, newKey).cloneKey();
        }
    } /* END METH */
    
    /**
     * The name must already be mapped. For an unknown name, get returns null and the call throws.
     */
    public byte[] getBytesForClassName(String javaClassName) {
        return this.keyByName.get(javaClassName).toByteArray();
    } /* END METH */

    
    /**
     * Two-byte key identifying a java class name.
     */
    private final static class ByteKey {
        
        private byte major;
        private byte minor;
        
        /**
         * Constructor for keys that are stored.
         */
        ByteKey(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        } /* ENDCONSTR */
        
        /**
         * Constructor for lookups, in order to therefore reuse the key instance.
         */
        ByteKey() {
            // nothing
        } /* ENDCONSTR */
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ByteKey byteKey = (ByteKey) o;
            if (major != byteKey.major) return false;
            if (minor != byteKey.minor) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Examples: (1, 2) hashes to 33 and (0, 5) hashes to 5.
            return 31 * major + minor;
        } /* END METH */
        
        @Override
        public String toString() {
            return this.major + ", " + this.minor;
        } /* END METH */

        public void init(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        } /* ENDMETH */

        public void increase() {
            // The minor byte counts through every unsigned value from 0 to 0xFF before the major
            // byte is increased.
            if (this.minor != -1) { // -1 is the last value, 0xFF, of a byte counted unsigned.
                this.minor++;
                return;
            }
            
            if (this.major != -1) {
                this.major++;
                this.minor = 0;
                return;
            }

            throw new IllegalStateException("found too many classes!");
        } /* ENDMETH */
        
        public ByteKey cloneKey() {
            return new ByteKey(this.major, this.minor);
        } /* END METH */
        
        public byte[] toByteArray() {
            return new byte[]{this.major, this.minor};
        } /* END METH */
        
        /**
         * The comparison uses unsigned byte values, as increase() counts them, major byte first and
         * then minor byte. When the two keys are equal, k2 is returned.
         */
        public static ByteKey max(ByteKey k1, ByteKey k2) {
            
            if (Byte.toUnsignedInt(k1.major) > Byte.toUnsignedInt(k2.major)) {
                return k1;
            }
            if (Byte.toUnsignedInt(k1.major) < Byte.toUnsignedInt(k2.major)) {
                return k2;
            }

            if (Byte.toUnsignedInt(k1.minor) > Byte.toUnsignedInt(k2.minor)) {
                return k1;
            }
            return k2;
        } /* END METH */
    } /* END CLASS */
    
    
} /* END CLASS */
