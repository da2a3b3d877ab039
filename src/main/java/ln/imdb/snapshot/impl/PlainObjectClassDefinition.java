package ln.imdb.snapshot.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Interface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type definition for plain objects; a java instance of it is a new {@code java.lang.Object}.
 * */
class PlainObjectClassDefinition extends ClassDefinitionBase {

    /**
     * {@code PlainObjectClassDefinition} costructor from a java class.
     */
    PlainObjectClassDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
    } /* ENDCONSTR */

    /**
     * {@code PlainObjectClassDefinition} standard constructor.
     */
    PlainObjectClassDefinition(TypeRegistry registry, @NotNull String javaClassName,
                               @Nullable ClassDefinition superClass, @Nullable List<Interface> interfaceList) {
        super(registry, javaClassName, superClass, interfaceList);
    } /* ENDCONSTR */

    /**
     * The class, id and raw value are all ignored, and the result is always a new
     * java.lang.Object.
     */
    @NotNull
    @Override
    protected Object doCreateJavaInstance(Class<?> clazz, int id, Object raw) throws IllegalAccessException,
            InstantiationException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        return new Object();
    } /* END METH */

    @Override
    protected TypeKind getClassType() {
        return TypeKind.OBJECT;
    } /* END METH */
} /* END CLASS */
