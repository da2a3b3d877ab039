/*
 * Times consecutive named phases. Each logPeriod stores the time since the previous call, or since
 * start, and restarts the clock; toString prints one phase per line in logging order.
 */
package ln.imdb.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.time.period.TimeNano;

public final class TimeStampLogger {

    private TimeStamp lastStamp;

    private final Map<String, TimeNano> periods = new LinkedHashMap<>();

    /**
     * use static method start instead
     */
    private TimeStampLogger() {
        lastStamp = new TimeStamp();
    }

    public static TimeStampLogger start() {
        return new TimeStampLogger();
    }

    public void logPeriod(final String periodName) {
        final TimeNano previous = periods.put(periodName, lastStamp.getElapsedTime());
        // With assertions off, a repeated name overwrites the earlier duration but keeps its
        // original position in the LinkedHashMap.
        assert previous == null : "already logged a period for " + periodName;
        lastStamp = new TimeStamp();
    }

    @Override
    public String toString() {
        return periods.entrySet().stream()
                      .map(e -> e.getKey() + ": " + TimeStamp.printTimeNano(e.getValue()))
                      .collect(Collectors.joining("\n"));
    }

}
