/*
 * Describes an abstract java class as a definition with kind ABSTRACT that keeps its fields but
 * can never be instantiated. FieldClassBase holds the field list, so subclasses reach these fields
 * through getAllFields. Both ways to create an instance throw IllegalStateException: the snapshot
 * way and the java way.
 */
package ln.imdb.snapshot.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ObjectInstance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type definition for an abstract class, which has fields but no instances.
 * */
class AbstractClassDefinition extends FieldClassBase {

    /**
     * {@code AbstractClassDefinition} constructor from a java class.
     */
    AbstractClassDefinition(TypeRegistry registry, Class clazz) {
        // FieldClassBase reads the class's declared fields and registers one field for each,
        // resolving each field type through the registry unless it is this class itself.
        super(registry, clazz);
    } /* ENDCONSTR */

    /**
     * {@code AbstractClassDefinition} standard constructor.
     */
    AbstractClassDefinition(TypeRegistry registry, @NotNull String javaClassName,
                            @Nullable ClassDefinition superClass, @Nullable List<Interface> interfaceList,
                            Field... fields) {
        super(registry, javaClassName, superClass, interfaceList, fields);
    } /* END METH */

    @Override
    public TypeKind getClassType() {
        return TypeKind.ABSTRACT;
    } /* END METH */

    @Override
    public ObjectInstance createNewSnapshotInstance() {
        // The definition can still act as a super class and field holder, but any request for a
        // snapshot object of it fails here.
        throw new IllegalStateException("no instances of abstract classes");
    } /* END METH */

    @NotNull
    @Override
    protected Object doCreateJavaInstance(Class clazz, int id, Object constructorElement) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // No constructor is invoked reflectively; the id and constructor element are ignored.
        throw new IllegalStateException("no instances of abstract classes");
    }
}
