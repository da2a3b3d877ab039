package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.list.RList;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_util.HessianCompression;
import ln.base_util.IteratorUtil;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.GenericInstance;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.MapInstance;
import ln.imdb.snapshot.api.ObjectGraphMember;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.SuperClassOwner;
import ln.imdb.snapshot.api.Type;
import ln.imdb.snapshot.api.WritableMapInstance;

import org.jetbrains.annotations.Nullable;

public class SnapshotCreator
{
	/**
	 * One snapshot instance per Java object identity, shared by every place that references the
	 * object.
	 */
	private final Map<Object, Instance> instancesByIdentity = new IdentityHashMap<>();
	private final Map<Object, Integer> idsByIdentity = new IdentityHashMap<>();

	/**
	 * Holds set and map owners waiting for an element or key instance; it must be empty when the
	 * walk ends.
	 */
	private final PendingReferences referenceTable = new PendingReferences();

	/**
	 * Create Snapshot.
	 * 
	 * @param root
	 *            root.
	 * @return Snapshot.
	 */
	public static Snapshot createSnapshot(ObjectGraphMember root)
	{
		try {
			// With both streams null, an in-memory snapshot is built in the registry instead of
			// writing data.
			return new SnapshotCreator().buildSnapshot(root, null, null);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Persist object tree.
	 * 
	 * @param root
	 *            root.
	 * @param dataResult
	 *            data result.
	 * @param typeResult
	 *            type result.
	 * @throws IOException
	 *             exception.
	 */
	public static void persistObjects(ObjectGraphMember root, OutputStream dataResult, OutputStream typeResult) throws IOException
	{
		// Closing the GZIP streams writes their trailers; the try block closes both even when
		// writing fails.
		try (GZIPOutputStream dataOut = new GZIPOutputStream(dataResult); OutputStream typeOut = new GZIPOutputStream(typeResult))
		{
			new SnapshotCreator().buildSnapshot(root, dataOut, typeOut);
		}
	}

	/**
	 * Persist Snapshot.
	 * 
	 * @param snapshot
	 *            Snapshot.
	 * @param dataOut
	 *            data result.
	 * @param typeOut
	 *            type result.
	 * @throws IOException
	 *             exception.
	 */
	public static void persistSnapshot(Snapshot snapshot, OutputStream dataOut, OutputStream typeOut) throws IOException
	{
		try (GZIPOutputStream data = new GZIPOutputStream(dataOut); OutputStream type = new GZIPOutputStream(typeOut))
		{
			new SnapshotCreator().buildSnapshot(snapshot.getRoot(), data, type);
		}
	}

	/** Instances are created by the static methods only. */
	private SnapshotCreator()
	{
		// instances only.
	}

	/**
	 * Write Hessian version.
	 * 
	 * @param out
	 *            stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeVersion(final OutputStream out) throws IOException
	{
		// Both the data and the type stream start with this version number.
		HessianCompression.writeInt(out, 3); // version
	}

	/**
	 * Integrity check.
	 */
	private void checkNoPendingReferences()
	{
		if (!referenceTable.isEmpty()) {
			throw new IllegalStateException("pending references found");
		}
	}

	/**
	 * Build up a snapshot.
	 * 
	 * @param root
	 *            root.
	 * @param dataOut
	 *            data result.
	 * @param typeOut
	 *            type result or <code>null</code> if <code>dataOut</code> is <code>null</code>.
	 * @return Snapshot.
	 * @throws IOException
	 *             exception.
	 */
	private Snapshot buildSnapshot(final ObjectGraphMember root, @Nullable final OutputStream dataOut, @Nullable final OutputStream typeOut) throws IOException
	{
		TypeRegistry registry = new TypeRegistry();

		ClassNameByteMapper byteMapper = new ClassNameByteMapper();

		if (dataOut != null) {
			writeVersion(dataOut);
		}
		if (typeOut != null) {
			writeVersion(typeOut);
		}

		// Items are taken from the front of a FIFO queue, so the graph is walked breadth first and
		// the root is processed first.
		List<Object> queue = new LinkedList<Object>();
		queue.add(root);

		// note: here we must use identity equals.
		Map<Object, Object> visited = new IdentityHashMap<>();

		Set<String> alreadyWrittenRootTypes = new HashSet<>();

		boolean first = true;
		while (!queue.isEmpty()) {
			Object currentObject = queue.remove(0);

			// if there is already an instance in the identity map, continue.
			if (visited.put(currentObject, currentObject) != null) {
				continue;
			}

			// Snapshot instances carry their own type. Plain objects are typed from their Java
			// class through the registry.
			Type type = null;
			if (currentObject instanceof Instance) {
				type = ((Instance) currentObject).getClazz();
			} else {
				type = registry.getOrCreateType(currentObject.getClass());
			}

			if (dataOut != null) {
				// This must run before writeObjectData, because the data record refers to the type
				// by the two mapping bytes created here.
				writeTypeTree(alreadyWrittenRootTypes, type, typeOut, byteMapper);
				writeObjectData(currentObject, type, dataOut, typeOut, alreadyWrittenRootTypes, byteMapper, registry);
			} else {
				Instance instance = fillInstance(registry, currentObject);
				// Set elements and map keys met before this object was processed were parked in
				// referenceTable under this id. They are attached to their owners now.
				referenceTable.resolvePending(instance.getId().intValue(), instance);

				if (first) {
					// The first object taken from the queue is the root, so the root must yield an
					// ObjectInstance or this cast fails.
					registry.setRoot((ObjectInstance) instance);
					first = false;
				}
			}

			enqueueReferences(currentObject, queue, registry);
		}

		// Anything still pending here is a set element or map key whose object never reached the
		// queue.
		checkNoPendingReferences();

		// The registry is returned as the snapshot in both modes. It only holds the filled
		// instances when no streams were given.
		return registry;
	}

	/**
	 * Enqueue other object graph member to the work list.
	 * 
	 * @param currentObject
	 *            currently worked object.
	 * @param queue
	 *            work list.
	 * @param registry
	 *            registry with definitions.
	 */
	private void enqueueReferences(final Object currentObject, final List<Object> queue, final TypeRegistry registry)
	{
		// A Collection or Map that also implements ObjectGraphMember is walked as a collection or
		// map, not through its members.
		if (currentObject instanceof Collection) {
			Iterator<?> it = ((Collection<?>) currentObject).iterator();
			it = filterReferences(it);
			it.forEachRemaining(queue::add);
		} else if (currentObject.getClass().isArray()) {
			Iterator<?> it = SnapshotUtil.arrayIterator(currentObject);
			it = filterReferences(it);
			it.forEachRemaining(queue::add);
		} else if (currentObject instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) currentObject;

			// Keys are enqueued before values, so a map's keys are reached no later than its
			// values.
			Iterator<?> keyIt = map.keySet().iterator();
			keyIt = filterReferences(keyIt);
			keyIt.forEachRemaining(queue::add);

			Iterator<?> valueIt = map.values().iterator();
			valueIt = filterReferences(valueIt);
			valueIt.forEachRemaining(queue::add);

		} else if (currentObject instanceof ObjectGraphMember) {
			ObjectGraphMember instance = (ObjectGraphMember) currentObject;
			Iterator<?> it = SnapshotUtil.memberValueIterator(instance, registry);
			it = filterReferences(it);
			it.forEachRemaining(queue::add);
		} else if (SnapshotUtil.isEnumLike(currentObject.getClass())) {
			// is enum do nothing.
		} else {
			// Any object that is none of the handled kinds stops the whole snapshot.
			throw new IllegalStateException("unknown object graph type '" + currentObject.getClass().getName() + "'");
		}
	}

	/**
	 * Write the type data.
	 * 
	 * @param alreadyWrittenRootTypes
	 *            already written types.
	 * @param type
	 *            type to write.
	 * @param typeOut
	 *            stream of data.
	 */
	private void writeTypeTree(Set<String> alreadyWrittenRootTypes, Type type, OutputStream typeOut, ClassNameByteMapper byteMapper) throws IOException
	{
		// The name is recorded before recursing, so types that refer to each other through fields
		// terminate. Dependencies are written before the type itself, except where a cycle leads
		// back to a type already in progress.
		if (!alreadyWrittenRootTypes.add(type.propJavaClassName().get())) {
			return;
		}

		if (type instanceof SuperClassOwner) {
			Type typeSuperClass = ((SuperClassOwner) type).propSuperClass().get();
			if (typeSuperClass != null) {
				writeTypeTree(alreadyWrittenRootTypes, typeSuperClass, typeOut, byteMapper);
			}
		}

		if (type instanceof FieldClassDefinition) {
			RList<Field> fields = ((FieldClassDefinition) type).getFields();
			for (Field field : fields) {
				Type inner = field.getType();
				writeTypeTree(alreadyWrittenRootTypes, inner, typeOut, byteMapper);
			}
		}

		for (Interface intface : type.propInterfaces()) {
			writeTypeTree(alreadyWrittenRootTypes, intface, typeOut, byteMapper);
		}

		// Each type definition is written once per stream, so getNextByteMapping is called once
		// per class name.
		writeTypeDefinition((TypeBase) type, typeOut, byteMapper);
	}

	/**
	 * Write type definition to the stream. Stream must be compressed.
	 * 
	 * @param type
	 *            type to write.
	 * @param stream
	 *            stream to write to.
	 * @throws IOException
	 *             exception.
	 */
	private void writeTypeDefinition(final TypeBase type, final OutputStream stream, ClassNameByteMapper byteMapper) throws IOException
	{
		// The record holds: name, two mapping bytes, class type, interface count and names, then a
		// super class name only for SuperClassOwner (empty when there is none), then field count
		// and name/type pairs only for FieldClassDefinition. Readers must mirror these conditions.
		String javaClassName = type.propJavaClassName().get();
		HessianCompression.writeString(stream, javaClassName);

		byte[] resultBytes = byteMapper.getNextByteMapping(javaClassName);

		stream.write(resultBytes[0]);
		stream.write(resultBytes[1]);

		HessianCompression.writeString(stream, type.getClassType().name());

		// process interfaces
		HessianCompression.writeInt(stream, type.propInterfaces().size());
		for (Interface intface : type.propInterfaces()) {
			HessianCompression.writeString(stream, intface.propJavaClassName().get());
		}

		// process super class
		if (type instanceof SuperClassOwner) {
			Type typeSuperClass = ((SuperClassOwner) type).propSuperClass().get();
			HessianCompression.writeString(stream, (typeSuperClass == null) ? "" : typeSuperClass.propJavaClassName().get());
		}

		if (type instanceof FieldClassDefinition) {
			RList<Field> fields = ((FieldClassDefinition) type).getFields();
			HessianCompression.writeInt(stream, fields.size());
			// process field data
			for (Field field : fields) {
				HessianCompression.writeString(stream, field.propName().get());
				HessianCompression.writeString(stream, field.getType().propJavaClassName().get());
			}
		}
	}

	/**
	 * Create a new instance.
	 * 
	 * @param object
	 *            object represented by the instance.
	 * @param registry
	 *            the type registry.
	 * @return the created (or found existing instance).
	 */
	private Instance createInstance(final Object object, final TypeRegistry registry)
	{
		// The definition is looked up even when an instance already exists.
		ClassDefinitionBase definition = registry.getDefinition(object.getClass());
		assert object instanceof Collection || object instanceof Map || object instanceof ObjectGraphMember
					|| object.getClass().isArray() || SnapshotUtil.isEnumLike(object.getClass());

		// check if there is already an existing instance that can be returned.
		Instance existingInstance = instancesByIdentity.get(object);
		if (existingInstance != null) {
			return existingInstance;
		}

		Instance instance = newInstanceOfKind(registry, object, definition);

		Instance oldInstance = instancesByIdentity.put(object, instance);
		assert oldInstance == null;

		return instance;
	}

	/**
	 * Finds a existing instance.
	 * 
	 * @param object
	 *            object to find instance for.
	 * @param allowPending
	 *            if <code>true</code> pending is allowed.
	 * @return instance or <code>null</code> if none is found.
	 */
	private Instance findExistingInstance(final Object object, boolean allowPending)
	{
		assert object instanceof Collection || object instanceof Map || object instanceof ObjectGraphMember
					|| object.getClass().isArray() || SnapshotUtil.isEnumLike(object.getClass());

		// check if there is already an existing instance that can be returned.
		Instance existingInstance = instancesByIdentity.get(object);
		if (existingInstance != null) {
			int id = existingInstance.getId().intValue();
			// With allowPending false, an instance whose id referenceTable reports as having a
			// pending owner is treated as absent.
			if (allowPending || !referenceTable.hasPendingOwner(id)) {
				return existingInstance;
			}
		}

		return null;
	}

	/**
	 * Creates a new instance of a certain kind.
	 * 
	 * @param registry
	 *            registry to search for definition types.
	 * @param object
	 *            object.
	 * @param definition
	 *            definition of an object graph instance.
	 * @return the instance for a certain kind (list, map, object...).
	 */
	private Instance newInstanceOfKind(final TypeRegistry registry, final Object object, final ClassDefinitionBase definition)
	{
		// The id comes from the shared identity counter, so an object's id is the same wherever it
		// is referenced.
		Int32 id = Int32.valueOf(identityId(object));

		// getOrCreateType must run before the getType lookup so that the Object type exists when
		// it is looked up by name. Both the generic and the value type end up as the Object type.
		Type genericType = registry.getOrCreateType(Object.class);
		Type valueType = registry.getType(Object.class.getName());

		// create the instance
		Instance instance;
		switch (definition.getClassType()) {
			case DEFAULT:
				instance = new SnapshotObject(id, (FieldClassBase) definition);
				break;
			case LIST:
				instance = new SnapshotList(id, definition, genericType, null);
				break;
			case ARRAY:
				// Only arrays pass the source object on; lists pass null.
				instance = new SnapshotList(id, definition, genericType, object);
				break;
			case SET:
				instance = new SnapshotSet(id, definition, genericType);
				break;
			case MAP:
				instance = new SnapshotMap(id, definition, genericType, valueType);
				break;
			case ENUM:
				String enumValue = ((Enum<?>) object).name();
				instance = new EnumInstance(id, definition, enumValue);
				break;
			default:
				throw new IllegalStateException("snh! Unknown object graph type '" + object.getClass() + "'");
		}
		return instance;
	}

	/**
	 * Create instance and set primary fields. Complex fields are created recursively.
	 * 
	 * @param object
	 *            object to fill.
	 * @param registry
	 *            registry used fro linking type.
	 * @return created instance.
	 */
	@SuppressWarnings("unchecked")
	private Instance fillInstance(final TypeRegistry registry, final Object object)
	{
		Instance instance = createInstance(object, registry);

		// fill the instance
		if (object instanceof List) {
			fillList(registry, (List<Object>) object, (SnapshotList) instance);
		} else if (object instanceof Set) {
			fillSet((Set<Object>) object, (SnapshotSet) instance);
		} else if (object.getClass().isArray()) {
			fillArray(registry, object, (SnapshotList) instance);
		} else if (object instanceof Map) {
			fillMap((Map<Object, Object>) object, (SnapshotMap) instance, registry);
		} else if (object instanceof ObjectGraphMember) {
			ObjectGraphMember objectGraphMember = (ObjectGraphMember) object;
			for (Field definition : objectGraphMember.getObjectGraphMemberFieldInformation(registry)) {
				String name = definition.propName().get();
				Object fieldValue = objectGraphMember.getMemberValue(name);
				setFieldValue(registry, (SnapshotObject) instance, name, fieldValue);
			}
		} else if (SnapshotUtil.isEnumLike(object.getClass())) {
			// nothing to do, enum
		} else {
			throw new IllegalStateException("snh! Unknown object graph type '" + object.getClass() + "'");
		}

		return instance;
	}

	/**
	 * Write object data to the result stream. Read calls must contain the exact number of values expected.<br>
	 * Note: write method must be <b>stable</b> if the value objects are NOT changed in between write()/read() calls.<br>
	 * Data format:
	 * <ul>
	 * <li><code>int</code> id.</li>
	 * <li><code>byte[2]</code> type name (short addition), type must have been written to the stream.</li>
	 * <li><code>String</code> type name of generic type<code>List/Collection/Map</code> if any.</li>
	 * <li><code>String</code> type name of generic type <code>Map</code> if any.</li>
	 * <li>then one of the following if statements is called</li>
	 * <li><code>if object instanceof Collection:</code><br>
	 * <code>int</code> size<br>
	 * <code>Collection[] of values</code><br>
	 * </li>
	 * <li><code>if object.getClass().isArray():</code><br>
	 * <code>int</code> size<br>
	 * <code>Values[]</code><br>
	 * </li>
	 * <li><code>if object instanceof Map:</code><br>
	 * <code>int</code> size<br>
	 * <code>Values[] of values</code><br>
	 * </li>
	 * <li><code>if object instanceof ObjectGraphMember:</code><br>
	 * <code>int</code> size<br>
	 * <code>[String, fieldValue][]</code><br>
	 * </li>
	 * <li><code>if SnapshotUtil.isEnumLike(object.getClass()):</code><br>
	 * <code>int</code> always 1<br>
	 * <code>String</code> enum value name<br>
	 * </li>
	 * <li>otherwise throw an IllegalStateException</li>
	 * </ul>
	 * 
	 * @param object
	 *            object.
	 * @param dataOut
	 *            data stream.
	 * @param typeOut
	 *            type stream.
	 * @param registry
	 *            type registry.
	 * @throws IOException
	 *             exception.
	 */
	private void writeObjectData(final Object object, final Type type, final OutputStream dataOut, final OutputStream typeOut,
			final Set<String> alreadyWrittenRootTypes, final ClassNameByteMapper byteMapper, final TypeRegistry registry)
			throws IOException
	{
		// The id may already have been handed out by an earlier writeValue reference. That way a
		// reference written before this record and the record itself share the same id.
		int id = identityId(object);
		HessianCompression.writeInt(dataOut, id);

		// type name needed for data compression.
		String className = type.propJavaClassName().get();
		// This only works because buildSnapshot called writeTypeTree for this type first, which
		// registered the mapping via getNextByteMapping.
		byte[] bytes = byteMapper.getBytesForClassName(className);
		dataOut.write(bytes[0]);
		dataOut.write(bytes[1]);

		Type genericType = null;
		if (object instanceof GenericInstance) {
			genericType = ((GenericInstance) object).getGenericType();
		}
		// An empty string marks "no generic type". Writing the reference may append new type
		// definitions to the type stream.
		writeTypeReference(genericType, dataOut, typeOut, alreadyWrittenRootTypes, byteMapper);

		genericType = null;
		// MapInstance is checked before WritableMapInstance, so the first match wins.
		if (object instanceof MapInstance) {
			genericType = ((MapInstance) object).getGenericValueType();
		} else if (object instanceof WritableMapInstance) {
			genericType = ((WritableMapInstance) object).getGenericValueType();
		}
		writeTypeReference(genericType, dataOut, typeOut, alreadyWrittenRootTypes, byteMapper);

		if (object instanceof Collection) {
			writeCollection((Collection<?>) object, dataOut);
		} else if (object.getClass().isArray()) {
			writeArray(object, dataOut);
		} else if (object instanceof Map) {
			writeMap((Map<?, ?>) object, dataOut);
		} else if (object instanceof ObjectGraphMember) {
			writeObjectGraphMemberFields((ObjectGraphMember) object, dataOut, registry);
		} else if (SnapshotUtil.isEnumLike(object.getClass())) {
			writeEnum(object, dataOut);
		} else {
			throw new IllegalStateException("unknown object graph type '" + object.getClass().getName() + "'");
		}
	}

	/**
	 * Write type reference to the result stream. Only a single unique type definition will be written to the types stream over all calls.
	 * 
	 * @param type
	 *            type.
	 * @param dataOut
	 *            data stream.
	 * @param typeOut
	 *            type stream.
	 * @param alreadyWrittenRootTypes
	 *            already written type definitions.
	 * @param byteMapper
	 *            byte mapper for class name compression.
	 * @throws IOException
	 *             exception.
	 */
	private void writeTypeReference(final Type type, final OutputStream dataOut, final OutputStream typeOut, final Set<String> alreadyWrittenRootTypes,
			final ClassNameByteMapper byteMapper) throws IOException
	{
		if (type != null) {
			writeTypeTree(alreadyWrittenRootTypes, type, typeOut, byteMapper);

			String className = type.propJavaClassName().get();
			HessianCompression.writeString(dataOut, className);
		} else {
			HessianCompression.writeString(dataOut, "");
		}
	}

	/**
	 * Get the identity id for the object.
	 * 
	 * @param object
	 *            object.
	 * @return object id.
	 */
	private int identityId(final Object object)
	{
		if (object == null) {
			throw new NullPointerException();
		}

		// the id MUST NOT be 0.
		Integer id = idsByIdentity.get(object);
		if (id == null) {
			// Ids start at 1 and grow by one per newly seen object, because entries are never
			// removed. The first object gets 1 and the second gets 2, so 0 never appears as an id.
			id = idsByIdentity.size() + 1;
			idsByIdentity.put(object, id);
		}

		return id;
	}

	/**
	 * Write fields of the object graph to the result stream.
	 * 
	 * @param objectGraphMember
	 *            object graph member to get fields.
	 * @param dataOut
	 *            data stream.
	 * @param registry
	 *            the registry.
	 * @throws IOException
	 *             exception.
	 */
	private void writeObjectGraphMemberFields(final ObjectGraphMember objectGraphMember, final OutputStream dataOut, final TypeRegistry registry)
			throws IOException
	{
		RList<Field> fields = objectGraphMember.getObjectGraphMemberFieldInformation(registry);

		HessianCompression.writeInt(dataOut, fields.size());
		for (Field currentDef : fields) {
			String name = currentDef.propName().get();
			Object fieldValue = objectGraphMember.getMemberValue(name);

			writeField(name, fieldValue, dataOut);
		}
	}

	/**
	 * Write enumeration to the output stream.
	 * 
	 * @param object
	 *            object must be an enumeration.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeEnum(final Object object, final OutputStream out) throws IOException
	{
		// The count of 1 keeps enum records in the same "count, then entries" shape as the other
		// kinds.
		HessianCompression.writeInt(out, 1);

		String enumName = null;
		// Snapshot enum instances are not Java enums, so their stored value name is used.
		if (object instanceof EnumInstance) {
			enumName = ((EnumInstance) object).getEnumValue();
		} else {
			enumName = ((Enum<?>) object).name();
		}

		HessianCompression.writeString(out, enumName);
	}

	/**
	 * Write collection values to the output stream.
	 * 
	 * @param collection
	 *            collection to write. Note: MUST NOT be an object graph instance.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeCollection(final Collection<?> collection, final OutputStream out) throws IOException
	{
		HessianCompression.writeInt(out, collection.size());
		for (Object value : collection) {
			writeValue(value, out);
		}
	}

	/**
	 * Write array values to the output stream.
	 * 
	 * @param arrayInstance
	 *            array to write. Note: MUST NOT be an object graph instance.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeArray(final Object arrayInstance, final OutputStream out) throws IOException
	{
		int length = Array.getLength(arrayInstance);
		HessianCompression.writeInt(out, length);
		for (int i = 0; i < length; i++) {
			writeValue(Array.get(arrayInstance, i), out);
		}
	}

	/**
	 * Write map data to the output stream.<br>
	 * Data format:
	 * <ul>
	 * <li><code>int</code> size.</li>
	 * <li><code>[key, value][]</code> array of key and value pairs.</li>
	 * </ul>
	 * 
	 * @param map
	 *            map to write.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeMap(final Map<?, ?> map, final OutputStream out) throws IOException
	{
		// The size counts entries, so twice that many values follow as key, value pairs.
		HessianCompression.writeInt(out, map.size());
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			writeValue(entry.getKey(), out);
			writeValue(entry.getValue(), out);
		}
	}

	/**
	 * Fill Instance data.
	 * 
	 * @param fillList
	 *            source list.
	 * @param instance
	 *            instance to fill.
	 */
	private void fillList(final TypeRegistry registry, final List<Object> fillList, final SnapshotList instance)
	{
		for (Object entry : fillList) {
			if (SnapshotUtil.isNullOrSimple(entry)) {
				instance.add(entry);
			} else {
				instance.add(createInstance(entry, registry));
			}
		}
	}

	/**
	 * Fill array instance data.
	 * 
	 * @param arrayInstance
	 *            source list.
	 * @param instance
	 *            instance to fill.
	 */
	private void fillArray(final TypeRegistry registry, final Object arrayInstance, final SnapshotList instance)
	{
		int length = Array.getLength(arrayInstance);
		for (int i = 0; i < length; i++) {
			Object val = Array.get(arrayInstance, i);
			if (SnapshotUtil.isNullOrSimple(val)) {
				instance.add(val);
			} else {
				instance.add(createInstance(val, registry));
			}
		}
	}

	/**
	 * Fill Instance data.
	 * 
	 * @param fillSet
	 *            source set.
	 * @param instance
	 *            instance to fill.
	 */
	private void fillSet(final Set<Object> fillSet, final SnapshotSet instance)
	{
		for (Object entry : fillSet) {
			if (SnapshotUtil.isNullOrSimple(entry)) {
				instance.add(entry);
			} else {
				// Set elements only link to instances that already exist. Otherwise the set is
				// registered as waiting for the element's id, and resolvePending in buildSnapshot
				// adds it later.
				Instance existingInstance = findExistingInstance(entry, false);

				if (existingInstance != null) {
					instance.add(existingInstance);
				} else {
					// PENDING
					PendingReferences.SetPendingReference pendingRef = new PendingReferences.SetPendingReference(instance, instance.getId().intValue());
					int id = identityId(entry);
					referenceTable.addPending(id, pendingRef);
				}
			}
		}
	}

	/**
	 * Fill Instance data.
	 * 
	 * @param fillMap
	 *            source map.
	 * @param instance
	 *            instance to fill.
	 */
	private void fillMap(final Map<Object, Object> fillMap, final SnapshotMap instance, final TypeRegistry registry)
	{
		for (Map.Entry<Object, Object> entry : fillMap.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();

			Instance existingInstance = null;
			PendingReferences.MapEntryPendingReference pendingRef = null;

			// A map key without an instance yet is deferred like a set element. The value is still
			// converted below and handed to the pending reference, so the whole entry is added
			// when the key resolves.
			if (!SnapshotUtil.isNullOrSimple(key)) {
				existingInstance = findExistingInstance(key, false);

				if (existingInstance == null) {
					// PENDING
					pendingRef = new PendingReferences.MapEntryPendingReference(instance, instance.getId().intValue());
					int id = identityId(key);
					referenceTable.addPending(id, pendingRef);
				}
			}

			if (!SnapshotUtil.isNullOrSimple(value)) {
				// Map values, list and array elements and field values get an instance eagerly.
				// That instance is empty until the queue reaches the object, and createInstance
				// then returns the same instance for filling.
				value = createInstance(value, registry);
			}

			if (pendingRef != null) {
				pendingRef.setValue(value);
			} else if (existingInstance != null) {
				instance.put(existingInstance, value);
			} else {
				instance.put(key, value);
			}
		}
	}

	/**
	 * Set field value of a object instance. 
	 * 
	 * @param registry
	 * @param objectInstance
	 * @param name
	 * @param fieldValue
	 */
	private void setFieldValue(final TypeRegistry registry, final SnapshotObject objectInstance, final String name, Object fieldValue)
	{
		if (SnapshotUtil.isNullOrSimple(fieldValue)) {
			objectInstance.setMemberValue(name, fieldValue);
		} else {
			Instance fieldInstance = createInstance(fieldValue, registry);
			objectInstance.setMemberValue(name, fieldInstance);
		}
	}

	/**
	 * Write field name and value.
	 * 
	 * @param name
	 *            name of field.
	 * @param fieldValue
	 *            value.
	 * @param out
	 *            stream to write.
	 * @throws IOException
	 *             exception
	 */
	private void writeField(final String name, final Object fieldValue, final OutputStream out) throws IOException
	{
		HessianCompression.writeString(out, name);
		writeValue(fieldValue, out);
	}

	/**
	 * Write value to the result stream.
	 * 
	 * @param value
	 *            value.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	private void writeValue(final Object value, final OutputStream out) throws IOException
	{
		if (SnapshotUtil.isNullOrSimple(value)) {
			writeLeafValue(value, out);
		} else {
			int id = identityId(value);
			// A reference is the REFERENCE tag followed by the id. The referenced object's own record is
			// written when the queue reaches it.
			out.write(SnapshotUtil.TypeCodes.REFERENCE);
			HessianCompression.writeInt(out, id);
		}
	}

	/**
	 * Filter all references, only object graph values are accepted for a lookup.
	 * 
	 * @param it
	 *            iterator.
	 * @return new filtered iterator.
	 */
	private Iterator<Object> filterReferences(final Iterator<?> it)
	{
		return new IteratorUtil.FilterIterator<Object>((Iterator) it)
		{
			@Override
			public boolean accept(final Object element)
			{
				// leaf values are written directly and need no lookup
				if (SnapshotUtil.isNullOrSimple(element)) {
					return false;
				}
				boolean accepted = (element instanceof Collection) || (element != null && element.getClass().isArray()) || (element instanceof Map);
				accepted |= element instanceof ObjectGraphMember;
				accepted |= element != null && SnapshotUtil.isEnumLike(element.getClass());

				if (!accepted && element != null && !SnapshotUtil.isNullOrSimple(element)) {
					throw new IllegalStateException("non object graph member found: '" + element.getClass() + "'");
				}

				return accepted;
			}
		};
	}

	/**
	 * Write non expandable object to the result stream. The value MUST not be an instance, list, map or similar.
	 * 
	 * @param value
	 *            value to write.
	 * @param out
	 *            result stream.
	 * @throws IOException
	 *             exception.
	 */
	@SuppressWarnings("boxing")
	private void writeLeafValue(final Object value, final OutputStream out) throws IOException
	{
		if (value == null) {
			out.write(SnapshotUtil.TypeCodes.NULL);
			return;
		}

		// Data, DataType and Class are checked before the exact class-name switch, which only
		// matches the listed boxed types and String.
		if (value instanceof Data) {
			out.write(SnapshotUtil.TypeCodes.DATA);
			((Data) value).streamObject(out);
			return;
		}

		if (value instanceof DataType) {
			out.write(SnapshotUtil.TypeCodes.DATA_TYPE);
			int encoderID = ((DataType) value).getEncoderID();
			HessianCompression.writeInt(out, encoderID);
			return;
		}

		if (value instanceof Class) {
			out.write(SnapshotUtil.TypeCodes.CLASS);
			Class<?> clazz = (Class<?>) value;
			HessianCompression.writeString(out, clazz.getName());
			return;
		}

		String className = value.getClass().getName();
		switch (className)
		{
			// The tag byte before each value tells the reader its type. Changing any tag breaks
			// existing streams.
			case "java.lang.Boolean":
				out.write(SnapshotUtil.TypeCodes.BOOLEAN);

				boolean boolValue = (boolean) value;
				out.write(boolValue ? 1 : 0);
				break;
			case "java.lang.Character":
				out.write(SnapshotUtil.TypeCodes.CHAR);
				HessianCompression.writeChar(out, (char) value);
				break;
			case "java.lang.Byte":
				out.write(SnapshotUtil.TypeCodes.BYTE);
				out.write(((byte) value));
				break;
			case "java.lang.Short":
				out.write(SnapshotUtil.TypeCodes.SHORT);
				// A Short is written as an int, and only the SHORT tag tells the reader to narrow it
				// back.
				HessianCompression.writeInt(out, (short) value);
				break;
			case "java.lang.Integer":
				out.write(SnapshotUtil.TypeCodes.INT);
				HessianCompression.writeInt(out, (int) value);
				break;
			case "java.lang.Long":
				out.write(SnapshotUtil.TypeCodes.LONG);
				HessianCompression.writeLong(out, (long) value);
				break;
			case "java.lang.Float":
				out.write(SnapshotUtil.TypeCodes.FLOAT);
				// A Float is widened to double, and only the FLOAT tag (not DOUBLE) lets the reader restore a
				// float.
				HessianCompression.writeDouble(out, (float) value);
				break;
			case "java.lang.Double":
				out.write(SnapshotUtil.TypeCodes.DOUBLE);
				HessianCompression.writeDouble(out, (double) value);
				break;
			case "java.lang.String":
				out.write(SnapshotUtil.TypeCodes.STRING);
				HessianCompression.writeString(out, (String) value);
				break;
			default:
				throw new IllegalArgumentException("snh! Unknown class '" + value.getClass().getName() + "'.");
		}
	}
}
