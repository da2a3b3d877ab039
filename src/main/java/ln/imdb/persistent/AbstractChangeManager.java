package ln.imdb.persistent;

import java.util.Map;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.Revision;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.veto.RestrictedWriteAccess;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a default change manager for any {@link PersistentObject} with registering for changes and notification when
 * the data was written back to the database.
 *
 * @see Changes
 */
public abstract class AbstractChangeManager<K extends PersistentObject, V extends Changes<K>>
		implements ChangeManager<K> {

	/**
	 * Keyed by LNID, with at most one Changes per object; entries are removed once empty.
	 */
	private final Map<Integer, V> changesByID = new ConcurrentHashMap<Integer, V>();

	/**
	 * flushes all changes associated with the given object to the database during the coordinated pending commit phase
	 * of the transaction.
	 *
	 * @param revision revision to write to
	 */
	@Override
	public final void writeToDatabase(K pO, Revision revision) {
		V changes = getChanges(pO);
		if (changes != null) {
			changes.writeToDatabase(pO, revision);

			// Drops the entry once everything is written, so hasChanges then reports false for
			// this LNID.
			removeIfEmpty(pO, changes);
		} else {
			// Missing changes are only logged, not thrown; the finished callback below still runs.
			Logger.fatal(Text.valueOf("Registered changes for persistent object " + pO.getClass() + "[" + pO
					._ln_getLNID() + "] in " + revision +" but no changes were found!"));
		}

		writeToDatabaseFinished(pO);
	}

	@Override
	public final void clearChanges(K pO, Revision revision) {
		V changes = getChanges(pO);
		if (changes != null) {
			changes.clear(revision);

			removeIfEmpty(pO, changes);
		}
	}

	void removeIfEmpty(K pO, V changes) {
		if (changes.isEmpty()) {
			changesByID.remove(pO._ln_getLNID());
		}
	}

	/**
	 * returns the changes registered for the given {@link PersistentObject}, or null if there are none. Changes are
	 * removed from this map once they are empty after being written or cleared
	 */
	@Nullable
	protected final V getChanges(K pO) {
		return changesByID.get(pO._ln_getLNID());
	}

	/**
	 * registers the changes of the given object which need to be written to the database
	 */
	protected final void putChanges(K pO, V changes, Transaction txn) {
		// Non-write transactions are rejected before any access check or registration happens.
		if (!(txn instanceof WriteTransaction)) {
			throw new IllegalStateException("Persistent objects can only be modified within write transaction!");
		}

		// Check if the current CT is allowed to edit the given object.
		// We only check this when a modification is made to a persitent object
		checkWriteAccess(pO);

		// The object must already have an LNID; this is checked only when assertions are enabled.
		assert pO._ln_getLNID() != 0;

		// A second registration for the same LNID throws, but put has already replaced the old
		// changes in the map by then.
		V oldChanges = changesByID.put(pO._ln_getLNID(), changes);
		if (oldChanges != null) {
			throw new IllegalStateException("overwritten existing changes");
		}
	}

	/**
	 * callback after the changes of the given object were written to the database
	 */
	protected void writeToDatabaseFinished(K pO) {
	}

	boolean hasChanges(int lnid) {
		return changesByID.containsKey(lnid);
	}

	private void checkWriteAccess(K persistentObject) {
		// Objects that do not implement RestrictedWriteAccess are never refused here.
		if (persistentObject instanceof RestrictedWriteAccess && // Only classes implementing this interface can
																		// check permissions.
				!((RestrictedWriteAccess) persistentObject).allowsWriteAccess()) // Check permissions
			throw new IllegalStateException(String.format("You do not have permission to edit the object with OID '%s'!",
					((RestrictedWriteAccess) persistentObject).getID()));
	}
}
