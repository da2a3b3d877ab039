package ln.imdb.persistent.maps;

import java.util.Map;

import ln.imdb.Persistent;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

/**
 * A type that is used for facading {@link Map} instances contained in
 * the persistent object graph.
 */
@Persistent
public interface PersistentMap<K,V> extends Map<K,V>, PersistentObject<PersistentMapChangeManager>, SingleReferencedPersistentObject, DefaultObjectGraphMember {
}
