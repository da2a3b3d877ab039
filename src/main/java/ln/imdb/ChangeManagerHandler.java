/*
 * Hands out one change manager for each kind of persistent value: plain persistent objects, maps,
 * array lists, sets, byte arrays and long arrays. An implementer supplies all six, so a caller can
 * fetch the manager that matches the persistent type it is about to change.
 */
package ln.imdb;

import ln.imdb.persistent.DefaultPersistentObjectChangeManager;
import ln.imdb.persistent.collections.PersistentArrayListChangeManager;
import ln.imdb.persistent.collections.PersistentByteArrayChangeManager;
import ln.imdb.persistent.collections.PersistentLongArrayChangeManager;
import ln.imdb.persistent.collections.PersistentSetChangeManager;
import ln.imdb.persistent.maps.PersistentMapChangeManager;

public interface ChangeManagerHandler {

    DefaultPersistentObjectChangeManager getDefaultPersistentObjectChangeManager();

    PersistentMapChangeManager getPersistentMapChangeManager();

    PersistentArrayListChangeManager getPersistentArrayListChangeManager();

    PersistentSetChangeManager getPersistentSetChangeManager();

    PersistentByteArrayChangeManager getPersistentByteArrayChangeManager();

    PersistentLongArrayChangeManager getPersistentLongArrayChangeManager();

}
