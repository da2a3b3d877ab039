/*
 * Pairs a persistent object with the owner information of the object that first referenced it. The
 * owner link is kept only for SingleReferencedPersistentObject instances and is forced to null for
 * any other object, whatever is passed in.
 */
package ln.imdb.util;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;

public class PersistentObjectOwnerInformation {

    private final PersistentObject object;

    private final PersistentObjectOwnerInformation firstOwner;

    public PersistentObjectOwnerInformation(final PersistentObject object, final PersistentObjectOwnerInformation firstOwner) {
        super();
        this.object = object;
        this.firstOwner = ((object instanceof SingleReferencedPersistentObject) ? firstOwner : null);
    }

    public PersistentObject getObject() {
        return object;
    }

    public PersistentObjectOwnerInformation getFirstOwner() {
        assert firstOwner != null == object instanceof SingleReferencedPersistentObject;
        return firstOwner;
    }
}
