/*
 * Marks persistent objects that may have only one owner and take their write access and ID from
 * it. addOwnerInformationIfNecessary runs when such an object is loaded into a field. It ignores
 * other objects, logs a fatal message when a different owner is already recorded, and still sets
 * the new owner.
 */
package ln.imdb.persistent;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.Persistent;
import ln.imdb.veto.RestrictedWriteAccess;

@Persistent
public interface SingleReferencedPersistentObject extends RestrictedWriteAccess {

    public static void addOwnerInformationIfNecessary(Object pObject, PersistentObject pNewOwner) {
        if (pObject instanceof SingleReferencedPersistentObject) {
            PersistentObject owner = ((SingleReferencedPersistentObject) pObject).getOwner();
            if (owner != null && owner != pNewOwner) {
                Logger.fatal(Text.safeValueOf("found two owners for unique object '"+pObject+"': "+owner+" <-> "+pNewOwner));
            }
            ((SingleReferencedPersistentObject) pObject).setOwner(pNewOwner);
        }
    }

    void setOwner(PersistentObject pOwner);

    PersistentObject getOwner();


    /**
     * Write access and ID come from the owner when it restricts write access; otherwise access is
     * allowed and the ID is -1.
     */
    @Override
    default boolean allowsWriteAccess() {
        PersistentObject owner = getOwner();
        if (owner instanceof RestrictedWriteAccess) {
            return ((RestrictedWriteAccess) owner).allowsWriteAccess();
        }
        return true;
    }
    @Override
    default long getID() {
        PersistentObject owner = getOwner();
        if (owner instanceof RestrictedWriteAccess) {
            return ((RestrictedWriteAccess) owner).getID();
        }
        return -1;
    }

}
