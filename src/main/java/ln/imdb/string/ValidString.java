/*
 * Base for names that must pass a character check: the constructor rejects a missing name and a
 * leading or trailing '.', and optionally any character outside a fixed set. makeValid turns
 * arbitrary text into a name that passes, and subclasses must define equals and hashCode.
 */
package ln.imdb.string;

import java.io.Serializable;
import java.util.Locale;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.TextBlock;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

/**
 * This class wraps a valid DBModelID.
 */
public abstract class ValidString implements Serializable, Comparable<ValidString> {

    /**
     * Matching uses the lowercased character, so uppercase letters pass too.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzäöü_$!()[].";

    /**
     * Not in ALLOWED_CHARACTERS, so a fully checked name cannot contain it.
     */
    public static final String SEPARATOR = "&";

    private final Name name;

    /**
     * A NIL or empty name throws NullPointerException, so subclasses must turn it into a proper
     * error first.
     */
    protected ValidString(Name name, boolean checkAllowedCharacters) throws WrongCharacterException {
        if (name.isNIL() || name.stringValue().isEmpty()) {
            throw new NullPointerException("Null not allowed, handle before!");
        }
        checkCharacters(name.stringValue(), checkAllowedCharacters);
        this.name = name;
    }

    @Override
    public String toString() {
        return name.stringValue();
    }

    /**
     * Uses the default locale.
     */
    public String toLowerCase() {
        return name.stringValue().toLowerCase();
    }

    public String toUpperCase() {
        return name.stringValue().toUpperCase();
    }

    public boolean equalsIgnoreCase(ValidString other) {
        return toLowerCase().equals(other.toLowerCase());
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    /**
     * Orders by Name under the current data format context, not by the plain string.
     */
    @Override
    public int compareTo(@NotNull ValidString o) {
        return name.compareTo(o.name, BaseLocaleManager.getDataFormatContext());
    }

    /**
     * Replaces each disallowed character with '_' and keeps allowed ones in their original case,
     * then does the same for a leading or trailing '.'; e.g. "My File." becomes "My_File_"; null
     * or empty gives an empty string.
     */
    public static String makeValid(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        char[] result = name.toCharArray();
        char[] temp = name.toLowerCase(Locale.ROOT).toCharArray();
        for (int i = 0; i < temp.length; i++) {
            if (ALLOWED_CHARACTERS.indexOf(temp[i]) == -1) {
                result[i] = '_';
            }
        }
        assert result.length >= 1;
        if (result[0] == '.') {
            result[0] = '_';
        }
        if (result[result.length -1] == '.') {
            result[result.length -1] = '_';
        }
        return new String(result);
    }

    public Name getName() {
        return name;
    }

    /**
     * When checkAllowedCharacters is false, only the rule about a leading or trailing '.' is applied.
     */
    private static void checkCharacters(String modelName, boolean checkAllowedCharacters)
        throws WrongCharacterException {
        // A null name is treated as empty and passes.
        if (modelName == null) {
            modelName = "";
        }
        if (modelName.startsWith(".") || modelName.endsWith(".")) {
            throw new WrongCharacterException(UIText.DE("Das Zeichen '.' darf weder am Anfang noch am Ende stehen!"));
        }
        if (!checkAllowedCharacters) {
            return;
        }
        // Each character is lowercased with Locale.ROOT before the lookup, and the first one not
        // allowed is named in the error.
        for (int i = 0; i < modelName.length(); i++) {
            String character = modelName.substring(i, i + 1).toLowerCase(Locale.ROOT);
            if (!ALLOWED_CHARACTERS.contains(character)) {
                throw new WrongCharacterException(
                    UITextBlock.textDE(
                        "Das Zeichen '%1' ist nicht erlaubt.\n" +
                        "Bitte verwenden Sie nur Zahlen, Buchstaben oder '_$!()&(2&)2.'.")
                        .param("%1", TextBlock.safeValueOf(character)).build());
            }
        }
    }
}
