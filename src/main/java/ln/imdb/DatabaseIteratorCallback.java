/*
 * Callback called for each persistent object during an iteration, with a name that identifies it.
 * NOTHING ignores each object, and create adapts a Consumer under the given name.
 */
package ln.imdb;

import java.util.function.Consumer;

import ln.imdb.persistent.PersistentObject;

public interface DatabaseIteratorCallback {
	DatabaseIteratorCallback NOTHING = new DatabaseIteratorCallback() {
		public void handleObject(PersistentObject<?> obj) {
		}

		public String getName() {
			return "countPersistentObjects";
		}
	};

	static DatabaseIteratorCallback create(final String name, final Consumer<PersistentObject<?>> callback) {
		return new DatabaseIteratorCallback() {
			public void handleObject(PersistentObject<?> obj) {
				callback.accept(obj);
			}

			public String getName() {
				return name;
			}
		};
	}

	void handleObject(PersistentObject<?> obj);

	String getName();
}
