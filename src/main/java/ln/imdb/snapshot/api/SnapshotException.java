/*
 * Checked exception that wraps a cause; thrown when objects or snapshots are created or read.
 */
package ln.imdb.snapshot.api;

public class SnapshotException extends Exception {

    public SnapshotException(Throwable e) {
        super(e);
    }
}
