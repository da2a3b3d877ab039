/*
 * Keeps one revision's tree of added values for a tree-based multi-key index, together with an
 * optional cached state rebuilt from the previous revision's change set. The cached state is held
 * through a SoftReference, so the garbage collector may drop it at any time. Callers go through
 * getOrCompute, which uses the cached state if it is present and otherwise falls back to a
 * computation they supply.
 */
package ln.imdb.persistent.indices;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.imdb.txn.DirectWriteTransaction;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.api.map.MutableMap;
import org.eclipse.collections.impl.factory.Maps;
import org.jetbrains.annotations.NotNull;

final class CachedTreeMultiKeyIndexChanges<E> extends TreeMultiKeyIndexChanges<E> {

    private final SoftReference<CachedIndexState<E>> cache;

    CachedTreeMultiKeyIndexChanges(TreeChangeListBasedMultiKeyIndex<E> index, @NotNull Supplier<MultiKeyIndexChanges<E>> old, Transaction tx) {
		// The supplier must yield a CachedTreeMultiKeyIndexChanges or null; any other type fails
		// the cast.
		final CachedTreeMultiKeyIndexChanges<E> oldState = (CachedTreeMultiKeyIndexChanges<E>) old.get();
        final CachedIndexState<E> previousState = (oldState != null ? oldState.cache.get() : null);
        // No cache is kept for direct-write transactions, below the low-memory threshold, or when
        // the previous set had a cache that has since been cleared. A first set starts with an
        // empty state; otherwise the previous cached state is copied and the previous set's
        // removes and adds are applied to the copy.
        if (tx instanceof DirectWriteTransaction || IndexUtils.availableMemory() < TreeChangeListBasedMultiKeyIndex.lowMemoryThreshold ||
                (oldState != null && previousState == null)) {
            cache = new SoftReference<>(null);
        } else if (oldState == null) {
            cache = new SoftReference<>(new CachedIndexState<E>());
        } else {
            cache = new SoftReference<>(new CachedIndexState<>(index, previousState.node, ((MutableMap<E, E>) previousState.values).clone(), oldState.iterateValues(index), oldState.removedValues()));
        }
    }

    @NotNull
    Iterator<E> iterateCached(CachedIndexState<E> state) {
        return state.node.iterator();
    }

    @NotNull
    Iterator<E> iterateMatchingCached(CachedIndexState<E> state, List<Object> key, AbstractListBasedMultiKeyIndex<E> ax) {
		final TreeChangeListBasedMultiKeyIndex<E> index = (TreeChangeListBasedMultiKeyIndex<E>) ax;
        return state.node.getValues(key, index.getKeyPositions(), 0);
    }

    Set<E> keysOf(CachedIndexState<E> state) {
        return state.values.keySet();
    }

    int sizeOf(CachedIndexState<E> state) {
        return state.node.size();
    }

    void clearCache() {
        cache.clear();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isCached() {
        return cache.get() != null;
    }

    <R> R getOrCompute(Function<CachedIndexState<E>, R> fromState, Supplier<R> computeIfNoCache) {
        // The reference is read once into a local, so the state cannot vanish between the null
        // check and its use.
        final CachedIndexState<E> state = this.cache.get();
        if (state != null) {
            return fromState.apply(state);
        } else {
            return computeIfNoCache.get();
        }
    }

    /**
     * Snapshot made of a tree of values plus a map of removed values that were not found in the
     * tree.
     */
    static final class CachedIndexState<E> {
        private final MapInnerNode<E> node;
        private final Map<E, E> values;

        private CachedIndexState() {
            node = new MapInnerNode<>();
            values = Maps.mutable.empty();
        }

        private CachedIndexState(TreeChangeListBasedMultiKeyIndex<E> index, MapInnerNode<E> node, Map<E, E> values, Iterator<E> added, Set<E> removed) {
            this.node = (MapInnerNode<E>) node.copy();
            this.values = ((MutableMap<E, E>) values).clone();
            final AbstractMultiKeyIndex.MultiFieldComparator comparator = index.getComparator();
            final int[] keyPositions = index.getKeyPositions();
            // Removes run before adds, and a removed value that is absent from the copied tree is
            // kept in values instead.
            removed.forEach(rem -> {
                if (!this.node.removeElement(comparator.getFieldValues(rem), keyPositions, 0, rem)) {
                    this.values.put(rem, rem);
                }
            });
            added.forEachRemaining(add -> this.node.addElement(comparator.getFieldValues(add), keyPositions, 0, add));
        }
    }

}
