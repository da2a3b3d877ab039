package ln.imdb.persistent;

import ln.imdb.Revision;

/**
 * Changes for simple persistent objects.
 *
 * @param <E> type of persistent object
 * @see AbstractChangeManager
 */
public interface Changes<E extends PersistentObject> {

	/**
	 * flushes all changes associated with the given object to the database during the coordinated pending commit phase of
	 * the transaction.
	 *
	 * @param persistentObject persisted object
	 */
	public void writeToDatabase(E persistentObject, Revision pendingRevision);

	/**
	 * Once this returns true after writing or clearing, AbstractChangeManager drops the object's
	 * entry.
	 */
	boolean isEmpty();

	void clear(Revision pendingRevision);
}
