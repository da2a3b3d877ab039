/*
 * Gathers the identifiers to clear for a single dimension. merge unions another clearing's
 * identifiers into this one in place, and containsAny tells whether any identifier on a part path
 * is among them.
 */
package ln.imdb.caching;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.collections.impl.factory.Sets;

/**
 * each instance clearing all cache entries matching ONE part dimension and a set of identifiers
 */
class DimensionClearing<E extends CachePartIdentifier, T extends CachePartDimension<E>> {
    private final Set<E> identifiers = Sets.mutable.empty();
    private final T dimension;

    private DimensionClearing(){
        // Without arguments, the dimension is an anonymous empty dimension.
        dimension = (T) new CachePartDimension<CachePartIdentifier>(){};
    }

    DimensionClearing(T dimension, Collection<E> identifiers){
        this.dimension = dimension;
        this.identifiers.addAll(identifiers);
    }

    Set<E> getIdentifiers() {
        return identifiers;
    }

    /**
     * Mutates and returns this; a null argument leaves it unchanged.
     */
    DimensionClearing<E,T> merge(DimensionClearing<E,T> other){
        if(other!=null) {
            // Compares dimensions by identity, and only when assertions are enabled.
            assert this.dimension == other.dimension : "snh: trying to merge cacheClearing for different dimensions!";
            identifiers.addAll(other.identifiers);
        }
        return this;
    }

    boolean containsAny(List<? extends CachePartIdentifier> identifierPath) {
        for(CachePartIdentifier identifier: identifierPath){
            if(identifiers.contains(identifier)) return true;
        }
        // An empty path always gives false.
        return false;
    }
}
