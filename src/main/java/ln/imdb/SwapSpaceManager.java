package ln.imdb;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.PersistentObject;

/**
 * Swap data is addressed by object, field index and revision. swapToDisc writes a revision's data
 * before its changes, and clearRevision drops it.
 */
public interface SwapSpaceManager {

    Data read(DefaultPersistentObject obj, int fieldIndex, Revision rev);

    void write(DefaultPersistentObject obj, int fieldIndex, Data data, Revision rev);

    /**
     * Writes the swap space data of written objects to disk.
     * Should be called before writeChanges() of the revision.
     * @param rev The committed revision.
     */
    boolean swapToDisc(Revision rev) throws DatabaseException;

    /**
     * Removes all data in the swap space caches.
     * Should be called by clearTransientCaches().
     * @param rev The committed revision.
     */
    void clearRevision(Revision rev) throws DatabaseException;

    void truncateSwappedData(int nextRevision) throws DatabaseException;

    void renameSwappedData(int from, int to, PersistentObject obj) throws DatabaseException;

}
