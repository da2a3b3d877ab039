/*
 * Caches, per class, the reflective fields that take part in snapshots and the snapshot Field
 * descriptors built from them. getSnapshotFields walks a class and its superclasses up to Object,
 * takes each level's persistent fields from getPersistentFields and registers each field's type in
 * the given snapshot. Both caches are static and guarded by the class monitor, which the nested
 * call from getSnapshotFields into getPersistentFields re-enters.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.list.RList;
import com.lucanet.base.collection.list.WList;

import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SnapshotFieldCache {
	/**
	 * Each list holds only the fields declared by that exact class, not inherited ones, and the
	 * cached list itself is handed to every caller.
	 */
	private static final Map<Class<?>, List<java.lang.reflect.Field>> persistentFieldCache = new HashMap<>();
	private static final Map<Class<?>, RList<Field>> snapshotFieldCache = new HashMap<>();
	/** The snapshot whose types the cached fields of each class carry. */
	private static final Map<Class<?>, Snapshot> snapshotOfFieldCache = new HashMap<>();

	static synchronized List<java.lang.reflect.Field> getPersistentFields(Class<?> clazz) {
		List<java.lang.reflect.Field> result = persistentFieldCache.get(clazz);
		if (result == null) {
			result = collectPersistentFields(clazz);
			persistentFieldCache.put(clazz, result);
		}
		return result;
	}

	static synchronized RList<Field> getSnapshotFields(Snapshot snapshot, Class<?> clazz) {
		RList<Field> result = snapshotFieldCache.get(clazz);
		// Only one snapshot per class is remembered, compared by identity, so asking with another
		// snapshot rebuilds the list and replaces the entry.
		if (result == null || snapshotOfFieldCache.get(clazz) != snapshot) {
			result = collectSnapshotFields(snapshot, clazz);
			snapshotFieldCache.put(clazz, result);
			snapshotOfFieldCache.put(clazz, snapshot);
		}
		return result;
	}

	private static List<java.lang.reflect.Field> collectPersistentFields(Class clazz) {
		List<java.lang.reflect.Field> fields = new LinkedList<>();
		for (java.lang.reflect.Field field : AccessController.doPrivileged((PrivilegedAction<java.lang.reflect.Field[]>) clazz::getDeclaredFields)) {
			if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !isTransientField(field)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * A field is excluded when it, or its declared type, any superclass of that type or any
	 * interface reached from them carries Transient; a primitive type ends the walk at once,
	 * having no superclass or interfaces.
	 */
	private static boolean isTransientField(java.lang.reflect.Field field) {
		if (field.isAnnotationPresent(Transient.class)) {
			return true;
		}
		Deque<Class<?>> typeBuffer = new LinkedList<>();
		typeBuffer.add(field.getType());
		while (!typeBuffer.isEmpty()) {
			Class<?> currentType = typeBuffer.removeFirst();
			if (currentType.isAnnotationPresent(Transient.class)) {
				return true;
			}
			if (currentType.getSuperclass() != null) {
				typeBuffer.add(currentType.getSuperclass());
			}
			typeBuffer.addAll(Arrays.asList(currentType.getInterfaces()));
		}
		return false;
	}

	private static RList<Field> collectSnapshotFields(Snapshot snapshot, Class clazz) {
		WList<Field> fields = WList.of();
		Class currentType = clazz;
		// Subclass fields come before superclass fields: for B extends A, with y declared in B and
		// x in A, the result is [y, x].
		while (!currentType.equals(Object.class)) {
			List<java.lang.reflect.Field> persistentFields = getPersistentFields(currentType);
			for (java.lang.reflect.Field field : persistentFields) {
				fields.inject(AccessController.doPrivileged((PrivilegedAction<Field>) () -> toSnapshotField(field, snapshot)));
			}
			currentType = currentType.getSuperclass();
		}
		return fields;
	}

	private static Field toSnapshotField(java.lang.reflect.Field field, Snapshot snapshot) {
		field.setAccessible(true);
		return new Field(field.getName(), snapshot.getOrCreateType(field.getType()));
	}
}
