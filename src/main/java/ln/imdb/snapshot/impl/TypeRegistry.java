/*
 * Acts as the snapshot: it maps Java class names to type definitions and ids to instances, and it
 * hands out new ids. Types register themselves through registerType and stay filed under their
 * current name through a change listener. Instances register through register, which keeps nextId
 * above every id seen. Lookups go through findType, which filters by the requested kind, while the
 * getOrCreate methods fall back to SnapshotUtil.typeFor to build a type from a Java class. The
 * root stays null until setRoot is called.
 */
package ln.imdb.snapshot.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.CollectionCreator;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.Nullable;

/**
 * The snapshot itself: holds its types by Java class name and its instances by id. A new registry
 * is an empty snapshot.
 */
class TypeRegistry implements Snapshot {

    /** Types by their current Java class name, in order of registration. */
    private final Map<String, TypeBase> types = new LinkedHashMap<>();

    /** Instances by id. */
    private final Map<Integer, Instance> instances = new HashMap<>();

    /** Ids start at 1, as in SnapshotCreator; 0 is never handed out. */
    private int nextId = 1;

    /**
     * Null until setRoot is called; DataCreator sets it to the first record of the data stream.
     */
    private ObjectInstance root;

    /**
     * Called by the TypeBase constructor before the subclass constructor has run, so only the name
     * is read here. Renaming the type later moves it to its new name.
     */
    void registerType(TypeBase type) {
        String name = type.propJavaClassName().get();
        // Duplicate names are rejected, so each name always maps to exactly one type.
        if (types.containsKey(name)) {
            throw new IllegalStateException("type '" + name + "' already exists");
        }
        types.put(name, type);
        type.propJavaClassName().addChangeListener((observable, oldName, newName) -> {
            // The new name is checked before the old entry is removed, so a clash throws and
            // leaves the map unchanged. A successful rename moves the type to the end of the
            // insertion order.
            if (types.containsKey(newName)) {
                throw new IllegalStateException("type '" + newName + "' already exists");
            }
            types.remove(oldName);
            types.put(newName, type);
        });
    }

    /**
     * Adds an instance under its id. Ids handed out later by getNextID stay above it.
     */
    void register(Instance instance) {
        int id = instance.getId().intValue();
        if (instances.containsKey(id)) {
            throw new IllegalStateException("instance with id " + id + " already exists");
        }
        instances.put(id, instance);
        // Example: registering id 7 while nextId is 3 sets nextId to 8, and registering id 2
        // afterwards leaves it at 8.
        nextId = Math.max(nextId, id + 1);
    }

    void setRoot(ObjectInstance root) {
        this.root = root;
    }

    @Override
    public ObjectInstance getRoot() {
        return root;
    }

    /**
     * Returns the type of the given name if it is of the given kind. Otherwise returns null, or
     * throws IllegalArgumentException when elseThrow is set.
     */
    @Nullable Type findType(String javaClassName, Class<? extends Type> kind, boolean elseThrow) {
        Type type = types.get(javaClassName);
        // isInstance is false for null, so an unknown name is handled like a type of the wrong
        // kind.
        if (kind.isInstance(type)) {
            return type;
        }
        if (elseThrow) {
            throw new IllegalArgumentException("no " + kind.getSimpleName() + " '" + javaClassName + "' found");
        }
        return null;
    }

    /**
     * The type of an enum constant with its own class body is the type of its enum, so the result
     * may have another name than the class.
     */
    @Override
    public Type getOrCreateType(Class<?> clazz) {
        Type type = types.get(clazz.getName());
        // The lookup uses clazz.getName(); only when nothing is registered under that name is a
        // type built.
        return type != null ? type : SnapshotUtil.typeFor(this, clazz);
    }

    /**
     * Throws IllegalStateException when the class already has a type.
     */
    @Override
    public Type createType(Class<?> clazz) {
        return SnapshotUtil.typeFor(this, clazz);
    }

    @Override
    public @Nullable Type getTypeIfPresent(String javaClassName) {
        return findType(javaClassName, Type.class, false);
    }

    @Override
    public Type getType(String javaClassName) {
        return findType(javaClassName, Type.class, true);
    }

    @Override
    public @Nullable ClassDefinition getClazzIfPresent(String javaClassName) {
        return (ClassDefinition) findType(javaClassName, ClassDefinition.class, false);
    }

    @Override
    public ClassDefinition getClazz(String javaClassName) {
        return (ClassDefinition) findType(javaClassName, ClassDefinition.class, true);
    }

    @Override
    public ClassDefinition getOrCreateClazz(Class clazz) {
        // The raw Class goes through getDefinition, which applies the same kind check.
        return getDefinition(clazz);
    }

    /**
     * Throws IllegalArgumentException for an interface or a primitive type.
     */
    ClassDefinitionBase getDefinition(Class<?> clazz) {
        // The type is found or created first, and then checked to be a class definition.
        return (ClassDefinitionBase) ofKind(getOrCreateType(clazz), ClassDefinitionBase.class, clazz);
    }

    @Override
    public @Nullable FieldClassDefinition getFieldClazzIfPresent(String javaClassName) {
        return (FieldClassDefinition) findType(javaClassName, FieldClassDefinition.class, false);
    }

    @Override
    public FieldClassDefinition getFieldClazz(String javaClassName) {
        return (FieldClassDefinition) findType(javaClassName, FieldClassDefinition.class, true);
    }

    @Override
    public Interface getOrCreateInterface(Class<?> clazz) {
        return (Interface) ofKind(getOrCreateType(clazz), Interface.class, clazz);
    }

    @Override
    public Interface createInterface(String javaClassName, List<Interface> superInterfaces) {
        return new InterfaceDefinition(this, javaClassName, superInterfaces);
    }

    @Override
    public @Nullable Interface getInterfaceIfPresent(String javaClassName) {
        return (Interface) findType(javaClassName, Interface.class, false);
    }

    @Override
    public Interface getInterface(String javaClassName) {
        return (Interface) findType(javaClassName, Interface.class, true);
    }

    @Override
    public FieldClassDefinition createAbstractClass(String javaClassName, ClassDefinition superClass, List<Interface> interfaces, Field... fields) {
        return new AbstractClassDefinition(this, javaClassName, superClass, interfaces, fields);
    }

    @Override
    public FieldClassDefinition createConcreteClass(String javaClassName, ClassDefinition superClass, List<Interface> interfaces, Field... fields) {
        return new DefaultObjectClassDefinition(this, javaClassName, superClass, interfaces, fields);
    }

    @Override
    public CollectionCreator getCollectionCreator() {
        // Each call returns a new creator bound to this registry.
        return new CollectionCreatorImpl(this);
    }

    /**
     * Each call hands out a new id, above every id registered so far.
     */
    @Override
    public Int32 getNextID() {
        // Post-increment returns the current value before advancing, so the first call on an empty
        // registry returns 1.
        return Int32.valueOf(nextId++);
    }

    private static Type ofKind(Type type, Class<? extends Type> kind, Class<?> clazz) {
        // A null type also fails this check, and the message then reads "gives null".
        if (!kind.isInstance(type)) {
            throw new IllegalArgumentException(clazz.getName() + " gives " + type + ", not a " + kind.getSimpleName());
        }
        return type;
    }
}
