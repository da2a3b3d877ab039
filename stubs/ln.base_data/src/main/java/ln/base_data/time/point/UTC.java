package ln.base_data.time.point;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's UTC: a point in time with millisecond precision.
 */
public final class UTC implements Data<UTC> {

    /**
     * NIL is the otherwise unused instant Long.MIN_VALUE.
     */
    private static final UTC NIL = new UTC(Long.MIN_VALUE);

    /**
     * Registers the type; the encoding is the decimal epoch milliseconds, or "" for NIL.
     */
    private static final DataType TYPE = new DataType(7, UTC.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            if (s.isEmpty()) {
                return NIL;
            }
            try {
                return valueOf(Long.parseLong(s));
            } catch (NumberFormatException e) {
                throw new DecodingException("not epoch milliseconds: '" + s + "'");
            }
        }
    };

    private final long epochMillis;

    private UTC(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public static UTC valueOf(long epochMillis) {
        return new UTC(epochMillis);
    }

    @Override
    public boolean isNIL() {
        return epochMillis == Long.MIN_VALUE;
    }

    /**
     * Date and time in the system time zone, in the medium style of the context's locale.
     */
    @Override
    public Text format(DataFormatContext ctx) {
        if (isNIL()) {
            return Text.NIL;
        }
        return Text.valueOf(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(ctx.getLocale())
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(epochMillis)));
    }

    @Override
    public String encode() {
        return isNIL() ? "" : Long.toString(epochMillis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UTC && epochMillis == ((UTC) o).epochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(epochMillis);
    }
}
