package ln.imdb;

import ln.imdb.persistent.PersistentObject;

/**
 * Example: the base revision's last LnID is 100 and three objects are created here. getLastLNID
 * then returns 103, and LnIDs 101 to 103 are looked up in the ActiveRevision on commit.
 */
public interface Revision extends Comparable<Revision> {

    public void writeToDatabase() throws DatabaseException;

    /** Returns the base Revision. */
    public Revision getBaseRevision();

    /**
     * Returns the LnID that was/is the last one within this Revision.
     * The LnID counter is increased when a new PersistentObject is created within this Revision.
     * If no new PersistentObject was created yet the counter contains the same value as the
     * base Revision.
     *
     * When this Revision is committed, the PersistentObjects with LnID between the LnID returned
     * by a call to this method and the LnID contained by the base Revision plus one
     * must be looked up in the ActiveRevision.
     */
    public int getLastLNID();

    public int getRevisionID();

    /**
     * The returned value is the time_t value used by all "unix" and "cpp" style time representations.
     */
    public long getLastChangeTime();

    /**
     * @return true if the given PersistentObject was allocated during this revision.
     */
    public boolean isNewObject(PersistentObject persistentObject);

    public ModuleIMDB getIMDB();

    void prepareCacheWriteThrough();

    void finishCacheWriteThrough();

}
