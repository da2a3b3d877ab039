/*
 * Checked wrapper for a failure during database access; the wrapped throwable serves both as the
 * cause and as the target exception.
 */
package ln.imdb;

import ln.base_util.TargetExceptionOwner;

public class DatabaseAccessException extends Exception implements TargetExceptionOwner {
	public DatabaseAccessException(Throwable t) {
		super(t);
	}

	public DatabaseAccessException(Throwable t, String message) {
		super(t.getClass().getName() + ": " + message, t);
	}

	public Throwable getTargetException() {
		return this.getCause();
	}
}
