/*
 * Names a snapshot field and holds its type; the name lives in an observable property.
 */
package ln.imdb.snapshot.api;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;

public final class Field {

    private final ObjectProperty<String> name;
    private final Type type;

    public Field(String name, Type type) {
        this.name = new SimpleObjectProperty<>(name);
        this.type = type;
    }

    public ObjectProperty<String> propName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * Equality and hash code use only the current name and ignore the type, so two fields with the
     * same name and different types are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Field field = (Field) o;
        return name.get().equals(field.name.get());
    }

    @Override
    public int hashCode() {
        return name.get().hashCode();
    }
}
