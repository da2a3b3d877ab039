package ln.imdb.veto;

/**
 * Provides access to manager for {@link KillingVetoable}s/{@link KillingVetoer}.
 */
public abstract class DependencyManager {

	/**
	 * One manager per thread; current() throws until init has run on this thread, and again after
	 * destroy.
	 */
	private static final ThreadLocal<DependencyManager> threadManager = new ThreadLocal<>();

	/**
	 * sets the manager for the current thread.
	 */
	protected static void init(final DependencyManager manager) {
		threadManager.set(manager);
	}
	
	/**
	 * @return the manager for current thread 
	 */
	public static DependencyManager current() {
		DependencyManager ret = threadManager.get();
		if (ret == null) {
			throw new IllegalStateException("currently no DependencyManager");
		}
		return ret;
	}
	
	protected static void destroy() {
		threadManager.remove();
	}

	protected abstract void vetoerKilled(final KillingVetoer vetoer);

	protected abstract void vetoerModified(final KillingVetoer vetoer);

	/**
	 * Called with the object about to be killed.
	 */
	public abstract void checkKillingVetoedAndThrow(final KillingVetoable killingVetoableObject);
}
