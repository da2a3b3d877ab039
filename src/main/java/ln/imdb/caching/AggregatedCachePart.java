/*
 * Wraps one revision's tree of navigational cache parts, split level by level along an ordered
 * list of dimensions. applyClearing walks down the tree one level per dimension until it reaches a
 * dimension named in the clearing, then clears the matching identifiers at that level. mergeFrom
 * copies every value part of another aggregated part to the same identifier path here.
 */
package ln.imdb.caching;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

class AggregatedCachePart<K extends CacheKey, V> extends NavigationalCachePart<K, V> {

    private final List<CachePartDimension> dimensions;

    AggregatedCachePart(@NotNull List<CachePartDimension> dimensions) {
        this.dimensions = dimensions;
    }


    /**
     * clears all cache entries matching the dimensions of the clearing
     */
    void applyClearing(final CacheClearing cacheClearing) {
        if (cacheClearing.isClearAll()) {
            clearAll();
        } else {
            Set<CachePartDimension> clearDimensions = cacheClearing.getDimensions();
            for (CachePartDimension dimension : dimensions) {
                if (clearDimensions.contains(dimension)) {
                    // dimension level part is a candidate for clearing
                    Queue<NavigationalCachePart<K, V>> parts = new LinkedList<>();
                    // The queue starts at this root part; each descent below replaces it with the
                    // next level's parts.
                    parts.offer(this);

                    for (
                            CachePartDimension dim : dimensions) {
                        // Descends once per dimension that comes before the cleared one, matched
                        // by identity. For dimensions [A,B,C] with B cleared, it descends once, so
                        // the queue holds the parts one level below the root.
                        if (dim == dimension) {
                            break;
                        }
                        parts = getNextLevelNavigationalCacheParts(parts);
                    }


                    // dimension level parts at this point contains all parts to be cleared
                    clearNavigationalCacheParts(cacheClearing.getCachePartIdentifiers(dimension), parts);
                }
            }
        }
    }


    /**
     * the sorted dimensions must fit - so we must check here
     */
    void mergeFrom(AggregatedCachePart<K, V> mutMergeFrom) {
        assert dimensions.equals(mutMergeFrom.dimensions)
                : "snh: sortedDimension is not defined for outer AggregatedCachPart or dimensions does not match!";

        // The buffer is reused for every part and emptied after each one, so paths never pile up.
        final List<CachePartIdentifier> identifierPath = new FastList<>(dimensions.size());

        Collection<ValueCachePart<K, V>> valueCacheParts = mutMergeFrom.getAllValueCacheParts();

        for (ValueCachePart<K, V> mutAddedPart : valueCacheParts) {
            // The path comes from whichever key the part yields first, so an empty part gives an
            // empty path and is skipped.
            mutAddedPart.fillIdentifierPath(identifierPath);
            if (!identifierPath.isEmpty()) {
                // Values merged in replace any equal keys already present here.
                this.getOrCreateValueCachePart(identifierPath).putAll(mutAddedPart);
            }
            identifierPath.clear();
        }
    }


}
