/*
 * Checked locking exception built from Data messages or another exception. It is marked
 * LoggingSuppressible and can be turned into an unchecked IllegalStateException that keeps its
 * message and has this exception as its cause.
 */
package ln.imdb.util;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;
import ln.base_log.LoggingSuppressible;

import org.jetbrains.annotations.NotNull;

public class LockingException extends LNCheckedException implements LoggingSuppressible {
    public LockingException() {
        super();
    }

    public LockingException(final @NotNull Data message) {
        super(message);
    }

    public LockingException(final @NotNull Data message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The message Data comes from LNException.getMessageDataFrom(e), and e is kept as the cause.
     */
    public LockingException(final Exception e) {
        super(LNException.getMessageDataFrom(e), e);
    }

    public RuntimeException createRuntimeException() {
        return new IllegalStateException(getMessage(), this);
    }
}
