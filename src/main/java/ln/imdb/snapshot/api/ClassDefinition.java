/*
 * Describes a class inside a snapshot: its instances, its superclass, and how to build a Java
 * object from a snapshot value.
 */
package ln.imdb.snapshot.api;

import com.lucanet.binding.collection.list.W_ObservableList;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import ln.base_binding.object.ObjectProperty;
import ln.imdb.ClassLoaderDelegate;

import org.jetbrains.annotations.NotNull;

public interface ClassDefinition extends SuperClassOwner {


    W_ObservableList<Instance> propInstances();

    @Override
    ObjectProperty<ClassDefinition> propSuperClass();

    /**
     * Never returns null. The checked exceptions come from class lookup through the loader and
     * reflective construction.
     */
    @NotNull Object createJavaInstance(ClassLoaderDelegate loader, int id, Object value) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, NoSuchFieldException, IOException;

}
