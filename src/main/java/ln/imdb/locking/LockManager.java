/*
 * Keeps one owner per locked object in a concurrent map and checks lock requests against it. lock
 * and unlock use atomic map operations, so two owners racing for one object cannot both win.
 * checkLockedByOtherOwner scans every held lock for objects owned by the checked object, directly
 * or through a chain of owners.
 */
package ln.imdb.locking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.Nullable;

/**
 * The locks of one module: each locked object has one owner. A locked object that depends on its
 * owner object also blocks that owner, and the owner's owner, for every other lock owner.
 */
public final class LockManager {

	private final Map<Lockable, LockOwner> locks = new ConcurrentHashMap<>();

	/**
	 * Locks the object for the owner. Locking it again for the same owner does nothing.
	 *
	 * @throws LockingException if another owner holds the lock
	 */
	public void lock(Lockable lockable, LockOwner owner) throws LockingException {
		// putIfAbsent returns the previous holder, or null if this call took the lock; comparing
		// with equals lets the same owner lock twice.
		LockOwner holder = locks.putIfAbsent(lockable, owner);
		if (holder != null && !holder.equals(owner)) {
			throw lockable.createLockingException(owner);
		}
	}

	/**
	 * Removes the owner's lock; a lock of another owner stays.
	 */
	public void unlock(Lockable lockable, LockOwner owner) {
		// The two-argument remove deletes the entry only if it still maps to this owner.
		locks.remove(lockable, owner);
	}

	@Nullable
	public LockOwner getLockOwner(Lockable lockable) {
		return locks.get(lockable);
	}

	/**
	 * Fails if another owner than the requester locked the object itself, or, unless blocking locks
	 * are ignored, an object depending on it. Needs a transaction to follow the owners.
	 */
	public void checkLockedByOtherOwner(Lockable lockable, @Nullable LockOwner requester, boolean ignoreBlockingLock) throws LockingException {
		// A null requester matches no holder, so any lock on the object fails the check.
		LockOwner holder = locks.get(lockable);
		if (holder != null && !holder.equals(requester)) {
			throw lockable.createLockingException(requester, false);
		}
		if (ignoreBlockingLock) {
			return;
		}
		for (Map.Entry<Lockable, LockOwner> lock : locks.entrySet()) {
			if (lock.getValue().equals(requester) || !(lock.getKey() instanceof SingleReferencedPersistentObject)) {
				continue;
			}
			PersistentObject<?> owner = ((SingleReferencedPersistentObject) lock.getKey()).getOwner();
			// Example: a locked C owned by B, which is owned by A, blocks a check on A by anyone
			// else: the walk visits B, then A, and throws; it stops at the first owner that is not
			// single-referenced.
			while (owner != null) {
				if (owner.equals(lockable)) {
					throw lockable.createLockingException(requester, true);
				}
				owner = owner instanceof SingleReferencedPersistentObject ? ((SingleReferencedPersistentObject) owner).getOwner() : null;
			}
		}
	}
}
