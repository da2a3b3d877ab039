/*
 * Captures the current UTC nano instant at construction and reports the time elapsed since then.
 * The result is formatted as milliseconds below one second, and as hours, minutes and seconds from
 * one second up.
 */
package ln.imdb.util;

import ln.base_data.time.period.TimeNano;
import ln.base_data.time.point.UTC_Nano;

public class TimeStamp {

    private final UTC_Nano startInstant;

    public TimeStamp() {
        this.startInstant = UTC_Nano.now();
    }

    @Override
    public String toString() {
        return "took " + printTimeNano(getElapsedTime());
    }

    public TimeNano getElapsedTime() {
        return UTC_Nano.now().timeElapsedSince(startInstant);
    }

    public static String printTimeNano(final TimeNano time) {
        final String ret;
        // below one second
        if (time.getTimeNanoAsLong() < 1_000_000_000L) {
            // Integer division truncates to whole milliseconds.
            final int millis = time.getNanos() / 1_000_000;
            ret = millis + " ms";
        }
        else {
            ret = time.getHours() + "h " + time.getMinutes() + "m " + time.getSeconds() + "s";
        }
        return ret;
    }


}
