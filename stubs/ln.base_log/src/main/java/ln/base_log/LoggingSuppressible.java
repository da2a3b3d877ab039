package ln.base_log;

/**
 * Stand-in for the base library's LoggingSuppressible: a throwable whose stack trace the Logger leaves out
 * while isLoggingSuppressed() is true.
 */
public interface LoggingSuppressible {

    default boolean isLoggingSuppressed() {
        return true;
    }
}
