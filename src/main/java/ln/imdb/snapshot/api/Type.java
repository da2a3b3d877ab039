/*
 * Base of snapshot types: a Java class name, implemented interfaces, and a check that a given
 * value fits the type.
 */
package ln.imdb.snapshot.api;

import com.lucanet.binding.collection.list.W_ObservableList;

import ln.base_binding.object.ObjectProperty;

public interface Type {

    W_ObservableList<Interface> propInterfaces();

    ObjectProperty<String> propJavaClassName();

    void checkIsValidValue(Object value);

}
