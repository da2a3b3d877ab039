/*
 * Immutable owner record made of a name and an object ID.
 */
package ln.imdb;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public final class OwnerInformation {
    /**
     * Shared placeholder built by the private constructor, with name "-" and object ID -1.
     */
    public static final OwnerInformation EMPTY = new OwnerInformation();

    private final NameData name;
    private final long objectID;

    private OwnerInformation() {
        this(Name.valueOf("-"), -1L);
    }

    public OwnerInformation(NameData name, long objectID) {
        this.name = name;
        this.objectID = objectID;
    }

    public NameData getName() {
        return name;
    }

    public long getObjectID() {
        return objectID;
    }
}
