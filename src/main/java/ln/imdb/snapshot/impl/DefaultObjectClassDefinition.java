package ln.imdb.snapshot.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.base_reflection.ReflectionUtil;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ObjectInstance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type definition for an ordinary java object with fields. Java instances are created by passing
 * {@link InstanceConstructorElement#INSTANCE} to the class's constructor.
 * */
class DefaultObjectClassDefinition extends FieldClassBase {

    /**
     * {@code DefaultObjectClassDefinition} constructor from a java class.
     */
    DefaultObjectClassDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
    } /* END METH */

    /**
     * {@code DefaultObjectClassDefinition} standard constructor.
     */
    DefaultObjectClassDefinition(TypeRegistry registry, @NotNull String javaClassName,
                                 @Nullable ClassDefinition superClass, @Nullable List<Interface> interfaceList,
                                 Field... fields) {
        super(registry, javaClassName, superClass, interfaceList, fields);
    } /* END METH */

    @Override
    public TypeKind getClassType() {
        return TypeKind.DEFAULT;
    } /* END METH */

    @Override
    public ObjectInstance createNewSnapshotInstance() {
        // Each call creates a fresh snapshot object for this definition.
        return new SnapshotObject(this);
    } /* END METH */

    /**
     * The id and the constructor element argument are not used here. The same marker element is
     * always passed as the only constructor argument.
     */
    @NotNull
    @Override
    protected Object doCreateJavaInstance(Class<?> clazz, int id, Object constructorElement)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {

        // The java class is expected to have a constructor that accepts this marker element.
        return ReflectionUtil.newInstanceForClass(clazz, new Object[]{InstanceConstructorElement.INSTANCE});
    } /* END METH */
} /* END CLASS */
