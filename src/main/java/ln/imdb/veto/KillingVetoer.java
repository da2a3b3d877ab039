package ln.imdb.veto;

import ln.base_data.uri.URI;
import ln.imdb.Persistent;

/**
 * this is an interface for all objects, which vetoes killing of other objects
 */
@Persistent
public interface KillingVetoer {

	/**
	 * This method adds objects to vetoedKilling objects, which this vetoer needs to prevent the killing of
	 * @param vetoedObjects the set to fill with vetoed killed object ids
	 */
	public void fillKillingVetos(final KillingVetoableSet vetoedObjects);

	public URI getIdentifier();
	
	/**
	 * notifies the current {@link DependencyManager} that this vetoer was modified
	 */
	public default void fireVetoerModified() {
		// Needs a manager set for this thread; otherwise DependencyManager.current throws
		// IllegalStateException.
		DependencyManager.current().vetoerModified(this);
	}
	
	public default void fireVetoerKilled() {
		DependencyManager.current().vetoerKilled(this);
	}
}
