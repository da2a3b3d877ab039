/*
 * Single-method callback interface; newLockAcquired takes no arguments and returns nothing.
 */
package ln.imdb.locking;

public interface LockListener {

	public void newLockAcquired();

}
