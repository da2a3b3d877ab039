/*
 * Contract for persistent objects: an LNID identity, an imdb name, whether the imdb knows the
 * object, plus a change manager and member iterator per transaction.
 */
package ln.imdb.persistent;

import java.util.Iterator;

import ln.base_data.text.Name;
import ln.imdb.Persistent;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.ObjectGraph;
import ln.imdb.txn.Transaction;

@Persistent
@ObjectGraph
public interface PersistentObject<M extends ChangeManager> extends DefaultObjectGraphMember {

    Iterator<?> _ln_getMemberIterator(Transaction pTransaction, boolean pIncludeIndizes);

    int _ln_getLNID();

    void _ln_setLNID(int pLNID);

    M _ln_getChangeManager(final Transaction pTransaction);

    Name _ln_getImdbName();

    boolean _ln_isKnownByIMDB();

    void _ln_setKnownByIMDB();

}
