/*
 * Describes a java enum as a class definition with kind ENUM. Java-side values are never
 * constructed: doCreateJavaInstance treats the raw value as the name of an enum constant and reads
 * that static field reflectively. Each lookup of the same name therefore yields the same constant
 * object. The constructors pass straight through to ClassDefinitionBase.
 */
package ln.imdb.snapshot.impl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.SuperClassOwner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines how to transport a java enum definition.
 * */
class EnumClassDefinition extends ClassDefinitionBase implements SuperClassOwner {

    /**
     * {@code EnumClassDefinition} standard constructor.
     */
    EnumClassDefinition(TypeRegistry registry, String javaClassName, @Nullable ClassDefinition superClass,
                        List<Interface> interfaceList) {
        super(registry, javaClassName, superClass, interfaceList);
    } /* ENDCONSTR */

    /**
     * {@code EnumClassDefinition} constructor from a java class.
     */
    EnumClassDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
    } /* ENDCONSTR */

    @Override
    public TypeKind getClassType() {
        return TypeKind.ENUM;
    } /* END METH */

    @Override
    public String toString() {
        return "enum " + propJavaClassName().get();
    } /* END METH */

    @NotNull
    @Override
    protected Object doCreateJavaInstance(Class<?> clazz, int id, Object raw)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, NoSuchFieldException, IOException {

        // The raw value must be a String naming the constant. A non-String raw value throws
        // ClassCastException, and an unknown name throws NoSuchFieldException.
        Field enumField = clazz.getDeclaredField((String) raw);
        // Needed so that constants of enums declared in non-public classes can still be read.
        enumField.setAccessible(true);
        // Enum constants are static fields, so no receiver object is passed.
        return enumField.get(null);
    } /* END METH */
} /* END CLASS */
