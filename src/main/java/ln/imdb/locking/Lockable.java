package ln.imdb.locking;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.imdb.util.LockingException;

public interface Lockable {

	/**
	 * this creates a {@link LockingException} for the given request of the given lockrequester specific for this
	 * instance
	 *
	 * @param requester the requester of the lock, caller should be aware of the states needed to return the correct exceptions
	 *
	 * @return this should return a {@link LockingException} for the given request of the given lockrequester specific for
	 *         this instance
	 */
	LockingException createLockingException(LockOwner requester);

	/**
	 * this creates a {@link LockingException} for the given request of the given lockrequester specific for this
	 * instance. If the object is blocked by a dependent object, the exception is wrapped into one explaining this.
	 *
	 * @param requester the requester of the lock, caller should be aware of the states needed to return the correct exceptions
	 * @param isBlockedResource whether the object is blocked by the lock of a dependent object
	 *
	 * @return a {@link LockingException} for the given request of the given lockrequester specific for this instance
	 */
	default LockingException createLockingException(LockOwner requester, boolean isBlockedResource) {
		// The specific exception is built first: its message is embedded in the wrapper, and the
		// exception becomes the wrapper's cause.
		LockingException le = createLockingException(requester);

		if (isBlockedResource) {
			// The German wrapper text states that a blocked dependent object locks this one. A
			// "Grund" line then carries the inner message.
			return new LockingException(UITextBlock.textDE(
					"%1\n" + "%2: %3").param("%1",
							UIText.DE("Das momentane Objekt ist durch die Blockierung eines abh\u00e4ngigen Objektes gesperrt."))
							.param("%2", UIText.DE("Grund")).param("%3",
									LNException.getMessageDataFrom(le)).build(), le);
		}

		// When not blocked, the specific exception is returned unwrapped.
		return le;
	}

	/**
	 * All Lockables need to be identifiable, default implementation of equals(Object) method works here!
	 *
	 * @see #equals(Object)
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * All Lockables need to be identifiable, default implementation of hashcode method works here!
	 *
	 * @see #hashCode()
	 */
	@Override
	int hashCode();
}
