package ln.imdb.snapshot.impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;

import org.jetbrains.annotations.NotNull;

/**
 * Type definition for java array classes.
 * */
class ArrayClassDefinition extends ClassDefinitionBase {

    /**
     * {@code ArrayClassDefiniton} standard constructor.
     */
    ArrayClassDefinition(TypeRegistry registry, String javaClassName, List<Interface> interfaceList) {
        // Array definitions built this way never have a superclass.
        super(registry, javaClassName, null, interfaceList);
    } /* ENDCONSTR */

    /**
     * {@code ArrayClassDefiniton} constructor from a java class.
     */
    ArrayClassDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
    } /* ENDCONSTR */

    @Override
    public TypeKind getClassType() {
        return TypeKind.ARRAY;
    } /* END METH */

    /**
     * The second parameter is the array length here, not an id.
     */
    @NotNull
    @Override
    protected Object doCreateJavaInstance(Class<?> clazz, int length, Object sourceElement)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {

        // When the source is a snapshot instance, the length comes from its member count and the
        // length argument is ignored. For example, a source with 3 members and a String[] class
        // gives new String[3].
        if (sourceElement instanceof Instance) {
            Instance sourceArray = (Instance) sourceElement;
            return Array.newInstance(clazz.getComponentType(), countMembers(sourceArray));
        } else {
            return Array.newInstance(clazz.getComponentType(), length);
        }
    } /* END METH */

    /**
     * Counts the members in this instance.
     *
     * @param inst
     *          The instance.
     * @return The number of members in the given instance.
     */
    private int countMembers(Instance inst) {
        int result = 0;

        // Only sequence and collection instances are counted. Any other instance yields a length
        // of 0.
        if (inst instanceof SequenceInstanceImpl || inst instanceof CollectionInstanceBase) {
            for (Object member : inst.getMembers()) {
                result++;
            }
        }
        return result;
    } /* END METH */
}
