/*
 * Instance usable as a WList of objects, with a generic element type.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.list.WList;

public interface WritableListInstance extends LucaNetCollectionInstance, WList<Object> {

}
