/*
 * Static helpers for the snapshot code: mapping Java classes to snapshot type definitions,
 * deciding which values count as simple, iterating member values and array elements, and reading
 * selected reflective fields of listeners. typeFor and classTypeFor pick a definition by testing
 * the class in a fixed order, so a class matching several tests gets the first match.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.list.RList;
import com.lucanet.base.collection.map.RMap;
import com.lucanet.base.collection.map.WMap;
import com.lucanet.binding.collection.list.W_ObservableList;
import com.lucanet.binding.collection.map.W_ObservableMap;
import com.lucanet.binding.collection.set.W_ObservableSet;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_reflection.IMDBAndServletInternalReflectionUtil;
import ln.base_util.IteratorUtil;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.ObjectGraphMember;
import ln.imdb.snapshot.api.Type;

public class SnapshotUtil {
	static final int KIND_ONE = 1;
	static final int KIND_TWO = 2;
	static final int KIND_THREE = 3;

	static final class TypeCodes {
		static final byte NULL = 16;
		static final byte BYTE = 17;
		static final byte SHORT = 18;
		static final byte INT = 19;
		static final byte FLOAT = 20;
		static final byte LONG = 21;
		static final byte DOUBLE = 22;
		static final byte STRING = 23;
		static final byte REFERENCE = 28;
		static final byte typeCode29 = 29;
		static final byte BOOLEAN = 51;
		static final byte CHAR = 52;
		static final byte typeCode53 = 53;
		static final byte typeCode54 = 54;
		static final byte CLASS = 55;
		static final byte DATA = 56;
		static final byte DATA_TYPE = 57;
	}

	private SnapshotUtil() {
	}

	static boolean hasDelegate(Object wrapper) {
		return IMDBAndServletInternalReflectionUtil.hasFieldValue(wrapper, "delegate");
	}

	/**
	 * The field list is read once when the iterator is built; each next looks up the member's
	 * value by that field's name, in field order.
	 */
	static Iterator<Object> memberValueIterator(final ObjectGraphMember member, final TypeRegistry registry) {
		return new Iterator<Object>() {
			@Override
			public boolean hasNext() {
				return index < fields.size();
			}

			@Override
			public Object next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return member.getMemberValue(fields.get(index++).propName().get());
			}

			RList<Field> fields =  member.getObjectGraphMemberFieldInformation(registry);
			int index;
		};
	}

	/**
	 * Order matters: interfaces, then simple values, then enums; a class whose superclass is an
	 * enum, such as an enum constant with its own body, resolves to the enum's type, so both share
	 * one registry entry.
	 */
	static Type typeFor(TypeRegistry registry, Class type) {
		if (type.isInterface()) {
			return new InterfaceDefinition(registry, type);
		} else if (isSimpleValue(type)) {
			return new PrimitiveClassDefinition(registry, type);
		} else if (type.isEnum()) {
			return new EnumClassDefinition(registry, type);
		} else if (type.getSuperclass() != null && type.getSuperclass().isEnum()) {
			// all declared enum values with a more specific class will be encoded as the enum class
			return registry.getOrCreateType(type.getSuperclass());
		}
		return classTypeFor(registry, type);
	}

	/**
	 * An abstract List implementation becomes a list definition because the List test comes first;
	 * only a plain Object reaches the last definition, and any other concrete class fails.
	 */
	static ClassDefinitionBase classTypeFor(TypeRegistry registry, Class claz) {
		if (List.class.isAssignableFrom(claz)) {
			return new ListClassDefinitionImpl(registry, claz);
		} else if (claz.isArray()) {
			return new ArrayClassDefinition(registry, claz);
		} else if (Set.class.isAssignableFrom(claz)) {
			return new SetClassDefinitionImpl(registry, claz);
		} else if (Map.class.isAssignableFrom(claz)) {
			return new MapClassDefinitionImpl(registry, claz);
		} else if (ObjectGraphMember.class.isAssignableFrom(claz)) {
			return new DefaultObjectClassDefinition(registry, claz);
		} else if (Modifier.isAbstract(claz.getModifiers())) {
			return new AbstractClassDefinition(registry, claz);
		} else if (Object.class.equals(claz)) {
			return new PlainObjectClassDefinition(registry, claz);
		} else {
			throw new IllegalArgumentException("unknown type: " + claz.getName());
		}
	}

	static boolean isNullOrSimple(final Object value) {
		// Null counts as simple.
		return value == null || isSimpleValue(value.getClass());
	}

	/**
	 * Primitives, Data, DataType, String and Class types are simple, as are the eight boxed
	 * wrapper types, matched by exact class name.
	 */
	private static boolean isSimpleValue(final Class<?> clazz) {
		if (clazz.isPrimitive()) {
			return true;
		} else if (Data.class.isAssignableFrom(clazz)) {
			return true;
		} else if (DataType.class.isAssignableFrom(clazz)) {
			return true;
		} else if (String.class.equals(clazz)) {
			return true;
		} else if (Class.class.isAssignableFrom(clazz)) {
			return true;
		}
		switch (clazz.getName()) {
			case "java.lang.Boolean":
			case "java.lang.Character":
			case "java.lang.Byte":
			case "java.lang.Short":
			case "java.lang.Integer":
			case "java.lang.Long":
			case "java.lang.Float":
			case "java.lang.Double":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Climbs the superclass chain, so subclasses of an enum also count, as do the snapshot's own
	 * enum definition and instance types.
	 */
	static boolean isEnumLike(final Class<?> clazz) {
		if (clazz.isEnum()) {
			return true;
		} else if (clazz.getSuperclass() != null && isEnumLike(clazz.getSuperclass())) {
			return true;
		} else if (EnumClassDefinition.class.isAssignableFrom(clazz)) {
			return true;
		} else if (EnumInstance.class.isAssignableFrom(clazz)) {
			return true;
		}
		return false;
	}

	/**
	 * Collection instances give their own value map; for anything else a new map is built, empty
	 * unless the object is an anonymous class or an observable collection.
	 */
	public static RMap<String, Object> getFilteredValueMapForProperty(final Object listener) {
		if (listener instanceof CollectionInstanceBase) {
			return ((CollectionInstanceBase) listener).getValueMap();
		}
		
		WMap<String, Object> result = WMap.of();
		if(listener.getClass().isAnonymousClass()) {
			// Anonymous classes keep their outer instance in the synthetic field this$0; whatever
			// value the lookup returns is stored.
			result.force("this$0", IMDBAndServletInternalReflectionUtil.getFieldValue(listener, "this$0"));
		}
		if (isObservableCollection(listener)) {
			Object delegate = IMDBAndServletInternalReflectionUtil.getFieldValue(listener, "listener");
			// The listener entry is added only when it is non-null.
			if (delegate != null) {
				result.force("listener", delegate);
			}
		}
		return result;
	}

	private static Class firstNonNullClass(final Object array) {
		int arrayLength = Array.getLength(array);
		for (int i = 0; i < arrayLength; i++) {
			Object currentObject = Array.get(array, i);
			if (currentObject != null) {
				return currentObject.getClass();
			}
		}
		return null;
	}

	/**
	 * An array with no non-null element, including an empty one, yields nothing; otherwise every
	 * element is returned, nulls included, so [null, "a", null] yields null, "a", null.
	 */
	static Iterator<Object> arrayIterator(final Object array) {
		Class clazz = firstNonNullClass(array);
		if (clazz == null) {
			return IteratorUtil.getEmptyIterator();
		}
		return new Iterator<Object>() {
			@Override
			public boolean hasNext() {
				return index < length;
			}

			@Override
			public Object next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return Array.get(array, index++);
			}

			final int length = Array.getLength(array);
			int index;
		};
	}

	private static boolean isObservableCollection(final Object object) {
		return object instanceof W_ObservableList
				|| object instanceof W_ObservableSet
				|| object instanceof W_ObservableMap;
	}
}
