/*
 * Rebuilds Java objects either from an in-memory snapshot or from two gzip streams that are first
 * turned into one. Reading works in two stages. readTypes creates every type, records a two-byte
 * code for each class name in a shared ClassNameByteMapper, and then links the types.
 * readInstances uses those codes to find each record's class and keeps cross-references as
 * Reference placeholders until the last record is read. createObjects then creates one Java object
 * per reachable instance and lets fillObjects set the content in the same breadth-first order.
 * PendingReferences holds back set elements and map keys that are not yet complete.
 */
package ln.imdb.snapshot.impl;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_encode.Encodings;
import ln.base_util.HessianCompression;
import ln.imdb.ClassLoaderDelegate;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.MapInstance;
import ln.imdb.snapshot.api.ObjectGraphMember;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.SetInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.SnapshotException;
import ln.imdb.snapshot.api.SuperClassOwner;
import ln.imdb.snapshot.api.Type;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

/**
 * Builds Java objects and snapshots back from a snapshot or from the two streams SnapshotCreator
 * writes (object data first, type definitions second).
 */
final class DataCreator {

    /** Stands in for the instance with this id until every record of the data stream is read. */
    private static final class Reference {
        /**
         * Id of the referred record, read after a REFERENCE tag and looked up by instanceFor once
         * every record exists.
         */
        private final int id;

        private Reference(int id) {
            this.id = id;
        }
    }

    private DataCreator() {
    }

    /**
     * Creates one Java object per instance reachable from the root, then fills them in breadth
     * first order. Persistent objects can only be filled while they are new, so this must run in
     * the write transaction that is to keep them.
     */
    static ObjectGraphMember createObjects(Snapshot snapshot, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
        // Keyed by identity rather than equals, so every instance object gets exactly one Java
        // object even when two instances compare equal.
        Map<Instance, Object> objects = new IdentityHashMap<>();
        // Creation order, which starts with the root and goes breadth first; fillObjects walks it
        // in this order, and that order decides which set elements and map keys must wait.
        List<Instance> order = new ArrayList<>();
        Queue<Instance> queue = new ArrayDeque<>();
        queue.add(snapshot.getRoot());
        try {
            while (!queue.isEmpty()) {
                Instance instance = queue.remove();
                // An instance reached a second time, through sharing or a cycle, is skipped, so
                // the loop ends on cyclic graphs.
                if (objects.containsKey(instance)) {
                    continue;
                }
                // An enum is built from its constant name, an array from the instance's member count.
                Object raw = instance instanceof EnumInstance ? ((EnumInstance) instance).getEnumValue() : instance;
                objects.put(instance, instance.getClazz().createJavaInstance(classLoaderDelegate, instance.getId().intValue(), raw));
                order.add(instance);
                // Only Instance members are queued; other member values are copied as they are
                // when the objects are filled.
                for (Object member : instance.getMembers()) {
                    if (member instanceof Instance) {
                        queue.add((Instance) member);
                    }
                }
            }
            // Filling starts only after every object exists, so javaValue can swap any member
            // instance for its object.
            fillObjects(order, objects);
        } catch (ReflectiveOperationException | IOException e) {
            throw new SnapshotException(e);
        }
        // The root was the first instance put into the map, so it always has an object here.
        return (ObjectGraphMember) objects.get(snapshot.getRoot());
    }

    /**
     * Reads the streams into a snapshot and builds its Java objects, so the same rules as for
     * createObjects apply.
     */
    static ObjectGraphMember readObjects(InputStream data, InputStream types, ClassLoaderDelegate classLoaderDelegate) throws SnapshotException {
        return createObjects(readSnapshotFromStream(data, types), classLoaderDelegate);
    }

    /**
     * Reads all type definitions first, then the object records. The instances keep the ids of the
     * data stream, and the first record is the root.
     */
    static Snapshot readSnapshotFromStream(InputStream data, InputStream types) throws SnapshotException {
        TypeRegistry registry = new TypeRegistry();
        // Buffering also gives the mark and reset that atEnd needs; closing the gzip streams also
        // closes the streams passed in.
        try (InputStream dataIn = new BufferedInputStream(new GZIPInputStream(data));
             InputStream typeIn = new BufferedInputStream(new GZIPInputStream(types))) {
            // The type stream must be read first, because readTypes fills this mapper and
            // readInstances looks class names up in it.
            ClassNameByteMapper byteMapper = new ClassNameByteMapper();
            readTypes(registry, typeIn, byteMapper);
            readInstances(registry, dataIn, byteMapper);
            // The registry itself is the resulting Snapshot.
            return registry;
        } catch (IOException | ClassNotFoundException e) {
            throw new SnapshotException(e);
        }
    }

    /**
     * Sets members, elements and entries of the new Java objects. A set element or map key is only
     * added once its own object is filled, since its hash may depend on its content.
     */
    @SuppressWarnings("unchecked")
    private static void fillObjects(List<Instance> order, Map<Instance, Object> objects) {
        // Holds the sets and maps that wait for an element or key instance to become complete,
        // keyed by that instance's id.
        PendingReferences pending = new PendingReferences();
        // Identity-based, like the objects map, so instances that compare equal are still tracked
        // one by one.
        Set<Instance> filled = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Instance instance : order) {
            Object target = objects.get(instance);
            int id = instance.getId().intValue();
            if (instance instanceof ObjectInstance) {
                ObjectInstance objectInstance = (ObjectInstance) instance;
                // Only non-null values are set, each converted by javaValue, so a member instance
                // becomes its created object.
                for (Field field : ((FieldClassDefinition) instance.getClazz()).getAllFields()) {
                    String name = field.propName().get();
                    Object value = objectInstance.getMemberValue(name);
                    // null is skipped like in SnapshotObject.setMemberValue, so the field keeps
                    // its Java default
                    if (value != null) {
                        ((ObjectGraphMember) target).setMemberValue(name, javaValue(value, objects));
                    }
                }
            } else if (instance instanceof MapInstance) {
                for (Map.Entry<Object, Object> entry : ((MapInstance) instance).entrySet()) {
                    // The value is converted at once, since only the key's hash matters when it is
                    // put into the map.
                    Object value = javaValue(entry.getValue(), objects);
                    // Example: map A comes first in order and has a key instance B that comes
                    // later. B is not in filled yet, so the entry waits under B's id, and
                    // resolvePending puts it into the map once B is filled.
                    if (isComplete(entry.getKey(), filled, pending)) {
                        ((Map<Object, Object>) target).put(javaValue(entry.getKey(), objects), value);
                    } else {
                        PendingReferences.MapEntryPendingReference reference = new PendingReferences.MapEntryPendingReference((Map<Object, Object>) target, id);
                        // The cast holds because isComplete returns true for every non-Instance
                        // key.
                        pending.addPending(((Instance) entry.getKey()).getId().intValue(), reference);
                        // The value is kept on the reference so that the whole entry can be put
                        // once the key resolves.
                        reference.setValue(value);
                    }
                }
            } else if (instance instanceof SetInstance) {
                for (Object element : (SetInstance) instance) {
                    if (isComplete(element, filled, pending)) {
                        ((Set<Object>) target).add(javaValue(element, objects));
                    } else {
                        // The owning set's id is recorded with the reference along with the set
                        // itself.
                        pending.addPending(((Instance) element).getId().intValue(), new PendingReferences.SetPendingReference((Set<Object>) target, id));
                    }
                }
            } else if (target.getClass().isArray()) {
                int index = 0;
                for (Object element : instance.getMembers()) {
                    // Elements are set by index in member order; for a primitive array, Array.set
                    // unboxes the value.
                    Array.set(target, index++, javaValue(element, objects));
                }
            } else if (target instanceof List) {
                // List elements are added directly and in order, since a list does not hash them.
                for (Object element : instance.getMembers()) {
                    ((List<Object>) target).add(javaValue(element, objects));
                }
            }
            // Marked as filled before resolving, so the set or map entries that wait on this
            // instance are added now with its finished object.
            filled.add(instance);
            pending.resolvePending(id, target);
        }
        // Any reference left means an element or key never counted as complete; the whole fill
        // fails instead of leaving sets or maps short.
        if (!pending.isEmpty()) {
            throw new IllegalStateException("pending references found");
        }
    }

    private static boolean isComplete(Object value, Set<Instance> filled, PendingReferences pending) {
        // Anything that is not an Instance is complete. An instance counts only once it is filled
        // and hasPendingOwner does not report its id, since its content, and so its hash, may
        // still change.
        return !(value instanceof Instance)
                || filled.contains(value) && !pending.hasPendingOwner(((Instance) value).getId().intValue());
    }

    private static Object javaValue(Object value, Map<Instance, Object> objects) {
        // Instances become their created objects; every other value, such as a string or a boxed
        // number, is used as it is.
        return value instanceof Instance ? objects.get(value) : value;
    }

    /**
     * Creates every type by name and kind, then links interfaces, super classes and fields, since a
     * type may name one that comes later in the stream.
     */
    @SuppressWarnings("unchecked")
    private static void readTypes(TypeRegistry registry, InputStream in, ClassNameByteMapper byteMapper) throws IOException {
        // A type record holds its name, two code bytes, the kind name and the interface names. A
        // super class owner adds a super class name, which may be empty, and a field class adds
        // pairs of field name and type name.
        readVersion(in);
        // Linking waits until every type exists, because getType throws for a name that appears
        // later in the stream.
        List<Runnable> links = new ArrayList<>();
        while (!atEnd(in)) {
            String name = HessianCompression.readString(in);
            // Java evaluates arguments left to right, so the first byte read becomes the first
            // argument.
            byteMapper.addByteMapping(readByte(in), readByte(in), name);
            TypeBase type = createType(registry, name, TypeKind.valueOf(HessianCompression.readString(in)));
            List<String> interfaceNames = readStrings(in, HessianCompression.readInt(in));
            links.add(() -> interfaceNames.forEach(i -> type.propInterfaces().inject((Interface) registry.getType(i))));
            if (type instanceof SuperClassOwner) {
                String superName = HessianCompression.readString(in);
                if (!superName.isEmpty()) {
                    links.add(() -> ((ObjectProperty<Type>) (ObjectProperty<?>) ((SuperClassOwner) type).propSuperClass()).set(registry.getType(superName)));
                }
            }
            if (type instanceof FieldClassDefinition) {
                // The count is in fields, and each field takes two strings. A count of 2 reads
                // four strings, for example name, type, name, type.
                List<String> fields = readStrings(in, 2 * HessianCompression.readInt(in));
                links.add(() -> {
                    for (int i = 0; i < fields.size(); i += 2) {
                        ((FieldClassDefinition) type).addField(fields.get(i), registry.getType(fields.get(i + 1)), null);
                    }
                });
            }
        }
        // Links run in stream order, after every named type has been created.
        links.forEach(Runnable::run);
    }

    /**
     * Creates the instance of each record as it is read and fills them all at the end, since a
     * record may refer to one that comes later.
     */
    @SuppressWarnings("unchecked")
    private static void readInstances(TypeRegistry registry, InputStream in, ClassNameByteMapper byteMapper) throws IOException, ClassNotFoundException {
        readVersion(in);
        // References are resolved by id through this map, while contents is matched to order by
        // index.
        Map<Integer, Instance> instances = new HashMap<>();
        List<Instance> order = new ArrayList<>();
        // per instance: field name and value pairs, key and value pairs or elements
        List<List<Object>> contents = new ArrayList<>();
        while (!atEnd(in)) {
            // A record holds its id, two class code bytes, the generic type, the generic value
            // type, a count and then the content for its kind.
            Int32 id = Int32.valueOf(HessianCompression.readInt(in));
            ClassDefinitionBase clazz = (ClassDefinitionBase) registry.getType(byteMapper.getClassName(readByte(in), readByte(in)));
            Type genericType = readTypeName(registry, in);
            Type genericValueType = readTypeName(registry, in);
            int count = HessianCompression.readInt(in);
            List<Object> values = new ArrayList<>();
            TypeKind kind = clazz.getClassType();
            Instance instance;
            // For a plain object, count is the number of pairs of field name and tagged value.
            if (kind == TypeKind.DEFAULT) {
                instance = new SnapshotObject(id, (FieldClassBase) clazz);
                for (int i = 0; i < count; i++) {
                    values.add(HessianCompression.readString(in));
                    values.add(readValue(in));
                }
            } else if (kind == TypeKind.ENUM) {
                // An enum record carries only its constant name, so its values list stays empty.
                instance = new EnumInstance(id, clazz, HessianCompression.readString(in));
            } else {
                if (kind == TypeKind.MAP) {
                    instance = new SnapshotMap(id, clazz, genericType, genericValueType);
                    // keys and values alternate
                    count *= 2;
                } else if (kind == TypeKind.SET) {
                    instance = new SnapshotSet(id, clazz, genericType);
                } else {
                    // only the length of the array is used
                    instance = new SnapshotList(id, clazz, genericType, kind == TypeKind.ARRAY ? new Object[count] : null);
                }
                for (int i = 0; i < count; i++) {
                    values.add(readValue(in));
                }
            }
            instances.put(id.intValue(), instance);
            order.add(instance);
            contents.add(values);
        }
        // An empty data stream makes order.get(0) throw IndexOutOfBoundsException.
        registry.setRoot((ObjectInstance) order.get(0));
        // Second pass: every record now exists, so a Reference to a later record resolves as well.
        for (int i = 0; i < order.size(); i++) {
            Instance instance = order.get(i);
            List<Object> values = contents.get(i);
            // Pairs advance j a second time inside the body, so each pair uses two entries per
            // turn.
            for (int j = 0; j < values.size(); j++) {
                if (instance instanceof SnapshotObject) {
                    ((SnapshotObject) instance).setMemberValue((String) values.get(j), instanceFor(values.get(++j), instances));
                } else if (instance instanceof SnapshotMap) {
                    ((SnapshotMap) instance).put(instanceFor(values.get(j), instances), instanceFor(values.get(++j), instances));
                } else {
                    ((Collection<Object>) instance).add(instanceFor(values.get(j), instances));
                }
            }
        }
    }

    /**
     * An empty name stands for no generic type, which is read as Object like SnapshotCreator does.
     */
    private static Type readTypeName(TypeRegistry registry, InputStream in) throws IOException {
        String name = HessianCompression.readString(in);
        // Any other name must already be a registered type, or getType throws
        // IllegalArgumentException.
        return name.isEmpty() ? registry.getOrCreateType(Object.class) : registry.getType(name);
    }

    /**
     * Reads a tagged value as SnapshotCreator.writeValue wrote it. A reference to another record
     * is returned as a Reference.
     */
    private static Object readValue(InputStream in) throws IOException, ClassNotFoundException {
        int tag = readByte(in);
        switch (tag) {
            case SnapshotUtil.TypeCodes.NULL: return null;
            case SnapshotUtil.TypeCodes.BYTE: return readByte(in);
            // SHORT and FLOAT are narrowed from the int and double that are stored.
            case SnapshotUtil.TypeCodes.SHORT: return (short) HessianCompression.readInt(in);
            case SnapshotUtil.TypeCodes.INT: return HessianCompression.readInt(in);
            case SnapshotUtil.TypeCodes.FLOAT: return (float) HessianCompression.readDouble(in);
            case SnapshotUtil.TypeCodes.LONG: return HessianCompression.readLong(in);
            case SnapshotUtil.TypeCodes.DOUBLE: return HessianCompression.readDouble(in);
            case SnapshotUtil.TypeCodes.STRING: return HessianCompression.readString(in);
            case SnapshotUtil.TypeCodes.REFERENCE: return new Reference(HessianCompression.readInt(in));
            // Any non-zero byte reads as true.
            case SnapshotUtil.TypeCodes.BOOLEAN: return readByte(in) != 0;
            case SnapshotUtil.TypeCodes.CHAR: return HessianCompression.readChar(in);
            // A class that cannot be loaded raises ClassNotFoundException, which
            // readSnapshotFromStream wraps.
            case SnapshotUtil.TypeCodes.CLASS: return Class.forName(HessianCompression.readString(in));
            case SnapshotUtil.TypeCodes.DATA: return Encodings.decodeObject(in);
            case SnapshotUtil.TypeCodes.DATA_TYPE: return DataType.forEncoderID(HessianCompression.readInt(in));
            // An unknown tag stops the read, since the length of the value that follows cannot be
            // known.
            default: throw new IOException("unknown value tag " + tag);
        }
    }

    private static Object instanceFor(Object value, Map<Integer, Instance> instances) throws IOException {
        if (!(value instanceof Reference)) {
            return value;
        }
        Instance instance = instances.get(((Reference) value).id);
        // A reference to an id that has no record fails the read rather than leave a null member.
        if (instance == null) {
            throw new IOException("no record for id " + ((Reference) value).id);
        }
        return instance;
    }

    private static TypeBase createType(TypeRegistry registry, String name, TypeKind kind) {
        // Types start with null super classes, interfaces and fields; the deferred links in
        // readTypes fill those in. Any kind not listed here becomes a PlainObjectClassDefinition.
        switch (kind) {
            case INTERFACE: return new InterfaceDefinition(registry, name, null);
            case ABSTRACT: return new AbstractClassDefinition(registry, name, null, null);
            case PRIMITIVE: return new PrimitiveClassDefinition(registry, name, null, null);
            case ENUM: return new EnumClassDefinition(registry, name, null, null);
            case LIST: return new ListClassDefinitionImpl(registry, name, null, null);
            case ARRAY: return new ArrayClassDefinition(registry, name, null);
            case SET: return new SetClassDefinitionImpl(registry, name, null, null);
            case MAP: return new MapClassDefinitionImpl(registry, name, null, null);
            case DEFAULT: return new DefaultObjectClassDefinition(registry, name, null, null);
            default: return new PlainObjectClassDefinition(registry, name, null, null);
        }
    }

    private static void readVersion(InputStream in) throws IOException {
        int version = HessianCompression.readInt(in);
        // Both streams must start with version 3.
        if (version != 3) {
            throw new IOException("unknown snapshot stream version " + version);
        }
    }

    private static boolean atEnd(InputStream in) throws IOException {
        // Peeks one byte without using it, which relies on the stream supporting mark, as
        // BufferedInputStream does.
        in.mark(1);
        boolean atEnd = in.read() < 0;
        in.reset();
        return atEnd;
    }

    private static byte readByte(InputStream in) throws IOException {
        int value = in.read();
        // Ending the stream raises EOFException instead of casting -1, which would read as the
        // byte 0xFF.
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    private static List<String> readStrings(InputStream in, int count) throws IOException {
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(HessianCompression.readString(in));
        }
        return result;
    }
}
