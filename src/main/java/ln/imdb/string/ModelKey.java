/*
 * Holds a database model key kept in lowercase and compared without regard to case, and stores
 * arrays of keys as one string with a version prefix.
 */
package ln.imdb.string;

import java.util.Locale;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.LNStringTokenizer;

import org.jetbrains.annotations.Nullable;

/**
 * This class wraps a valid DBModelID.
 */
public class ModelKey extends ValidString {

    /**
     * Marks the stored format; fromPersistent rejects strings without it.
     */
    private static final String VERSION = "v1_";

    /**
     * Joins the keys with SEPARATOR after the prefix, e.g. keys a and b give v1_a&b; keys cannot
     * contain '&' since it is not an allowed character, so the split in fromPersistent is
     * unambiguous.
     */
    public static String toPersistent(ModelKey[] keys) {
        StringBuilder builder = new StringBuilder(VERSION);
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(keys[i].toString());
        }
        return builder.toString();
    }

    /**
     * Null gives an empty array; each token is validated again, and a bad one is rethrown
     * unchecked.
     */
    public static ModelKey[] fromPersistent(@Nullable String persistentString) {
        if (persistentString == null) {
            return new ModelKey[0];
        }
        if (!persistentString.startsWith(VERSION)) {
            throw new IllegalStateException("snh: " + persistentString);
        }
        String realString = persistentString.substring(VERSION.length());
        LNStringTokenizer tokenizer = new LNStringTokenizer(realString, SEPARATOR);
        String[] tokens = tokenizer.getTokens();
        ModelKey[] keys = new ModelKey[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                keys[i] = new ModelKey(tokens[i]);
            } catch (WrongCharacterException e) {
                throw new RuntimeException(e);
            }
        }
        return keys;
    }

    @Deprecated
    public ModelKey(String name) throws WrongCharacterException {
        // Converts the string to a Name, then normalizes it like the Name constructor.
        super(normalizeName((Name) Name.TYPE.convert(Text.safeValueOf(name))), true);
    }

    public ModelKey(Name name) throws WrongCharacterException {
        super(normalizeName(name), true);
    }

    /**
     * Rebuilds a key from the stored name and turns the checked exception into a runtime one.
     */
    public ModelKey getOriginalModelKey() {
        try {
            return new ModelKey(getName());
        } catch (WrongCharacterException e) {
           throw e.newRuntimeException();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModelKey)) {
            return false;
        }
        return ((ModelKey) other).equalsIgnoreCase(this);
    }

    /**
     * Hashes the lowercase text, so keys that are equal ignoring case share a hash.
     */
    @Override
    public int hashCode() {
        return toLowerCase().hashCode();
    }

    /**
     * Lowercases with Locale.ROOT and reports a missing name as WrongCharacterException before the
     * superclass check would throw NullPointerException.
     */
    private static Name normalizeName(Name name) throws WrongCharacterException {
        if (name.isNIL() || name.stringValue().length() == 0) {
            throw new WrongCharacterException(UIText.DE("Bitte geben Sie einen Datenbanknamen an!"));
        }
        return Name.valueOf(name.stringValue().toLowerCase(Locale.ROOT));
    }
}
