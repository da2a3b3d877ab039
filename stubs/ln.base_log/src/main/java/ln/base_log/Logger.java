package ln.base_log;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Stand-in for the base library's Logger: writes one line per entry to System.err (level, category,
 * message), followed by the stack trace of a throwable unless it suppresses logging. Never throws.
 */
public final class Logger {

    private Logger() {
    }

    public static void fatal(Data<?> msg) {
        log("FATAL", null, msg, null);
    }

    public static void fatal(Data<?> msg, Throwable t) {
        log("FATAL", null, msg, t);
    }

    public static void fatal(Throwable t) {
        log("FATAL", null, null, t);
    }

    public static void warning(Data<?> msg) {
        log("WARNING", null, msg, null);
    }

    public static void info(Data<?> msg) {
        log("INFO", null, msg, null);
    }

    public static void info(String category, Data<?> msg) {
        log("INFO", category, msg, null);
    }

    public static void debug(String category, Data<?> msg, Throwable t) {
        log("DEBUG", category, msg, t);
    }

    private static void log(String level, String category, Data<?> msg, Throwable t) {
        try {
            StringBuilder line = new StringBuilder(level);
            if (category != null) {
                line.append(" [").append(category).append(']');
            }
            if (msg != null) {
                line.append(' ').append(DisplayDataFormatContextManager.toDisplayString(msg));
            }
            boolean withTrace = t != null
                    && !(t instanceof LoggingSuppressible && ((LoggingSuppressible) t).isLoggingSuppressed());
            if (t != null && !withTrace) {
                line.append(" (").append(t).append(')');
            }
            synchronized (System.err) {
                System.err.println(line);
                if (withTrace) {
                    t.printStackTrace(System.err);
                }
            }
        } catch (Throwable ignored) {
            // Logging must never disturb the caller.
        }
    }
}
