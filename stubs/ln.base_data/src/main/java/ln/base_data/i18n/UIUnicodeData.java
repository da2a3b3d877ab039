package ln.base_data.i18n;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

/**
 * Stand-in for the base library's UIUnicodeData: the common part of the user-interface texts UIText and
 * UITextBlock. Only German texts exist here, so a value is just its text; the empty text is NIL.
 */
public abstract class UIUnicodeData implements Data<UIUnicodeData> {

    private final String text;

    protected UIUnicodeData(String text) {
        this.text = text;
    }

    @Override
    public boolean isNIL() {
        return text.isEmpty();
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return Text.valueOf(text);
    }

    @Override
    public String encode() {
        return text;
    }

    /**
     * Equal if of the same class with the same text.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && text.equals(((UIUnicodeData) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
