/*
 * Holds an immutable name, value and index type for one field of a full-text searchable object.
 * The constructor rejects null for each part, so equals and hashCode can use the three parts
 * directly without null checks.
 */
package ln.imdb.search;

import java.util.Objects;

/**
 * One named value of a full-text searchable object, with the way it is indexed. Two fields are
 * equal when name, value and type are.
 */
public final class LNField {

    /**
     * How the value is indexed.
     */
    public enum Type {
        /** Indexed as one exact term, not tokenized. */
        NUMBER,
        /** Tokenized. */
        STRING,
        /** Tokenized. */
        TEXT
    }

    private final String name;
    private final String value;
    private final Type type;

    public LNField(String name, String value, Type type) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.type = Objects.requireNonNull(type, "type");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LNField)) {
            return false;
        }
        LNField other = (LNField) o;
        // Enum constants are singletons, so type is compared with ==. All three parts must match,
        // just as hashCode combines the same three.
        return name.equals(other.name) && value.equals(other.value) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, type);
    }
}
