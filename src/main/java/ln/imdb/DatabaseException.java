/*
 * Checked database exception that carries a message and an optional cause, plus an optional error
 * code, an optional error object and a flag that suppresses its logging. Every constructor funnels
 * into the five-argument one. The flag defaults to false, and the code and the object default to
 * null.
 */
package ln.imdb;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;
import ln.base_lang.ErrorCodeOwner;
import ln.base_log.LoggingSuppressible;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used by the database implementation internal to wrap and propagate any exception that may occur in the
 * implementation. Dont throw this one on your own (execptions from other libs such as ln_io can be wrapped).
 */
public class DatabaseException extends LNCheckedException implements ErrorCodeOwner, LoggingSuppressible {
	private final String errorCode;
	private final Object errorObject;
	private final boolean loggingSuppressed;

	/**
	 * Derives the message from exc through LNException and keeps exc as the cause.
	 */
	public DatabaseException(@NotNull Exception exc) {
		this(LNException.getMessageDataFrom(exc), exc);
	}

	/**
	 * Same for any Throwable, but uses LNException's target message data. An argument whose static
	 * type is Exception selects the overload above at compile time.
	 */
	public DatabaseException(@NotNull Throwable t) {
		this(LNException.getTargetMessageData(t), t);
	}

	public DatabaseException(@NotNull Data<?> message) {
		this(message, null, false);
	}

	/**
	 * The only shorter chain that sets loggingSuppressed; it does so without a cause or an error
	 * code.
	 */
	public DatabaseException(@NotNull Data<?> message, @Nullable Object errorObject, boolean loggingSuppressed) {
		this(message, null, null, errorObject, loggingSuppressed);
	}

	public DatabaseException(@NotNull Data<?> message, @Nullable Throwable cause) {
		this(message, cause, null, null);
	}

	public DatabaseException(@NotNull Data<?> message, @Nullable String errorCode) {
		this(message, null, errorCode, null);
	}

	public DatabaseException(@NotNull Data<?> message, @Nullable Throwable cause, @Nullable String errorCode, @Nullable Object errorObject) {
		this(message, cause, errorCode, errorObject, false);
	}

	public DatabaseException(@NotNull Data<?> message, @Nullable Throwable cause, @Nullable String errorCode, @Nullable Object errorObject,
	                         boolean loggingSuppressed) {
		super(message, cause);
		this.errorCode = errorCode;
		this.errorObject = errorObject;
		this.loggingSuppressed = loggingSuppressed;
	}

	@Nullable
	public String getErrorCode() {
		return this.errorCode;
	}

	@Nullable
	public Object getErrorObject() {
		return this.errorObject;
	}

	public boolean isLoggingSuppressed() {
		return this.loggingSuppressed;
	}
}
