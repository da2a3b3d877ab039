package ln.base_data.time.point;

import ln.base_data.time.period.TimeNano;

/**
 * Stand-in for the base library's UTC_Nano: a point in time with nanosecond resolution. Points are
 * System.nanoTime readings anchored to the wall clock once, so their differences are exact.
 */
public final class UTC_Nano {

    private static final long ANCHOR_MILLIS = System.currentTimeMillis();
    private static final long ANCHOR_NANO_TIME = System.nanoTime();

    private final long epochNanos;

    private UTC_Nano(long epochNanos) {
        this.epochNanos = epochNanos;
    }

    public static UTC_Nano now() {
        return new UTC_Nano(ANCHOR_MILLIS * 1_000_000L + (System.nanoTime() - ANCHOR_NANO_TIME));
    }

    public TimeNano timeElapsedSince(UTC_Nano earlier) {
        return TimeNano.valueOf(epochNanos - earlier.epochNanos);
    }
}
