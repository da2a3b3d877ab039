/*
 * Per-object callback for an iteration that also receives each object's owner information; create
 * wraps a BiConsumer under a given name, which getName returns.
 */
package ln.imdb;

import java.util.function.BiConsumer;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.util.PersistentObjectOwnerInformation;

public interface DatabaseOwnerIteratorCallback {
	static DatabaseOwnerIteratorCallback create(final String name, final BiConsumer<PersistentObject<?>, PersistentObjectOwnerInformation> callback) {
		return new DatabaseOwnerIteratorCallback() {
			public void handleObject(PersistentObject<?> obj, PersistentObjectOwnerInformation owner) {
				callback.accept(obj, owner);
			}

			public String getName() {
				return name;
			}
		};
	}

	void handleObject(PersistentObject<?> obj, PersistentObjectOwnerInformation owner);

	String getName();

}
