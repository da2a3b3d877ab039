/*
 * Tests a TransientCache that computes a value per key and revision and files each entry under an
 * EVEN or ODD part by the key's parity. The compute function multiplies the key's factor by the
 * root value and counts its own calls, which shows when a value comes from the cache. A write
 * clears only the EVEN part and recomputes inside its own revision; later reads see that result
 * without computing again. The last step caps the total size and checks that entries are evicted.
 */
package ln.imdb.caching;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ln.imdb.DatabaseAccess;
import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.TestRoot;
import ln.imdb.caching.pushoutpolicies.LimitTotalSizePushOutPolicy;
import ln.imdb.txn.Transaction;

import org.junit.jupiter.api.Test;

import static ln.imdb.TransientDatabaseTest.createDatabase;
import static ln.imdb.TransientDatabaseTest.read;
import static ln.imdb.TransientDatabaseTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransientCacheTest {

    /**
     * The single cache dimension, whose parts are EVEN and ODD.
     */
    private static final CachePartDimension<Part> PARITY = new CachePartDimension<>() {
    };

    private enum Part implements CachePartIdentifier { EVEN, ODD }

    private static final class Key implements CacheKey {
        private final int factor;

        private Key(int factor) {
            this.factor = factor;
        }

        @Override
        public void fillCachePartIdentifierPath(List<CachePartIdentifier> path) {
            // The parity decides the part: factor 2 goes to EVEN and factor 3 to ODD.
            path.add(factor % 2 == 0 ? Part.EVEN : Part.ODD);
        }

        @Override
        public List<CachePartDimension> getCachePartDimensions() {
            return List.of(PARITY);
        }

        @Override
        public CacheKey cloneKey() {
            return new Key(factor);
        }

        @Override
        public boolean equals(Object other) {
            // Keys are equal when their factors match, so a fresh Key(2) finds the entry cached
            // under an earlier Key(2).
            return other instanceof Key && ((Key) other).factor == factor;
        }

        @Override
        public int hashCode() {
            return Objects.hash(factor);
        }
    }

    private static int value(TransientCache<Key, Integer> cache, int factor) {
        return cache.getValue(new Key(factor), Transaction.current().getRevision());
    }

    @Test
    void cachesPerRevisionClearsAndWritesThrough() throws Exception {
        ModuleIMDB imdb = createDatabase("cache").getBaseIMDB();
        AtomicInteger computed = new AtomicInteger();
        // Every entry counts as size 8 toward a push-out limit.
        TransientCache<Key, Integer> cache = new TransientCache<>("products", new FixedEntrySizeComputable<Key, Integer>(8) {
            @Override
            public Integer compute(Key key, Revision revision) {
                computed.incrementAndGet();
                // With the root value still 1 from creation, factor 2 gives 2 and factor 3 gives
                // 3.
                return key.factor * ((TestRoot) DatabaseAccess.current().getRoot()).getValue();
            }
        }, imdb);

        // The second lookup of 2 is served from the cache, so only two values are computed.
        assertEquals(List.of(2, 2, 3), read(imdb, () -> List.of(value(cache, 2), value(cache, 2), value(cache, 3))));
        assertEquals(2, computed.get());

        Revision[] written = new Revision[1];
        write(imdb, () -> {
            written[0] = Transaction.current().getRevision();
            ((TestRoot) DatabaseAccess.current().getRoot()).setValue(10);
            // Clears only the EVEN part for this revision; the ODD entry for 3 stays, still
            // holding 3 even though the root is now 10.
            cache.clear(written[0], new CacheClearing(PARITY, Set.of(Part.EVEN)));
            // Recomputes 2 × 10 = 20, which raises the count to 3.
            assertEquals(20, value(cache, 2));
            assertEquals(20, value(cache, 2)); // cached after the clearing, in the clearing revision
            assertEquals(3, value(cache, 3));
        });
        // Three computations so far: 2 and 3 at first, then 2 again after the clearing; the lookup
        // of 3 was a hit.
        assertEquals(3, computed.get());
        assertEquals(List.of(20, 3), read(imdb, () -> List.of(value(cache, 2), value(cache, 3))));
        // The read after the commit gets 20 without computing, because the value from the write
        // revision was carried forward.
        assertEquals(3, computed.get());
        assertEquals(1, cache.getWriteThroughCount());
        assertNull(cache.getClearings(written[0]), "the written revision is let go");

        // A limit of 16 is two entries of size 8.
        cache.setPushOutPolicy(new LimitTotalSizePushOutPolicy(16));
        // Five new EVEN keys are added, 40 in size in all against the limit of 16.
        read(imdb, () -> List.of(value(cache, 4), value(cache, 6), value(cache, 8), value(cache, 10), value(cache, 12)));
        // eviction runs before each new value, so at most one value more than the limit allows
        assertTrue(cache.getCurrentCacheNumber() <= 3);
    }
}
