package ln.base_data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.text.Identifier;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.DirectoryURI;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIPath;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's DataType: the type of a Data class, with a stable encoder ID, a decoder
 * for the values' string encoding and conversion of other values. Each Data class creates its type in a
 * static field, which registers it here.
 */
public abstract class DataType {

    private static final Map<Integer, DataType> BY_ID = new ConcurrentHashMap<>();
    private static final Map<Class<?>, DataType> BY_CLASS = new ConcurrentHashMap<>();

    /**
     * Every class that creates a DataType; initializing them registers all types.
     */
    private static final List<Class<?>> DATA_CLASSES = List.of(Int32.class, Name.class, Text.class, VarChar.class,
            TextBlock.class, Identifier.class, UTC.class, UIText.class, UITextBlock.class, URI.class, URIPath.class,
            DirectoryURI.class, Binary.class);

    private final int encoderID;
    private final Data<?> nil;

    /**
     * Registers the type of valueClass under encoderID; nil is what convert returns when it fails.
     */
    protected DataType(int encoderID, Class<?> valueClass, Data<?> nil) {
        if (BY_ID.putIfAbsent(encoderID, this) != null) {
            throw new IllegalStateException("encoder id " + encoderID + " used twice");
        }
        BY_CLASS.put(valueClass, this);
        this.encoderID = encoderID;
        this.nil = nil;
    }

    /**
     * Returns the type registered under id.
     *
     * @throws IllegalArgumentException if there is none
     */
    public static DataType forEncoderID(int id) {
        DataType type = BY_ID.get(id);
        if (type == null) {
            for (Class<?> dataClass : DATA_CLASSES) {
                try {
                    Class.forName(dataClass.getName(), true, dataClass.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            type = BY_ID.get(id);
        }
        if (type == null) {
            throw new IllegalArgumentException("unknown encoder id " + id);
        }
        return type;
    }

    /**
     * Returns the type of values of the given class (which is initialized, since a value of it exists).
     */
    static DataType forClass(Class<?> valueClass) {
        DataType type = BY_CLASS.get(valueClass);
        if (type == null) {
            throw new IllegalStateException("no data type for " + valueClass.getName());
        }
        return type;
    }

    public int getEncoderID() {
        return encoderID;
    }

    /**
     * Parses the string encoding of a value of this type.
     */
    public abstract Data<?> decode(String s) throws DecodingException;

    /**
     * Returns value as a value of this type: itself if it has this type, else its encoding decoded by this
     * type. Returns NIL for null, NIL or an encoding this type cannot decode.
     */
    public Data<?> convert(Data<?> value) {
        if (value == null || value.isNIL()) {
            return nil;
        }
        if (BY_CLASS.get(value.getClass()) == this) {
            return value;
        }
        try {
            return decode(value.encode());
        } catch (DecodingException e) {
            return nil;
        }
    }
}
