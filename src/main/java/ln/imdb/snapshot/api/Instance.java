package ln.imdb.snapshot.api;

import com.lucanet.base.collection.iterate.ObjectIterable;

import ln.base_data.num.Int32;

/**
 * Common view of the object, list, set and map instances held in a snapshot.
 */
public interface Instance {

    /**
     * returns id of this instance, used to reference this instance within the {@link Snapshot}.
     * @return an int value
     */
    Int32 getId();

    /**
     * returns the class definition on which this instance is based.
     * @return class definition of this instance
     */
    ClassDefinition getClazz();

    /**
     * returns all member data defined by this object.
     *
     * @return iterable containing the member data
     */
    ObjectIterable<Object> getMembers();

}
