package ln.base_data.time;

import ln.base_data.time.point.UTC;

/**
 * Stand-in for the base library's TimeUtil.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Turns a legacy time stamp (milliseconds since the epoch, as from System.currentTimeMillis) into a UTC.
     */
    public static UTC legacyLongToUTC(long t) {
        return UTC.valueOf(t);
    }
}
