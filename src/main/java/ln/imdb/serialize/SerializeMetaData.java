/*
 * Holds the single-byte tags that mark the kind of each serialized value, and a helper that turns
 * an arbitrary object into a form the persistent store accepts. getPersistentObject passes
 * persistent objects, boxed primitives, strings, enums, classes, DataType and Encodable values
 * through unchanged. It wraps List, Set and Map in persistent copies and throws for anything else.
 */
package ln.imdb.serialize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.DataType;
import ln.base_encode.Encodable;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.maps.PersistentHashMap;

public final class SerializeMetaData {

    /**
     * Tags for the three collection kinds.
     */
    static final byte TAG_LIST = 0x40;
    static final byte TAG_SET = 0x41;
    static final byte TAG_MAP = 0x42;

    /**
     * Tags for boxed primitives, strings, references, null and enums.
     */
    static final byte TAG_BYTE = 0x10;
    static final byte TAG_SHORT = 0x11;
    static final byte TAG_INT = 0x12;
    static final byte TAG_LONG = 0x13;
    static final byte TAG_FLOAT = 0x14;
    static final byte TAG_DOUBLE = 0x15;
    static final byte TAG_CHAR = 0x16;
    static final byte TAG_BOOLEAN = 0x17;
    static final byte TAG_STRING = 0x18;
    static final byte TAG_REFERENCE = 0x1c;
    static final byte TAG_NULL = 0x1d;
    static final byte TAG_ENUM = 0x33;

    static final byte TAG_CLASS = 0x34;
    static final byte TAG_ARRAY = 0x35;

    static final byte TAG_PERSISTENT = 0x36;

    static final byte TAG_DATA_TYPE = 0x37;
    static final byte TAG_ENCODABLE = 0x38;

    /**
     * true if the given tag is the reference tag.
     * @param tag tag
     * @return true if tag marks a reference
     */
    public static boolean isReference(byte tag){
        return tag == TAG_REFERENCE;
    }

    /**
     * Returns null as null, and returns an object already of a supported kind as is. A plain List,
     * Set or Map is copied into a persistent collection, so the caller gets a different object.
     */
    public static Object getPersistentObject(Object object){
        // PersistentObject is tested first, so a persistent object that also implements List, Set
        // or Map is returned as is rather than copied again. Enum constants with their own bodies
        // are anonymous subclasses, and getClass().isEnum() is false for them, so the later
        // superclass check catches them.
        if (object == null || object instanceof PersistentObject)
            return object;
        else if (object instanceof Long)
            return object;
        else if (object instanceof Integer)
            return object;
        else if (object instanceof Byte)
            return object;
        else if (object instanceof String)
            return object;
        else if (object instanceof Character)
            return object;
        else if (object instanceof Boolean)
            return object;
        else if (object instanceof Double)
            return object;
        else if (object instanceof Float)
            return object;
        else if (object instanceof DataType)
            return object;
        else if (object instanceof Encodable)
            return object;
        else if (object.getClass().isEnum())
            return object;
        else if (object.getClass().getSuperclass() != null && object.getClass().getSuperclass().isEnum())
            return object;
        else if (object instanceof Short)
            return object;
        else if (object instanceof Class)
            return object;
        else if (object instanceof List)
            return new PersistentArrayList<>((List)object);
        else if (object instanceof Set)
            return new PersistentHashSet<>((Set)object);
        else if (object instanceof Map)
            return new PersistentHashMap<>((Map)object);
        else
            throw new IllegalStateException("unknown object class '"+object.getClass().getName()+"'!");
    }

    /**
     * Throws so that even reflective instantiation fails; only the static members are meant for
     * use.
     */
    private SerializeMetaData(){
        throw new IllegalStateException("not ment to be used");
    }

}
