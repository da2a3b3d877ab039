/*
 * Access to members by name, plus field metadata, for an object that takes part in a snapshot
 * graph.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.list.RList;

public interface ObjectGraphMember {

    void setMemberValue(String name, Object value);

    <E> E getMemberValue(String name);

    RList<Field> getObjectGraphMemberFieldInformation(Snapshot snap);

}
