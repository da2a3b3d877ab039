package ln.base_data;

import java.io.Serializable;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

/**
 * Part of the stand-in for the base library: the common base of its data values that are held as
 * their string encoding. The empty string is NIL, and two values of one class are equal when their
 * strings are.
 */
public abstract class StringData<T extends StringData<T>> implements Data<T>, Serializable {

    private static final long serialVersionUID = 1L;

    protected final String value;

    protected StringData(String value) {
        this.value = value;
    }

    @Override
    public boolean isNIL() {
        return value.isEmpty();
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return Text.valueOf(value);
    }

    @Override
    public String encode() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((StringData<?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
