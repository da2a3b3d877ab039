package ln.imdb.persistent.collections;

import java.util.stream.Collector;

/**
 * Convenience class to help collect streams into persistent collections.
 */

public class PersistentCollectors {

    /**
    * Gather a stream of T objects into a PersistentHashSet
    * 
    * @see java.util.stream.Stream#collect
    * @return the collected hash set
    */
    public static <T> Collector<T, PersistentHashSet<T>, PersistentHashSet<T>> toSetCollector() {
        // The combiner adds the right part into the left one and returns the left. It only runs
        // when a parallel stream merges partial results.
        return Collector.of(
                PersistentHashSet<T>::new,
                PersistentHashSet::add,
                (whole, part) ->
                {
                    whole.addAll(part);
                    return whole;
                },
                whole -> whole /* identity */
        );
    }
    
    /**
    * Gather a stream of T objects into a PersistentArrayList
    * 
    * @see java.util.stream.Stream#collect
    * @return the collected array list
    */
    public static <T> Collector<T, PersistentArrayList<T>, PersistentArrayList<T>> toListCollector() {
        // The combiner appends the right part after the left one, so the merged list keeps
        // encounter order.
        return Collector.of(
                PersistentArrayList<T>::new,
                PersistentArrayList::add,
                (whole, part) ->
                {
                    whole.addAll(part);
                    return whole;
                },
                whole -> whole /* identity */
        );
    }

}
