/*
 * Groups the persistent collections: a standard Collection that is also a PersistentObject bound
 * to change manager M, a SingleReferencedPersistentObject and a DefaultObjectGraphMember.
 */
package ln.imdb.persistent.collections;

import java.util.Collection;

import ln.imdb.Persistent;
import ln.imdb.persistent.ChangeManager;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

@Persistent
public interface PersistentCollection<E, M extends ChangeManager>  extends Collection<E>, PersistentObject<M>, SingleReferencedPersistentObject, DefaultObjectGraphMember {
   
}
