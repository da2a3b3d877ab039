/*
 * Declares a module callback reporting that a persistent object's LNID changed from an old to a
 * new value.
 */
package ln.imdb.underthehood;

import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.persistent.PersistentObject;

public interface InternalModuleIMDB extends ModuleIMDB {

    void lnIdChanged(final int oldLNID, final int newLNID, final PersistentObject<?> persistentObject) throws DatabaseException;

}
