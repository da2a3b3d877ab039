package ln.imdb.caching;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.caching.pushoutpolicies.CachePushOutPolicy;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;

/**
 * cache of computed values per revision.
 * values of base revisions are visible to extending revisions unless cleared.
 * concurrent computations of the same key and revision are shared.
 *
 * @param <K>
 * @param <V>
 */
public final class TransientCache<K extends CacheKey, V> {

    /**
     * Instances register with the module in the constructor, so every instance is known to it once
     * built.
     */
    private final String name;
    private final Computable<K, V> computable;

    // pending clearings per revision
    private final Map<Revision, CacheClearing> clearings = new ConcurrentHashMap<>();

    private final Map<Revision, AggregatedCachePart<K, V>> cacheParts = new ConcurrentHashMap<>();

    // records currently computing cache values
    // needed to avoid computing the same value on multiple threads concurrently
    private final Map<CacheKeyRevision<K>, Future<V>> inFlight = new ConcurrentHashMap<>();

    /**
     * when set, the cache is bypassed inside a write transaction
     * and the value is computed freshly.
     */
    private final boolean writeTransactionOnly;

    private int writeThroughCount = 0;

    private final AtomicInteger cachedEntryCount = new AtomicInteger(0);
    private final AtomicInteger accessCount = new AtomicInteger(0);
    private final AtomicInteger missCount = new AtomicInteger(0);

    private CachePushOutPolicy pushOutPolicy = CachePushOutPolicy.DEFAULT;


    public TransientCache(String name, Computable<K, V> computable, ModuleIMDB moduleIMDB, boolean writeTransactionOnly) {
        this.name = name;
        this.computable = computable;
        moduleIMDB.registerTransientCache(this);
        this.writeTransactionOnly = writeTransactionOnly;
    }

    public TransientCache(String name, Computable<K, V> computable, ModuleIMDB moduleIMDB) {
        this(name, computable, moduleIMDB, false);
    }


    /**
     * Moves the revision's cached values down to its base revision, after first applying the
     * revision's pending clearing to the base.
     */
    public void writeThrough(Revision revision) {
        revision.prepareCacheWriteThrough();
        try {
            writeThroughCount++;
            // The clearing is applied before the part moves, so stale base entries are dropped
            // while values the revision computed after clearing survive.
            CacheClearing clearing = clearings.get(revision);
            if (clearing != null) {
                clear(revision.getBaseRevision(), clearing);
                clearings.remove(revision);
            }

            AggregatedCachePart<K, V> part = cacheParts.remove(revision);
            if (part == null) {
                return;
            }

            // putIfAbsent hands the part over whole when the base has none; only on a clash are
            // the two merged.
            AggregatedCachePart<K, V> existing = cacheParts.putIfAbsent(revision.getBaseRevision(), part);
            if (existing != null) {
                // the base revision already has a part: merge this revision's part into it
                cachedEntryCount.addAndGet(-part.getTotalCached());
                cachedEntryCount.addAndGet(-existing.getTotalCached());
                existing.mergeFrom(part);
                cachedEntryCount.addAndGet(existing.getTotalCached());
            }
        } finally {
            revision.finishCacheWriteThrough();
        }
    }


    /**
     * Looks the key up from the revision down through its base revisions, and computes and stores
     * it in the given revision on a miss.
     */
    public final V getValue(final K key, final Revision revision) {
        if (writeTransactionOnly && Transaction.current() instanceof WriteTransaction) {
            // do not store in cache - instead return a fresh element
            return computable.compute(key, revision);
        }

        accessCount.incrementAndGet();
        final List<CachePartIdentifier> identifierPath = new FastList<>(key.getCachePartDimensions().size());
        key.fillCachePartIdentifierPath(identifierPath);

        Revision currentRevision = revision;
        // A revision whose clearing covers the key's part path ends the walk after its own part,
        // since its clearing hides everything cached in its bases.
        while (currentRevision != null) {

            final ValueCachePart<K, V> partialCache
                    = getPart(currentRevision, identifierPath);

            if (partialCache != null) {
                final V currentValue = partialCache.get(key);
                if (currentValue != null) {
                    // cache hit
                    return currentValue;
                }
            }
            currentRevision = isCleared(currentRevision, identifierPath) ? null : currentRevision.getBaseRevision();
        }

        // Eviction runs before a new value is added, never on a hit.
        evictIfOversized();

        // possible cache miss
        CacheKey keyClone = key.cloneKey();
        // The in-flight entry is keyed by a clone, so a change to the caller's key during
        // computation cannot alter its hash or equality.
        return runOrAwait(
                (K) keyClone,
                revision,
                new FutureTask<>(() -> {
                    // Only the thread that actually runs the task counts a miss; threads awaiting
                    // a shared computation do not.
                    missCount.incrementAndGet();
                    // calculate the element value
                    V calculatedValue = computable.compute(key, revision);

                    // Detects compute mutating the key by comparing it with the clone taken
                    // beforehand.
                    if (!key.equals(keyClone)) {
                        throw new IllegalStateException("snh: key modified while computing \n  "
                                + key.toString() + "\n  "
                                + keyClone.toString());
                    }

                    // The value always goes into the part of the requested revision, never a base
                    // revision.
                    final V previousValue = getOrCreatePart(revision, key)
                            .put(key, calculatedValue);
                    // Replacing an existing value leaves the entry count unchanged.
                    if (previousValue == null) {
                        // there was no previous value, so increase the overall number of raw values
                        cachedEntryCount.incrementAndGet();
                    }
                    return calculatedValue;
                }));
    }


    /**
     * the idea of this is to avoid computing an element
     * on concurrently running threads
     */
    private V runOrAwait(final K key, Revision revision, final FutureTask<V> calculationTask) {
        // The first thread to register a key and revision runs the task itself on its own thread;
        // later threads wait on that future.
        Future<V> candidate = inFlight.putIfAbsent(
                new CacheKeyRevision<K>(key, revision),
                calculationTask);
        if (candidate == null) {
            // not yet calculating
            calculationTask.run();
            candidate = calculationTask;
            // Removal comes after run, so a thread arriving in between still gets the finished
            // future.
            inFlight.remove(new CacheKeyRevision<K>(key, revision));
        }

        try {
            return candidate.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Another thread's computation failed; retry with our own task, which can now register
            // since the failed one was removed.
            if (candidate != calculationTask) {
                return runOrAwait(key, revision, calculationTask);
            }
            // Our own failure: a RuntimeException from compute is rethrown as is, anything else
            // wrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e);
        }

    }


    public final void dropCompleteCache() {
        cacheParts.clear();
        clearings.clear();
        inFlight.clear();
        writeThroughCount = 0;
        cachedEntryCount.set(0);
    }


    /**
     * clears all cached entry values for the revision.
     * Accomplished by storing a clearing record that is applied on the base revision on write through of the revision.
     */
    public final void clearAll(Revision revision) {
        // Recorded before emptying the part, so lookups stop at this revision and cannot fall
        // through to stale base values.
        clearings.put(revision, CacheClearing.clearAll());
        AggregatedCachePart<K, V> part = cacheParts.get(revision);
        if (part != null) {
            cachedEntryCount.getAndAdd(-part.getTotalCached());
            part.applyClearing(CacheClearing.clearAll());
        }
    }

    public final void clear(Revision revision, CacheClearing clearing) {
        AggregatedCachePart<K, V> part = cacheParts.get(revision);
        if (part != null) {
            // The count is adjusted by the part's total before and after, since a clearing may
            // remove only some entries.
            cachedEntryCount.getAndAdd(-part.getTotalCached());
            part.applyClearing(clearing);
            cachedEntryCount.getAndAdd(part.getTotalCached());
        }
        // A revision without a base has nothing below to hide and no write-through target, so no
        // clearing is kept for it.
        if (revision.getBaseRevision() == null) {
            return;
        }
        CacheClearing current = clearings.get(revision);
        clearings.put(revision, clearing.merge(current));
    }


    public final String getName() {
        return name;
    }

    public void setPushOutPolicy(CachePushOutPolicy pushOutPolicy) {
        this.pushOutPolicy = pushOutPolicy;
        evictIfOversized();
    }


    public CachePushOutPolicy getPushOutPolicy() {
        return pushOutPolicy;
    }


    public int getCurrentCacheNumber() {
        return cachedEntryCount.get();
    }


    public long getEntrySizeInByte() {
        return computable.getEntrySizeInByte();
    }

    /**
     * computes the size of the cache in bytes.
     * for a fixed entry size this is the number of cached entries times the entry size,
     * for a variable entry size the sizes of all cached values are summed up.
     */
    public long computeCacheSize(long cachedEntries) {
        // A negative entry size marks variable-size values. For a fixed size, e.g. 1000 entries of
        // 64 bytes give 64000 bytes.
        final long sizeInByte = computable.getEntrySizeInByte();
        final long ret;
        if (sizeInByte < 0) {
            // element value has variable size
            // need to iterate the complete cache and sum it
            long currentRet = 0;
            for (NavigationalCachePart p : cacheParts.values()) {
                Collection<? extends ValueCachePart> vcps = p.getAllValueCacheParts();
                for (ValueCachePart vcp : vcps) {
                    Collection<V> values = vcp.values();
                    for (V element : values) {
                        currentRet += computable.getEntrySizeInByte(element);
                    }
                }
            }
            ret = currentRet;
        } else {
            ret = cachedEntries * sizeInByte;
        }
        assert ret >= 0 : "Can't have a cache with size < 0";
        return ret;
    }

    public void reduceSizeToHalf() {
        // peek without reserving with a lock
        final int cachedEntries = cachedEntryCount.get();
        // Zeroed because reduceTo rebuilds the count by adding each remaining part's total.
        cachedEntryCount.set(0);

        reduceTo(cachedEntries);
    }

    public int getWriteThroughCount() {
        return writeThroughCount;
    }

    public CacheClearing getClearings(Revision revision) {
        return clearings.getOrDefault(revision, null);
    }


    public NavigationalCachePart<?, ?> getCacheParts(Revision revision){
       return cacheParts.getOrDefault(revision, null);
    }


    public int currentlyComputingSize() {
        return inFlight.size();
    }

    /*
        NON-PUBLIC part
     */


    private boolean isCleared(Revision revision, List<CachePartIdentifier> identifierPath) {
        return clearings.containsKey(revision)  && clearings.get(revision).contains(identifierPath);
    }


    private ValueCachePart<K, V> getOrCreatePart(Revision revision, K key) {
        List<CachePartDimension> cachePartDimensions = key.getCachePartDimensions();

        AggregatedCachePart<K, V> newOuterCachePart = new AggregatedCachePart<>( cachePartDimensions);
        NavigationalCachePart<K, V> outerCachePart = cacheParts.putIfAbsent(revision, newOuterCachePart);

        if (outerCachePart == null) {
            outerCachePart = newOuterCachePart;
        }

        List<CachePartIdentifier> sortedIdentifiers = new FastList<>(cachePartDimensions.size());
        key.fillCachePartIdentifierPath(sortedIdentifiers);
        return outerCachePart.getOrCreateValueCachePart(sortedIdentifiers);
    }


    private ValueCachePart<K, V> getPart(Revision revision, List<CachePartIdentifier> sortedIdentifiers) {
        NavigationalCachePart<K, V> outerCachePart = cacheParts.get(revision);
        if (outerCachePart == null) {
            return null;
        }
        return outerCachePart.getValueCachePart(sortedIdentifiers);
    }


    /**
     * fires eviction checks if the cache is becoming oversized.
     * the check of the size and the reset of "cachedEntryCount" are done in a synchronized block.
     */
    private void evictIfOversized() {
        // Checking and resetting under one lock lets only one thread see the oversize and start a
        // reduction.
        final int cnt;
        final boolean overSized;
        synchronized (cachedEntryCount) {
            cnt = cachedEntryCount.get();
            overSized = computeCacheSize(cnt) > pushOutPolicy.getMaximumSizeInBytes();
            if (overSized) {
                cachedEntryCount.set(0);
            }
        }
        // Recurses, halving again, until the size falls under the policy maximum; a count of zero
        // with nothing added since ends it.
        if (overSized && cnt != cachedEntryCount.get()) {
            reduceTo(cnt);
            evictIfOversized();
        }
    }

    /**
     * reduces the number of cached values by removing every other entry and logs the reduction
     */
    private void reduceTo(int cnt) {
        // The alternation flag carries across parts, so about half of all entries are removed
        // overall rather than half per part; a single-entry part is not always emptied.
        boolean[] removeEveryOther = new boolean[]{true};
        cacheParts.values()
                .forEach(p -> {
                    removeEveryOther[0] = p.purgeParts(removeEveryOther[0]);
                    // Adds to the count, relying on the caller having zeroed it.
                    cachedEntryCount.getAndAdd(p.getTotalCached());
                });

        String currentTransaction = "-";
        try {
            if (Transaction.containsTransaction()) {
                currentTransaction = Transaction.current().getName();
            }
        } finally {
            // In finally, so the hit statistics are reset and logged even if reading the
            // transaction name fails. Example: 200 accesses and 50 misses log 150 / 200.
            int accessed = this.accessCount.getAndSet(0);
            int miss = this.missCount.getAndSet(0);
            Logger.info("Database", TextBlock.safeValueOf("reduced transient cache '" + name + "' from " + cnt + " to " + cachedEntryCount.get() + "\n" +
                    "cache hits / accesses since last reduction: " + (accessed - miss) + " / " + accessed + "\n" +
                    "current transaction: " + currentTransaction));
        }
    }

    /**
     * identifies a computation in flight by key and revision
     */
    private static final class CacheKeyRevision<K extends CacheKey> {
        private final K key;
        private final Revision revision;

        private CacheKeyRevision(K key, Revision revision) {
            this.key = key;
            this.revision = revision;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKeyRevision<?> other = (CacheKeyRevision<?>) o;
            return Objects.equals(key, other.key) && Objects.equals(revision, other.revision);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, revision);
        }
    }
}
