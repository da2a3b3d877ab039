package ln.imdb.snapshot.impl;

/**
 * Callback for Snapshot creation.
 */
public interface SnapshotListener {
	/**
	 * Called when the creation has been finished.
	 */
	void creationFinished();

}
