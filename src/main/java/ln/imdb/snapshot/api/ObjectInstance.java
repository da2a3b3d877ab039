/*
 * Snapshot object instance whose members are kept in an observable map from name to value.
 */
package ln.imdb.snapshot.api;

import com.lucanet.binding.collection.map.W_ObservableMap;

public interface ObjectInstance extends Instance, ObjectGraphMember {

    W_ObservableMap<String, Object> propMembers();

}
