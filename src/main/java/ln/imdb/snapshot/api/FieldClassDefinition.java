/*
 * Class definition with named, typed fields that can be listed, looked up, added, removed, given a
 * new type, and used to create new object instances.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.list.RList;

public interface FieldClassDefinition extends ClassDefinition {

    RList<Field> getFields();

    boolean hasField(String fieldName);

    RList<Field> getAllFields();

    void addField(String name, Type type, Snapshot.DefaultFieldValueCallback callback);

    void removeField(String name);

    Field getField(String name, boolean searchInSuperClass);


    <E> void changeFieldValue(String name, Type type, Snapshot.FieldValueChangeCallback<E> callback);

    ObjectInstance createNewSnapshotInstance();

}
