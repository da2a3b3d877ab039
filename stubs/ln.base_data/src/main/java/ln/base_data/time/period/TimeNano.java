package ln.base_data.time.period;

/**
 * Stand-in for the base library's TimeNano: a duration in nanoseconds.
 */
public final class TimeNano {

    private final long nanos;

    private TimeNano(long nanos) {
        this.nanos = nanos;
    }

    /**
     * UTC_Nano, in another package, creates durations through this.
     */
    public static TimeNano valueOf(long nanos) {
        return new TimeNano(nanos);
    }

    public long getTimeNanoAsLong() {
        return nanos;
    }

    /**
     * The nanoseconds below one second.
     */
    public int getNanos() {
        return (int) (nanos % 1_000_000_000L);
    }

    /**
     * The whole hours.
     */
    public long getHours() {
        return nanos / 3_600_000_000_000L;
    }

    /**
     * The minutes below one hour.
     */
    public int getMinutes() {
        return (int) (nanos / 60_000_000_000L % 60);
    }

    /**
     * The seconds below one minute.
     */
    public int getSeconds() {
        return (int) (nanos / 1_000_000_000L % 60);
    }
}
