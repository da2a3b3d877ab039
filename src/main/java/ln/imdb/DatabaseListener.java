/*
 * Notification interface for changes to the set of databases. Each Event records its type, the
 * current model key, the base module IMDB and an index, plus the old key of a renamed database and
 * a collection of module keys. Events can only be built through the static factory methods,
 * because the constructor is private.
 */
package ln.imdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import ln.imdb.module.ModuleKey;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.Nullable;

/**
 * Listens to databases being added, changed, renamed or deleted.
 */
public interface DatabaseListener {
	void imdbManagerChanged(Event event);

	class Event {
		private final Type type;
		private final ModelKey modelKey;
		private final ModelKey oldModelKey;
		private final ModuleIMDB baseModuleIMDB;
		private final int index;
		private Collection<ModuleKey> listOfDeletedModules;

		private Event(Type type, ModelKey modelKey, ModuleIMDB baseModuleIMDB, @Nullable ModelKey oldModelKey, int index,
				@Nullable Collection<ModuleKey> listOfDeletedModules) {
			this.type = type;
			this.baseModuleIMDB = baseModuleIMDB;
			this.oldModelKey = oldModelKey;
			this.modelKey = modelKey;
			this.index = index;
			// A null collection becomes an empty mutable LinkedList, so getListOfDeletedModules
			// never returns null. A collection that is passed in is stored as given, not copied.
			if(listOfDeletedModules == null) {
				this.listOfDeletedModules = new LinkedList<>();
			} else {
				this.listOfDeletedModules = listOfDeletedModules;
			}

		}

		public static Event createAddedEvent(ModelKey modelKey, ModuleIMDB baseModuleIMDB, int index) {
			return new Event(Type.DATABASE_ADDED, modelKey, baseModuleIMDB, null, index, null);
		}

		public static Event createDeleteEvent(ModelKey modelKey, ModuleIMDB baseModuleIMDB, int index, Collection<ModuleKey> listOfDeletedModules) {
			return new Event(Type.DATABASE_DELETED, modelKey, baseModuleIMDB, null, index, listOfDeletedModules);
		}

		public static Event createRenamedEvent(ModelKey modelKey, ModuleIMDB baseModuleIMDB, int index, ModelKey oldModelKey) {
			return new Event(Type.DATABASE_RENAMED, modelKey, baseModuleIMDB, oldModelKey, index, null);
		}

		public static Event createChangedEvent(ModelKey modelKey, ModuleIMDB baseModuleIMDB, int index) {
			// Uses an immutable empty list, unlike the mutable list that the constructor creates
			// for null.
			return new Event(Type.DATABASE_CHANGED, modelKey, baseModuleIMDB, null, index, Collections.emptyList());
		}

		/**
		 * The changed module key goes into the same collection that getListOfDeletedModules
		 * returns, so for changed events that getter yields changed modules rather than deleted
		 * ones.
		 */
		public static Event createChangedEvent(ModelKey modelKey, ModuleIMDB baseModuleIMDB, int index, ModuleKey changedModuleKey) {
			Collection<ModuleKey> changedModules = new ArrayList<>();
			changedModules.add(changedModuleKey);
			return new Event(Type.DATABASE_CHANGED, modelKey, baseModuleIMDB, null, index, changedModules);
		}

		public Collection<ModuleKey> getListOfDeletedModules() {
			return this.listOfDeletedModules;
		}

		public int getIndex() {
			return this.index;
		}

		public Type getType() {
			return this.type;
		}

		/**
		 * This method returns the old model key, if the event has the renamed type.
		 * If the type is another one than renamed an exception is thrown.
		 *
		 * @return the old model key
		 */
		public ModelKey getOldModelKey() {
			if(this.type != Type.DATABASE_RENAMED) {
				throw new IllegalStateException("There is only an old model key when the database was renamed!");
			} else {
				return this.oldModelKey;
			}
		}

		public ModelKey getModelKey() {
			return this.modelKey;
		}

		public ModuleIMDB getBaseModuleIMDB() {
			return this.baseModuleIMDB;
		}

		public enum Type {
			DATABASE_ADDED,
			DATABASE_CHANGED,
			DATABASE_RENAMED,
			DATABASE_DELETED
		}
	}
}
