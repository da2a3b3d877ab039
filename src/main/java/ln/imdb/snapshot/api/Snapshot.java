/*
 * Models a captured object graph as type definitions plus instances reached from a root object
 * instance. Types, class definitions and interfaces are found by Java class name, each through a
 * nullable IfPresent form and a plain form, or are created from Java classes or names. Collection
 * definitions come from the collection creator.
 */
package ln.imdb.snapshot.api;

import java.util.List;

import ln.base_data.num.Int32;

import org.jetbrains.annotations.Nullable;

public interface Snapshot {

    /**
     * Callback that receives an instance so its references can be set.
     */
    @FunctionalInterface
    interface ReferenceInstanceCallback{

        void setReferences(Instance o);

    }

    /**
     * Supplies, for a given object instance, the value that a field added through addField takes.
     */
    @FunctionalInterface
    interface DefaultFieldValueCallback{
        Object getDefaultValue(ObjectInstance inst);
    }

    /**
     * Maps a field's old value to its new one when changeFieldValue gives the field another type.
     */
    @FunctionalInterface
    interface FieldValueChangeCallback<E>{
        Object change(E old);
    }


    /**
     * returns the root instance of this snapshot.
     * @return root object instance
     */
    ObjectInstance getRoot();

    /**
     * Returns the existing type for the class when there is one; createType below has no such
     * lookup step.
     */
    Type getOrCreateType(Class<?> clazz);

    Type createType(Class<?> clazz);

    @Nullable Type getTypeIfPresent(String javaClassName);
    Type getType(String javaClassName);

    @Nullable ClassDefinition getClazzIfPresent(String javaClassName);
    ClassDefinition getClazz(String javaClassName);
    ClassDefinition getOrCreateClazz(Class clazz);
    @Nullable FieldClassDefinition getFieldClazzIfPresent(String javaClassName);

    FieldClassDefinition getFieldClazz(String javaClassName);

    Interface getOrCreateInterface(Class<?> clazz);
    Interface createInterface(String javaClassName, List<Interface> superInterfaces);
    @Nullable Interface getInterfaceIfPresent(String javaClassName);
    Interface getInterface(String javaClassName);

    /**
     * Abstract and concrete classes take the same arguments: a name, a superclass, interfaces, and
     * the fields as varargs.
     */
    FieldClassDefinition createAbstractClass(String javaClassName, ClassDefinition superClass, List<Interface> interfaces, Field ... fields);

    FieldClassDefinition createConcreteClass(String javaClassName, ClassDefinition superClass, List<Interface> interfaces, Field ... fields);

    CollectionCreator getCollectionCreator();

    /**
     * returns the next unused ID.
     * @return unused int ID
     */
    Int32 getNextID();

}
