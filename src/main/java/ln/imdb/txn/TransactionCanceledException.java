package ln.imdb.txn;

import java.util.Optional;

import ln.base_log.LoggingSuppressible;

import org.jetbrains.annotations.Nullable;

/**
 * Exception targeting on the case where the transaction has been cancelled by any reason.
 */
public class TransactionCanceledException extends RuntimeException implements LoggingSuppressible {

    /**
     * Reason of exception
     */
    @Nullable
    private final TransactionCancelCause cancelCause;

    /**
     * Constructor
     *
     * @param message
     *            Message text about the cancel cause.
     * @param cause
     *            Reason of exception
     */
    public TransactionCanceledException(String message, TransactionCancelCause cause) {
        super(message);
        // The cause may be null and is kept as given.
        this.cancelCause = cause;
    }

    /**
     * Gets the exception reason.
     *
     * @return The cause of exception, empty if cause was not set
     */
    public Optional<TransactionCancelCause> getCancelCause() {
        // A null cause becomes Optional.empty(), so callers never get null from this method.
        return Optional.ofNullable(cancelCause);
    }
}
