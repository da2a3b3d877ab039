/*
 * Describes primitive and boxed java types with kind PRIMITIVE. Two static tables map the eight
 * primitive names to their wrapper names and back. isValidType uses them so that a primitive
 * definition and its boxed counterpart accept each other. Unlike InterfaceDefinition, it keeps a
 * super class property, taken from the constructor argument or resolved through the registry from
 * the java class.
 */
package ln.imdb.snapshot.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.SuperClassOwner;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.Nullable;

class PrimitiveClassDefinition extends TypeBase implements SuperClassOwner {

    /**
     * Keys and values are Class.getName() results, for example int mapped to java.lang.Integer.
     * The static block fills both tables once, and afterwards they are only read.
     */
    private static final Map<String, String> primitiveToBoxed = new HashMap<>();
    private static final Map<String, String> boxedToPrimitive = new HashMap<>();

    static {
        primitiveToBoxed.put(int.class.getName(), Integer.class.getName());
        primitiveToBoxed.put(long.class.getName(), Long.class.getName());
        primitiveToBoxed.put(byte.class.getName(), Byte.class.getName());
        primitiveToBoxed.put(short.class.getName(), Short.class.getName());
        primitiveToBoxed.put(boolean.class.getName(), Boolean.class.getName());
        primitiveToBoxed.put(char.class.getName(), Character.class.getName());
        primitiveToBoxed.put(float.class.getName(), Float.class.getName());
        primitiveToBoxed.put(double.class.getName(), Double.class.getName());

        boxedToPrimitive.put(Integer.class.getName(), int.class.getName());
        boxedToPrimitive.put(Long.class.getName(), long.class.getName());
        boxedToPrimitive.put(Byte.class.getName(), byte.class.getName());
        boxedToPrimitive.put(Short.class.getName(), short.class.getName());
        boxedToPrimitive.put(Boolean.class.getName(), boolean.class.getName());
        boxedToPrimitive.put(Character.class.getName(), char.class.getName());
        boxedToPrimitive.put(Float.class.getName(), float.class.getName());
        boxedToPrimitive.put(Double.class.getName(), double.class.getName());
    } /* ENDCLINIT */

    /** Super class of this type. */
    private final ObjectProperty<SuperClassOwner> superClassProp;

    /**
     * {@code PrimitiveClassDefinition} standard constructor.
     */
    PrimitiveClassDefinition(TypeRegistry registry, String javaClassName,
                             @Nullable SuperClassOwner superClass, List<Interface> interfaceList) {
        super(registry, javaClassName, interfaceList);
        this.superClassProp = new SimpleObjectProperty<>(superClass);
    } /* END CONSTR */

    /**
     * {@code PrimitiveClassDefinition} constructor from a java class.
     */
    PrimitiveClassDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
        // A primitive such as int.class has no super class, which gives null here. A wrapper such
        // as Integer resolves java.lang.Number through the registry, and the cast requires that
        // resolved type to be a SuperClassOwner.
        this.superClassProp = new SimpleObjectProperty<>(clazz.getSuperclass() == null ? null
                    : (SuperClassOwner) registry.getOrCreateType(clazz.getSuperclass()));
    }

    @Override
    public TypeKind getClassType() {
        return TypeKind.PRIMITIVE;
    } /* END METH */

    @Override
    public String toString() {
        return "primitve " + propJavaClassName().get();
    }

    @Override
    public ObjectProperty<SuperClassOwner> propSuperClass() {
        return this.superClassProp;
    } /* END METH */

    @Override
    protected boolean isValidType(Type type) {
        String javaClassName = propJavaClassName().get();
        // For a primitive name only boxedName is set, and for a wrapper name only primitiveName.
        // For any other name both are null, and the equals calls below then just return false.
        String boxedName = primitiveToBoxed.get(javaClassName);
        String primitiveName = boxedToPrimitive.get(javaClassName);

        // Walks up the candidate's super chain. For example, a definition for int accepts a type
        // named java.lang.Integer, and a definition for java.lang.Integer accepts a type named
        // int.
        Type typePointer = type;
        while (typePointer != null) {
            String otherName = typePointer.propJavaClassName().get();
            if (otherName.equals(javaClassName) || otherName.equals(boxedName) || otherName.equals(primitiveName)) {
                return true; // found rep in super hierarchy;
            }
            // A type that is not a SuperClassOwner ends the walk after its own name has been
            // compared.
            typePointer = typePointer instanceof SuperClassOwner ?
                    ((SuperClassOwner) typePointer).propSuperClass().get() : null;
        }

        return false;
    }
} /*ENDCLASS */
