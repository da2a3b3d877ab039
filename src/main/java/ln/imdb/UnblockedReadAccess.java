package ln.imdb;

import java.util.concurrent.Callable;

/**
 * An unblocked ReadAccess.
 */
public abstract class UnblockedReadAccess extends ReadAccess {

	/**
	 * Forge a UnblockedReadAccess from a callable, whose return value is set as the result.
	 *
	 * @param name The name of the operation
	 * @param operation The Callable that is executed to calculate the return value.
	 * @return A UnblockedReadAccess that computes the result upon execution.
	 */
	public static UnblockedReadAccess createUnblockedReadAccess(final String name, final Callable<?> operation) {
		// The callable's return value becomes the result; an exception from it propagates out of
		// execute.
		return new UnblockedReadAccess(name) {
			@Override
			protected void execute() throws Exception {
				setResult(operation.call());
			}
		};
	}

	/**
	 * Create a new instance of UnblockedReadAccess with the given name, with unblocked access enabled.
	 *
	 * @param name The name of the operation
	 */
	protected UnblockedReadAccess(final String name) {
		super(name);

		// Done in the constructor, so every instance, including subclasses, has unblocked access.
		enableUnblockedAccess();
	}


}
