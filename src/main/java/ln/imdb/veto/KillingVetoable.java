package ln.imdb.veto;

import ln.base_data.uri.URI;
import ln.imdb.Persistent;

/**
 * interface for objects, which want to provide Vetoing against killing it
 */
@Persistent
public interface KillingVetoable {

	/**
	 * @return identifier to identify the objects correctly
	 */
	public URI getIdentifier();

	/**
	 * deletes this entity
	 */
	public void delete();

	/**
	 * code to display on why this object is not deletable
	 * @return if null deletion is possible, otherwise it gives a reason why it is not possible.
	 */
	public default String getNotKillableErrorCode() {
		// Null means deletion is allowed; return a code to block it.
		return null;
	}
}
