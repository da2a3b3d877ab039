/*
 * Runs each persistent collection, array, repository and index kind through one shared scenario
 * inside a transient database whose root is a TestRoot. check stores what a supplier builds in the
 * root's other field during one write access. It then drives a failing write, a read held open
 * across a committing write, a later read and an empty write, and compares a rendered view with
 * the expected before or after value each time. A runnable that throws inside write makes the
 * execution fail with DatabaseAccessException. The index tests share checkIndex, which seeds and
 * changes every index the same way, so only the look-up and the expected strings differ.
 */
package ln.imdb.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Name;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseFactory;
import ln.imdb.DatabaseType;
import ln.imdb.ModuleIMDB;
import ln.imdb.ReadAccess;
import ln.imdb.TestRoot;
import ln.imdb.WriteAccess;
import ln.imdb.persistent.collections.ImmutableLongArray;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentByteArray;
import ln.imdb.persistent.collections.PersistentCollectors;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentLinkedHashSet;
import ln.imdb.persistent.collections.PersistentLongArray;
import ln.imdb.persistent.collections.PersistentObjectRepository;
import ln.imdb.persistent.indices.ClassIndex;
import ln.imdb.persistent.indices.Index;
import ln.imdb.persistent.indices.ListChangeListBasedMultiKeyIndex;
import ln.imdb.persistent.indices.ListChangeListBasedSingleKeyIndex;
import ln.imdb.persistent.indices.MapBasedSingleKeyIndex;
import ln.imdb.persistent.indices.MapBasedUniqueSingleKeyIndex;
import ln.imdb.persistent.indices.MapChangeListBasedMultiKeyIndex;
import ln.imdb.persistent.indices.MapChangeListBasedSingleKeyIndex;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.imdb.persistent.indices.MultiValueIndexable;
import ln.imdb.persistent.indices.MultiValueMapBasedUniqueSingleKeyIndex;
import ln.imdb.persistent.indices.SingleKeyIndex;
import ln.imdb.persistent.indices.TreeBasedMultiKeyIndex;
import ln.imdb.persistent.indices.TreeChangeListBasedMultiKeyIndex;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentWeakHashMap;
import ln.imdb.string.ModelKey;
import ln.imdb.veto.RestrictedWriteAccess;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each job: an object made in one write is changed in a later one; an aborted change leaves it, a read that began
 * before the commit keeps the old state, later reads see the new one, before and after the revision is written down.
 */
class PersistentJobsTest {

    /**
     * The root comes from DatabaseAccess.current(), so callers run this inside a read or write
     * access.
     */
    private static TestRoot root() {
        return (TestRoot) DatabaseAccess.current().getRoot();
    }

    /**
     * Each call makes a fresh transient database whose root is TestRoot named root with value 1,
     * so no state carries over from one check to the next.
     */
    private static ModuleIMDB createDatabase() throws Exception {
        return DatabaseFactory.createTransientDatabase(new ModelKey(Name.valueOf("jobs")), ThreadPool.getInstance(),
                imdb -> imdb.setRoot(new TestRoot("root", 1)), DatabaseType.WRITE).getBaseIMDB();
    }

    /**
     * Adapts a Runnable to the Callable a write access takes by returning null. The reads that
     * follow rely on execute returning only once the write has finished.
     */
    private static void write(ModuleIMDB imdb, Runnable runnable) throws Exception {
        imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("write", () -> {
            runnable.run();
            return null;
        }));
    }

    /**
     * Hands back whatever the callable yields, so views can be compared with assertEquals.
     */
    private static Object read(ModuleIMDB imdb, Callable<?> callable) throws Exception {
        return imdb.getDatabaseAccessExecutor().execute(ReadAccess.createReadAccess("read", callable));
    }

    /**
     * The cast of getOther to T is unchecked, so create must return the type that change and view
     * take. The same change consumer runs twice: once in the aborted write and once in the
     * committing write.
     */
    @SuppressWarnings("unchecked")
    private static <T> void check(Supplier<T> create, Consumer<T> change, Function<T, Object> view, Object before, Object after)
            throws Exception {
        ModuleIMDB imdb = createDatabase();
        // The view is evaluated anew in every access, so it shows the root as that access sees it.
        Callable<Object> current = () -> view.apply((T) root().getOther());
        write(imdb, () -> root().setOther(create.get()));
        assertEquals(before, read(imdb, current), "created");
        // The change runs in full and then throws, so the write must undo every step of it; the
        // read that follows shows that nothing of it remained.
        assertThrows(DatabaseAccessException.class, () -> write(imdb, () -> {
            change.accept((T) root().getOther());
            throw new IllegalStateException("abort");
        }));
        assertEquals(before, read(imdb, current), "after abort");

        // begun is counted down only once the earlier read's access is open. committed keeps that
        // read from evaluating the view until the write has committed, yet the read must still see
        // before.
        CountDownLatch begun = new CountDownLatch(1);
        CountDownLatch committed = new CountDownLatch(1);
        FutureTask<Object> earlier = new FutureTask<>(() -> read(imdb, () -> {
            begun.countDown();
            committed.await();
            return current.call();
        }));
        // Runs on its own thread because the main thread must go on to write while this read is
        // still open.
        new Thread(earlier).start();
        // Without this wait the write could commit before the read access opened, and the earlier
        // read would then see after.
        begun.await();
        try {
            write(imdb, () -> change.accept((T) root().getOther()));
            assertEquals(after, read(imdb, current), "later read");
        } finally {
            // Released in finally so the reading thread is never left blocked when the write or
            // the later-read assertion fails.
            committed.countDown();
        }
        // get waits for the earlier read to finish and rethrows its failure wrapped in an
        // ExecutionException.
        assertEquals(before, earlier.get(), "earlier read");
        // One more write that changes nothing; the committed change must still be what a new read
        // sees.
        write(imdb, () -> { });
        assertEquals(after, read(imdb, current), "after the revision is written");
    }

    @Test
    void arrayList() throws Exception {
        // Trace: create leaves [a, b, c], so indexOf b is 1 and get(1) is b. The change gives [a,
        // x, b, c], then [a, x, b], then [z, x, b], then [z, x, b, a], so b moves to index 2 and
        // get(1) is x.
        check(() -> {
            List<String> list = new PersistentArrayList<>(List.of("a", "b", "y", "c"));
            list.removeIf("y"::equals);
            return list;
        }, list -> {
            list.add(1, "x");
            list.removeIf("c"::equals);
            list.set(0, "z");
            list.add("a");
        }, list -> List.copyOf(list) + " " + list.indexOf("b") + " " + list.get(1), "[a, b, c] 1 b", "[z, x, b, a] 2 x");
    }

    @Test
    void sets() throws Exception {
        // Compared as a Set because the hash set's order is not checked: create leaves {a, b} and
        // the change gives {b, c}.
        check(() -> {
            Set<String> set = new PersistentHashSet<>(Set.of("a", "b", "x"));
            set.removeIf("x"::equals);
            return set;
        }, set -> {
            set.add("c");
            set.removeIf("a"::equals);
        }, Set::copyOf, Set.of("a", "b"), Set.of("b", "c"));
        // Copied into an ArrayList so that insertion order is compared. Removing x from c, a, x, b
        // leaves c, a, b; dropping c and then adding d appends d, giving a, b, d.
        check(() -> {
            Set<String> set = new PersistentLinkedHashSet<>();
            set.addAll(List.of("c", "a", "x", "b"));
            set.removeIf("x"::equals);
            return set;
        }, set -> {
            set.remove("c");
            set.add("d");
        }, ArrayList::new, List.of("c", "a", "b"), List.of("a", "b", "d"));
    }

    @Test
    void maps() throws Exception {
        // a is overwritten with 3, b is added with 4 and removed again through the entry-set view,
        // and c maps to null, so every map must keep a null value and end as {a=3, c=null}.
        Consumer<Map<String, Integer>> change = map -> {
            map.put("a", 3);
            map.put("b", 4);
            map.entrySet().removeIf(entry -> entry.getKey().equals("b"));
            map.put("c", null);
        };
        // Copied into a TreeMap so the hash-based maps render in key order.
        Function<Map<String, Integer>, Object> sorted = map -> new TreeMap<>(map).toString();
        check(() -> new PersistentHashMap<>(Map.of("a", 1, "b", 2)), change, sorted, "{a=1, b=2}", "{a=3, c=null}");
        check(() -> new PersistentWeakHashMap<>(Map.of("a", 1, "b", 2)), change, sorted, "{a=1, b=2}", "{a=3, c=null}");
        // Built with b before a. The LinkedHashMap copy keeps iteration order, so the after value
        // shows that overwriting a keeps its place, and that removing b and adding c leaves a
        // before c.
        check(() -> {
            Map<String, Integer> map = new PersistentLinkedHashMap<>();
            map.put("b", 2);
            map.put("a", 1);
            return map;
        }, change, map -> new LinkedHashMap<>(map).toString(), "{b=2, a=1}", "{a=3, c=null}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapEntrySetRemovesOnlyEqualEntries() throws Exception {
        // Map.entry a=5 has the key of a stored entry but a different value, so remove must return
        // false and leave both entries. The result is stored as the root's name so the read can
        // show it.
        ModuleIMDB imdb = createDatabase();
        write(imdb, () -> root().setOther(new PersistentHashMap<>(Map.of("a", 1, "b", 2))));
        write(imdb, () -> root().setName(((Map<String, Integer>) root().getOther()).entrySet().remove(Map.entry("a", 5)) + ""));
        assertEquals("false {a=1, b=2}", read(imdb, () -> root().getName() + " " + new TreeMap<>((Map<String, Integer>) root().getOther())));
    }

    @Test
    void arrays() throws Exception {
        // The same boolean flag is passed to setArray and getArray; the view turns the bytes back
        // into text, so ab becomes xyz.
        check(() -> new PersistentByteArray("ab".getBytes(), true), array -> array.setArray("xyz".getBytes(), true),
                array -> new String(array.getArray(true)), "ab", "xyz");
        // Setting null must also pass through abort, isolation and commit. Arrays.toString(null)
        // yields the string null, which is the expected after value.
        check(() -> new PersistentByteArray(new byte[] {1, 2}, false), array -> array.setArray(null, false),
                array -> Arrays.toString(array.getArray(false)), "[1, 2]", "null");
        check(() -> {
            PersistentLongArray array = new PersistentLongArray();
            array.setArray(new long[] {1, 2});
            return array;
        }, array -> array.setArray(null), array -> Arrays.toString(array.getArray()), "[1, 2]", "null");

        // The change leaves the stored ImmutableLongArray alone and stores the result of the sum,
        // diff, neg and createShorterArray chain as the root's new object. The view therefore
        // reads a different object after the commit, while the earlier read still sees [1, 2].
        check(() -> new ImmutableLongArray(new long[] {1, 2}), array -> {
            LongArray sum = new LongArray();
            sum.addEntry(5, 3);
            sum.addEntry(1, 1);
            sum.sum(new ImmutableLongArray(new long[] {10}), 2);
            root().setOther(array.sum(sum, 0).diff(new ImmutableLongArray(new long[] {1}), 3, 0).neg().createShorterArray(1));
        }, ImmutableLongArray::toString, "[1, 2]", "[-3, -10, -4]");
    }

    @Test
    void repositoryCollectorsAndOwners() throws Exception {
        List<ImmutableLongArray> keys = new ArrayList<>(); // the repository holds its keys weakly
        // create runs only once, so keys holds exactly the two arrays: the first is stored in the
        // repository and the second is not yet.
        check(() -> {
            keys.add(new ImmutableLongArray(new long[] {1}));
            keys.add(new ImmutableLongArray(new long[] {2}));
            PersistentObjectRepository repository = new PersistentObjectRepository();
            repository.putIfAbsent(keys.get(0));
            return repository;
        }, repository -> {
            // putIfAbsent of an equal but distinct array must hand back the instance already
            // stored, keys.get(0), and not the argument.
            assertSame(keys.get(0), repository.putIfAbsent(new ImmutableLongArray(new long[] {1})));
            repository.putIfAbsent(keys.get(1));
        }, repository -> repository.size() + " " + repository.contains(keys.get(1)), "1 false", "2 true");

        // toListCollector yields the list that the change extends with a set from toSetCollector;
        // the ArrayList view checks that c is appended after a and b.
        check(() -> Stream.of("a", "b").collect(PersistentCollectors.toListCollector()),
                list -> list.addAll(Stream.of("c").collect(PersistentCollectors.toSetCollector())), ArrayList::new,
                List.of("a", "b"), List.of("a", "b", "c"));

        // Setting the owner in the same write that creates the array must succeed. Only a later
        // write to the owned array is refused, because Owner.allowsWriteAccess returns false.
        ModuleIMDB imdb = createDatabase();
        write(imdb, () -> {
            PersistentByteArray array = new PersistentByteArray();
            array.setOwner(new Owner());
            root().setOther(array);
        });
        DatabaseAccessException denied = assertThrows(DatabaseAccessException.class,
                () -> write(imdb, () -> ((PersistentByteArray) root().getOther()).setArray(new byte[1], false)));
        // The 7 in the expected message matches Owner.getID, so the refusal is reported under the
        // owner's ID.
        assertEquals("You do not have permission to edit the object with OID '7'!", denied.getCause().getMessage());
    }

    /**
     * Renders each element as its name followed by its value and sorts the strings, so the result
     * does not depend on the index's iteration order; a3 and a1 give [a1, a3]. The iterator is
     * used up.
     */
    private static String names(Iterator<? extends TestRoot> elements) {
        List<String> names = new ArrayList<>();
        elements.forEachRemaining(element -> names.add(name(element)));
        names.sort(null);
        return names.toString();
    }

    /**
     * Advances to the first element with the given name, whatever its value. If none matches, next
     * throws NoSuchElementException once the iterator runs out.
     */
    private static <E extends TestRoot> E element(Iterator<E> elements, String name) {
        E element;
        while (!(element = elements.next()).getName().equals(name)) {
        }
        return element;
    }

    /**
     * Gives null for a missing element, which string concatenation in the views prints as null.
     */
    private static String name(@Nullable TestRoot element) {
        return element == null ? null : element.getName() + element.getValue();
    }

    /**
     * Holds a1 and b2 at first; the change removes b2 (a second time only if still present) and adds a3 and c4.
     */
    private static <I extends Index<TestRoot>> void checkIndex(Supplier<I> create, Function<I, Object> lookUp, String before, String after)
            throws Exception {
        check(() -> {
            I index = create.get();
            index.getOrAdd(new TestRoot("a", 1));
            index.getOrAdd(new TestRoot("b", 2));
            return index;
        }, index -> {
            // b2 is fetched from the index itself, so the stored instance is what gets removed.
            // removeIfPresent on the element just removed must then change nothing. a3 shares the
            // key a with a1, and the non-unique indices must keep both.
            TestRoot b2 = element(index.getAllElements(), "b");
            index.remove(b2);
            index.removeIfPresent(b2);
            index.getOrAdd(new TestRoot("a", 3));
            index.getOrAdd(new TestRoot("c", 4));
        }, index -> lookUp.apply(index) + " " + names(index.getAllElements()) + " " + index.size(), before, after);
    }

    @Test
    void singleKeyIndices() throws Exception {
        // Keyed on name: a1 alone before, and a1 plus the added a3 after.
        Function<SingleKeyIndex<String, TestRoot>, Object> lookUp = index -> names(index.getElements("a"));
        checkIndex(() -> new MapBasedSingleKeyIndex<>(TestRoot.class, "name"), lookUp, "[a1] [a1, b2] 2", "[a1, a3] [a1, a3, c4] 3");
        checkIndex(() -> new MapChangeListBasedSingleKeyIndex<>(TestRoot.class, "name"), lookUp, "[a1] [a1, b2] 2", "[a1, a3] [a1, a3, c4] 3");
        // getAllElementsFrom starts at key a with a predicate that admits names below c. That
        // gives a1 and b2 before, and a1 and a3 after, with c4 left out. Both look-ups are joined
        // without a space.
        checkIndex(() -> new ListChangeListBasedSingleKeyIndex<String, TestRoot>(TestRoot.class, "name"),
                index -> lookUp.apply(index) + names(index.getAllElementsFrom("a", element -> element.getName().compareTo("c") < 0)),
                "[a1][a1, b2] [a1, b2] 2", "[a1, a3][a1, a3] [a1, a3, c4] 3");
    }

    @Test
    void uniqueIndices() throws Exception {
        // One element is added under the key read from its name field and one under an explicit
        // key b. Removing b and adding c3 keeps the size at 2, and getElement then gives null for
        // b.
        check(() -> {
            MapBasedUniqueSingleKeyIndex<String, TestRoot> index = new MapBasedUniqueSingleKeyIndex<>(TestRoot.class, "name");
            index.getOrAdd(new TestRoot("a", 1));
            index.getOrAdd("b", new TestRoot("b", 2));
            return index;
        }, index -> {
            index.remove(index.getElement("b"));
            index.getOrAdd(new TestRoot("c", 3));
        }, index -> name(index.getElement("b")) + " " + name(index.getElement("c")) + " " + names(index.getAllElements()) + " " + index.size(),
                "b2 null [a1, b2] 2", "null c3 [a1, c3] 2");

        // Keyed ab is indexed under a and b, while the empty name yields no keys, so getElement b
        // finds ab1. The keyless element still counts in size and getAllElements, where it renders
        // as 2 and sorts before ab1. The change removes it and adds cd3, which getElement d then
        // finds.
        check(() -> {
            MultiValueMapBasedUniqueSingleKeyIndex<String, Keyed> index = new MultiValueMapBasedUniqueSingleKeyIndex<>();
            index.getOrAdd(new Keyed("ab", 1));
            index.getOrAdd(new Keyed("", 2));
            return index;
        }, index -> {
            index.remove(element(index.getAllElements(), ""));
            index.getOrAdd(new Keyed("cd", 3));
        }, index -> name(index.getElement("b")) + " " + name(index.getElement("d")) + " " + names(index.getAllElements()) + " " + index.size(),
                "ab1 null [2, ab1] 2", "ab1 cd3 [ab1, cd3] 2");
    }

    @Test
    void multiKeyIndices() throws Exception {
        // Looks up by the first key field alone, so the expected strings match the single-key
        // indices.
        Function<MultiKeyIndex<TestRoot>, Object> lookUp = index -> names(index.getElements("a"));
        String before = "[a1] [a1, b2] 2";
        String after = "[a1, a3] [a1, a3, c4] 3";
        checkIndex(() -> new ListChangeListBasedMultiKeyIndex<>(TestRoot.class, "name", "value"), lookUp, before, after);
        // Queried with both key values, a and 3: nothing matches before, since a1 has value 1, and
        // only a3 matches after.
        checkIndex(() -> new MapChangeListBasedMultiKeyIndex<>(TestRoot.class, "name", "value"),
                index -> names(index.getElements("a", 3)), "[] [a1, b2] 2", "[a3] [a1, a3, c4] 3");
        // Both tree indices take new int[] {1, 2} along with the two key fields and must give the
        // same results as the list-based index.
        checkIndex(() -> new TreeChangeListBasedMultiKeyIndex<>(TestRoot.class, new int[] {1, 2}, "name", "value"), lookUp, before, after);
        checkIndex(() -> new TreeBasedMultiKeyIndex<>(TestRoot.class, new int[] {1, 2}, "name", "value"), lookUp, before, after);

        // key positions that end before the last field could not split a leaf at the last level
        ModuleIMDB imdb = createDatabase();
        // The AssertionError leaves execute unwrapped, whereas the IllegalStateException thrown in
        // check arrives as DatabaseAccessException.
        assertThrows(AssertionError.class, () -> write(imdb, () -> new TreeBasedMultiKeyIndex<>(TestRoot.class, new int[] {1}, "name", "value")));
    }

    @Test
    void classIndex() throws Exception {
        // getAllElementAsSet yields a set whose iterator names sorts, so the look-up equals the
        // full element list in both states.
        checkIndex(ClassIndex::new, index -> names(index.getAllElementAsSet().iterator()), "[a1, b2] [a1, b2] 2",
                "[a1, a3, c4] [a1, a3, c4] 3");
    }

    @Test
    void uniqueIndicesRefuseATakenKey() throws Exception {
        // The change itself asserts that a second element under the taken key a is refused with
        // IllegalStateException. The write then commits with nothing changed, so before and after
        // are both a1 1.
        check(() -> {
            MapBasedUniqueSingleKeyIndex<String, TestRoot> index = new MapBasedUniqueSingleKeyIndex<>(TestRoot.class, "name");
            index.getOrAdd(new TestRoot("a", 1));
            return index;
        }, index -> assertThrows(IllegalStateException.class, () -> index.getOrAdd(new TestRoot("a", 2))),
                index -> name(index.getElement("a")) + " " + index.size(), "a1 1", "a1 1");

        // Keyed ca shares only the key a with ab1. The refusal must be total, so ca is not indexed
        // under c either and getElement c stays null.
        check(() -> {
            MultiValueMapBasedUniqueSingleKeyIndex<String, Keyed> index = new MultiValueMapBasedUniqueSingleKeyIndex<>();
            index.getOrAdd(new Keyed("ab", 1));
            return index;
        }, index -> assertThrows(IllegalStateException.class, () -> index.getOrAdd(new Keyed("ca", 2))),
                index -> name(index.getElement("a")) + " " + name(index.getElement("c")) + " " + index.size(), "ab1 null 1", "ab1 null 1");
    }

    /**
     * Indexed under each letter of its name.
     */
    public static class Keyed extends TestRoot implements MultiValueIndexable<String> {

        Keyed(String name, int value) {
            super(name, value);
        }

        @Override
        public Collection<String> getKeys() {
            // Splits the name into one-letter strings, so ab gives [a, b] and an empty name gives
            // an empty list. toList returns an unmodifiable list.
            return getName().chars().mapToObj(letter -> String.valueOf((char) letter)).toList();
        }
    }

    /**
     * Refuses every change; objects it owns follow it.
     */
    public static class Owner extends TestRoot implements RestrictedWriteAccess {

        Owner() {
            super("owner", 0);
        }

        @Override
        public boolean allowsWriteAccess() {
            return false;
        }

        @Override
        public long getID() {
            return 7;
        }
    }
}
