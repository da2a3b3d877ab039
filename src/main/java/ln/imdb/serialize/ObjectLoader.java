/*
 * Loads an object after first attaching this loader's owner to it through
 * SingleReferencedPersistentObject; subclasses supply the owner and do the actual loading in
 * doLoad.
 */
package ln.imdb.serialize;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;

public abstract class ObjectLoader {

	public final void load(final Object object) {
		SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, getOwner());
		doLoad(object);
	}

	public abstract void doLoad(Object object);

	public abstract PersistentObject getOwner();

	public abstract boolean pendingReferencesAllowed();
}
