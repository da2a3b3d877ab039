package ln.imdb.veto;

/**
 * interface for any {@link ln.imdb.persistent.PersistentObject} which can decide who is allowed to change its members.
 */
public interface RestrictedWriteAccess {
	/**
	 * a method to test you are allow to perform the changes you want.
	 * @return true if changes are allowed, false if the changes are not allowed
	 */
	boolean allowsWriteAccess();
	
	/**
	 * @return the ID
	 */
	long getID();
}
