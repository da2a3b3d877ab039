package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.list.RList;
import com.lucanet.base.collection.list.WList;
import com.lucanet.binding.collection.map.W_ObservableMap;

import java.util.List;

import ln.base_binding.ObservableValue;
import ln.base_binding.ValueChangeListener;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation for classes that can have fields, which is default objects or abstract classes.
 */
abstract class FieldClassBase extends ClassDefinitionBase implements FieldClassDefinition {

    /** Fields of this class defintion, in order of creation. */
    private final WList<Field> fieldList;

    /** Our field name listener. */
    private final ValueChangeListener<String> fieldNameListener;

    /**
     * {@code FieldClassBase} constructor from a java class, taking over its declared fields.
     */
    protected FieldClassBase(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
        fieldList = WList.of();
        fieldNameListener = this::onFieldNameChanged;

        // Each declared field becomes a field of this definition, in the order the reflection
        // helper returns them.
        for (java.lang.reflect.Field refField : DefaultObjectGraphMember.FieldReflectionUtil.getDeclaredFields(clazz)) {
            Type fieldType;
            // A field whose type is the class itself points at this definition rather than going
            // through a registry lookup of the class that is still being built.
            if (refField.getType().equals(clazz)) {
                fieldType = this;
            } else {
                fieldType = registry.getOrCreateType(refField.getType());
            }

            this.addField(refField.getName(), fieldType, null);
        }
    } /* ENDCONSTR */

    /**
     * {@code FieldClassBase} standard constructor.
     */
    protected FieldClassBase(TypeRegistry registry, @NotNull String javaClassName, @Nullable ClassDefinition superClass,
                             @Nullable List<Interface> interfaceList, Field... fields) {
        super(registry, javaClassName, superClass, interfaceList);
        fieldList = WList.of();
        fieldNameListener = this::onFieldNameChanged;

        // The given fields are taken by their current name and type, and each one is inserted as a
        // new field.
        for (Field field : fields) {
            this.addField(field.propName().get(), field.getType(), null);
        }
    } /* END COSNTR */

    @Override
    public RList<Field> getFields() {
        // Returns the live list, so later field changes show through it. Superclass fields are not
        // included.
        return this.fieldList;
    } /* END METH */

    /**
     * Own fields come first, then those of the superclass chain, and each superclass adds its own
     * superclass in turn. The walk stops at the first superclass that has no fields.
     */
    @Override
    public RList<Field> getAllFields() {
        WList<Field> result = WList.of();
        result.injectAll(this.getFields());
        if (propSuperClass().get() instanceof FieldClassDefinition) {
            FieldClassDefinition superClass = (FieldClassDefinition) this.propSuperClass().get();
            result.injectAll(superClass.getAllFields());
        }
        return result;
    } /* ENDMETH */

    /**
     * The definition changes before any instance does. Each existing instance gets the callback's
     * default value, and a null default leaves that member unset.
     */
    @Override
    public void addField(String name, Type type, Snapshot.DefaultFieldValueCallback callback) {
        this.insertField(name, type);
        for (Instance instance : this.propInstances()) {
            Object value = callback.getDefaultValue((ObjectInstance) instance);
            if (value != null) {
                ((SnapshotObject) instance).setMemberValue(name, value);
            }
        } /* ENDFOR */
    } /* END METH */

    /**
     * The field must be declared on this class itself. An unknown name throws before any instance
     * is touched. After that, the member is dropped from every instance.
     */
    @Override
    public void removeField(String fieldName) {
        this.eraseField(fieldName);
        for (Instance instance : this.propInstances()) {
            ((SnapshotObject) instance).propMembers().absent(fieldName);
        } /* ENDFOR */
    } /* END METH */

    @Override
    public boolean hasField(String fieldName) {
        return this.findField(fieldName, false) != null;
    } /* END METH */

    @Override
    public Field getField(String fieldName, boolean searchInSuperClass) {
        Field result = this.findField(fieldName, searchInSuperClass);
        if (result == null) {
            throw new IllegalArgumentException("no field with name '" + fieldName + "' for clazz '" +
                    this.propJavaClassName().get() + "' found");
        }
        return result;
    } /* END METH */

    @SuppressWarnings("unchecked")
    @Override
    public <E> void changeFieldValue(String fieldName, Type expectedType,
                                     Snapshot.FieldValueChangeCallback<E> changeCallback) {
        // Only fields declared on this class are accepted, and superclass fields throw.
        Field theField = this.getField(fieldName, false);
        // A type change replaces the field with a new one, which moves it to the end of the field
        // list.
        if (!expectedType.equals(theField.getType())) {
            this.eraseField(fieldName);
            this.insertField(fieldName, expectedType);
        } /* ENDIF */
        for (Instance instance : this.propInstances()) {
            ObjectInstance objectInstance = (ObjectInstance) instance;
            W_ObservableMap<String, Object> map = objectInstance.propMembers();

            // An instance without the member passes null to the callback. Whatever the callback
            // returns is stored, null included.
            map.force(fieldName, changeCallback.change((E) map.getOrNull(fieldName)));
        }
    } /* END METH */

    /**
     * Inserts a field into this definition.
     *
     * @param fieldName
     *          Name of the Field.
     * @param type
     *          Type of the Field.
     */
    private void insertField(String fieldName, Type type) {
        Field newField = new Field(fieldName, type);

        // Duplicates are rejected before anything is added, so a failed insert leaves the list
        // unchanged.
        if (this.fieldList.contains(newField)) {
            throw new IllegalArgumentException("already contains field of name '" + fieldName + "'");
        }

        this.fieldList.inject(newField);
        // Renaming the field later makes the instance values move to the new name.
        newField.propName().addChangeListener(this.fieldNameListener);
    } /* END METH */

    /**
     * Erases a field from this definition.
     *
     * @param fieldName
     *          Name of the field.
     */
    private void eraseField(String fieldName) {
        Field victim = this.getField(fieldName, false);

        this.fieldList.extract(victim);
        // The listener is unhooked so that a field that was removed no longer moves instance
        // values.
        victim.propName().removeChangeListener(this.fieldNameListener);
    } /* END METH */

    /**
     * Does the actual field lookup.
     *
     * @param fieldName
     *          The name of the field.
     * @param searchSuper
     *          Whether to also lookup the field with the name in the super class.
     * @return The field or {@code null} if nothing with the given name exists.
     */
    private Field findField(String fieldName, boolean searchSuper) {
        for (Field field : this.fieldList) {
            if (field.propName().get().equals(fieldName)) {
                return field;
            }
        } /* ENDFOR */
        // The superclass is searched only when it is itself a field-holding definition of this
        // kind.
        if (searchSuper && this.propSuperClass().get() instanceof FieldClassBase) {
            FieldClassBase superClass = (FieldClassBase) this.propSuperClass().get();
            return superClass.findField(fieldName, true);
        }
        return null;
    } /* END METH */

    /**
     * Moves the member value of every instance from the old field name to the new one.
     */
    @SuppressWarnings("unchecked")
    private void onFieldNameChanged(ObservableValue obsValue, String oldFieldName, String newFieldName) {
        for (Instance instance : this.propInstances()) {
            SnapshotObject objectInstance = (SnapshotObject) instance;
            // The value is read before the old key is removed, because it can no longer be read
            // afterwards.
            Object oldValue = objectInstance.getMemberValue(oldFieldName);
            objectInstance.propMembers().absent(oldFieldName);

            objectInstance.setMemberValue(newFieldName, oldValue);
        } /* ENDFOR */
    } /* END METH */
}
