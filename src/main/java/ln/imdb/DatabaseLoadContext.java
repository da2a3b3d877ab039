/*
 * Collects the objects read while one module loads and links the references between them. Readers
 * store objects with addObject and register references to objects not read yet with
 * addPendingReference. Each addObject hands the object to the references waiting for its LNID.
 * When that completes an owner, the references waiting for that owner are served in turn.
 * Renamings move stored objects and waiting loaders to their new LNIDs. At the end finishLoading
 * calls the listeners once, and the module reads back the revision, LNID and change-time values.
 */
package ln.imdb;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.util.IMDBLoadLogger;

import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State of one module load: the loaded objects by LNID, the references to objects not loaded yet,
 * the listeners to call when loading is done, and the revision, LNID and change time reached so
 * far. All methods are synchronized, so several log handlers may share one context.
 * <p>
 * An object counts as complete once it is loaded and none of its own references is pending.
 * Loaders that do not allow pending references only get complete objects.
 */
public class DatabaseLoadContext {

    /**
     * Called once when the whole load has finished.
     */
    public interface LoadListener {
        void loadingFinished();
    }

    /**
     * Every loaded object belongs to this transaction; the module commits or aborts it when the
     * load ends.
     */
    private final WriteTransaction loadTransaction;

    @Nullable
    private final IMDBLoadLogger logger;

    /**
     * Indexed by LNID; lookUp only reads inside the range ensureCapacity has grown it to.
     */
    private final LnidObjectStore objects = new ArrayLnidStore();

    /**
     * Highest LNID the object store has room for.
     */
    private int storeMaxLnid = Transaction.getFirstLnid();

    /**
     * Loaders waiting for the object of an LNID.
     */
    private final MutableIntObjectMap<List<ObjectLoader>> pendingReferences = IntObjectMaps.mutable.empty();

    /**
     * Number of pending references per owner (the objects that are not complete).
     */
    private final Map<PersistentObject<?>, Integer> openReferencesByOwner = new IdentityHashMap<>();

    private final Map<Object, LoadListener> loadListeners = new IdentityHashMap<>();

    /**
     * Counts each registration once, even when one loader is registered twice, and drops by one
     * per load handed out. A non-zero value at finishLoading means some referenced LNIDs were
     * never read.
     */
    private long pendingReferenceCount;

    private int revisionID;

    private int lastLnid = Transaction.getFirstLnid();

    private long lastChangeTime;

    private long loadedRecordCount;

    private long createdObjectCount;

    private boolean skippedTransactions;

    public DatabaseLoadContext(@NotNull WriteTransaction loadTransaction, @Nullable IMDBLoadLogger logger) {
        this.loadTransaction = loadTransaction;
        this.logger = logger;
        // The store starts sized for the first LNID only and grows on the first addObject.
        objects.resizeForMaxLnid(storeMaxLnid);
    }

    /**
     * Returns the transaction the objects are loaded in.
     */
    public Transaction getCurrentTxn() {
        return loadTransaction;
    }

    /**
     * Returns the loaded object of the LNID, or null if it is not loaded yet or, unless
     * {@code pendingReferencesAllowed}, not complete yet.
     */
    @Nullable
    public synchronized PersistentObject getObject(int lnid, boolean pendingReferencesAllowed) {
        PersistentObject<?> object = lookUp(lnid);
        // An incomplete object is hidden from callers that need complete objects. For example, an
        // object with one open reference of its own yields null for false and the object for true.
        if (object == null || (!pendingReferencesAllowed && openReferencesByOwner.containsKey(object))) {
            return null;
        }
        return object;
    }

    /**
     * Hands the object of the LNID to the loader once it is loaded (and complete, if the loader
     * does not allow pending references). Until then the loader's owner is not complete.
     */
    public synchronized void addPendingReference(int lnid, ObjectLoader loader) throws IOException {
        // A loader is queued per LNID. Two requests for the same LNID add two entries, and each is
        // served separately.
        pendingReferences.getIfAbsentPut(lnid, ArrayList::new).add(loader);
        // The owner's counter starts at 1 on its first pending reference and then grows by one per
        // registration. Resolution removes the entry again when it reaches 0.
        openReferencesByOwner.merge(loader.getOwner(), 1, Integer::sum);
        pendingReferenceCount++;
        if (logger != null) {
            logger.updatePendingReferenceCount(pendingReferenceCount);
        }
    }

    /**
     * Registers the listener of an owner; a second registration for the same owner replaces the
     * first.
     */
    public synchronized void registerLoadListener(Object owner, LoadListener listener) {
        loadListeners.put(owner, listener);
    }

    /**
     * Adds a newly read object: it replaces whatever was stored under its LNID, is marked as known
     * by the IMDB, and the references waiting for it are resolved.
     */
    public synchronized void addObject(PersistentObject<?> object) {
        int lnid = object._ln_getLNID();
        // The store has to cover the LNID before setObject can write it.
        ensureCapacity(lnid);
        objects.setObject(lnid, object);
        object._ln_setKnownByIMDB();
        createdObjectCount++;
        if (logger != null) {
            logger.updateCreatedObjects();
        }
        // Resolution runs after the object is stored, because resolvePendingReferences skips
        // objects that lookUp does not return.
        resolvePendingReferences(object);
    }

    /**
     * Applies a chunk of LNID renamings: pairs of new LNID and old LNID. The last chunk also drops
     * every object above {@code maxLnid}. The swap data needs no renaming, it was renamed when the
     * renaming happened.
     */
    public synchronized void renameObjects(int maxLnid, int[] renamingList, boolean last) {
        // The list is read in pairs, so it must have an even length; an odd length fails on the
        // last index.
        for (int i = 0; i < renamingList.length; i += 2) {
            int newLnid = renamingList[i];
            int oldLnid = renamingList[i + 1];
            PersistentObject<?> object = lookUp(oldLnid);
            if (object == null) {
                // A renaming of an LNID with no stored object stops the load instead of leaving
                // loaders waiting on a lost LNID.
                throw new IllegalStateException("no object with LNID " + oldLnid + " to rename to " + newLnid);
            }
            object._ln_setLNID(newLnid);
            objects.moveObject(oldLnid, newLnid, false);
            // Waiting loaders follow the object, so a later addObject or resolution under the new
            // LNID still finds them.
            List<ObjectLoader> waiting = pendingReferences.remove(oldLnid);
            if (waiting != null) {
                pendingReferences.getIfAbsentPut(newLnid, ArrayList::new).addAll(waiting);
            }
        }
        if (last) {
            objects.clearRemaining("load renamings", maxLnid, false);
        }
    }

    /**
     * Takes over the revision ID, last LNID and last change time of a loaded block.
     */
    public synchronized void revisionLoaded(int revisionID, int lastLnid, long lastChangeTime) {
        this.revisionID = revisionID;
        this.lastLnid = lastLnid;
        this.lastChangeTime = lastChangeTime;
    }

    /**
     * Calls every load listener once and returns how many references are still pending.
     */
    public synchronized long finishLoading() {
        // The map is copied and cleared before any listener runs. A listener is therefore called
        // once, and a second finishLoading calls none.
        List<LoadListener> listeners = new ArrayList<>(loadListeners.values());
        loadListeners.clear();
        listeners.forEach(LoadListener::loadingFinished);
        if (logger != null) {
            logger.updatePendingReferenceCount(pendingReferenceCount);
        }
        return pendingReferenceCount;
    }

    /**
     * Counts one record read from the logs.
     */
    public synchronized void countRecord() {
        loadedRecordCount++;
    }

    public synchronized long getLoadedRecordCount() {
        return loadedRecordCount;
    }

    public synchronized long getCreatedObjectCount() {
        return createdObjectCount;
    }

    /**
     * Notes that transactions in the logs were left out: later than the revision to load, or
     * written without their index entry. Transactions appended to these logs would follow them, so
     * the loaded state has to be written as a new snapshot.
     */
    public synchronized void skipTransactions() {
        skippedTransactions = true;
    }

    public synchronized boolean hasSkippedTransactions() {
        return skippedTransactions;
    }

    public synchronized int getRevisionID() {
        return revisionID;
    }

    /**
     * Returns the last LNID in use, which the next new object's LNID follows.
     */
    public synchronized int getNextLnid() {
        return lastLnid;
    }

    public synchronized int getLastLNID() {
        return lastLnid;
    }

    public synchronized long getLastChangeTime() {
        return lastChangeTime;
    }

    @Nullable
    private PersistentObject<?> lookUp(int lnid) {
        // Only LNIDs above the first LNID and up to the current store size are read. Anything
        // else, including 0, yields null without touching the store.
        if (lnid == 0 || lnid <= Transaction.getFirstLnid() || lnid > storeMaxLnid) {
            return null;
        }
        return objects.getObject(lnid);
    }

    private void ensureCapacity(int lnid) {
        if (lnid <= storeMaxLnid) {
            return;
        }
        long first = Transaction.getFirstLnid();
        // Growth takes at least double the current span. With the store covering first + 100 and a
        // new LNID of first + 150, used = max(150, 200) = 200, so the store grows to first + 200.
        long used = Math.max((long) lnid - first, 2 * ((long) storeMaxLnid - first));
        // The size never exceeds the last valid LNID; the long arithmetic keeps the doubling from
        // overflowing int.
        storeMaxLnid = (int) Math.min(first + used, Transaction.getLastLnid());
        objects.resizeForMaxLnid(storeMaxLnid);
    }

    /**
     * Hands the object to its waiting loaders. Loads that complete an owner go on with that
     * owner's waiting loaders.
     */
    private void resolvePendingReferences(PersistentObject<?> loaded) {
        Deque<PersistentObject<?>> toResolve = new ArrayDeque<>();
        toResolve.add(loaded);
        while (!toResolve.isEmpty()) {
            // Breadth-first: each completed owner is queued and handled in a later round of the
            // same loop, not recursively.
            PersistentObject<?> object = toResolve.poll();
            List<ObjectLoader> waiting = pendingReferences.get(object._ln_getLNID());
            // Nothing is done when no loader waits, or when a later addObject has replaced this
            // object under its LNID.
            if (waiting == null || lookUp(object._ln_getLNID()) != object) {
                continue;
            }
            // An object is complete when none of its own references is open. Only then are the
            // loaders that do not allow pending references served.
            boolean complete = !openReferencesByOwner.containsKey(object);
            List<ObjectLoader> ready = new ArrayList<>();
            for (Iterator<ObjectLoader> iterator = waiting.iterator(); iterator.hasNext(); ) {
                ObjectLoader loader = iterator.next();
                // Loaders that need a complete object stay queued under the LNID until the object
                // completes. For example, with one loader of each kind waiting on an incomplete
                // object, only the loader that allows pending references is served now.
                if (complete || loader.pendingReferencesAllowed()) {
                    ready.add(loader);
                    iterator.remove();
                }
            }
            if (waiting.isEmpty()) {
                pendingReferences.remove(object._ln_getLNID());
            }
            for (ObjectLoader loader : ready) {
                loader.load(object);
                pendingReferenceCount--;
                PersistentObject<?> owner = loader.getOwner();
                // When an owner's count drops to 0, the owner has become complete. Loaders still
                // waiting on the owner's LNID can now be served, so it is queued.
                if (openReferencesByOwner.merge(owner, -1, Integer::sum) == 0) {
                    openReferencesByOwner.remove(owner);
                    // A null owner is only counted, never queued, since it has no LNID to resolve.
                    if (owner != null) {
                        toResolve.add(owner);
                    }
                }
            }
            if (!ready.isEmpty() && logger != null) {
                logger.updatePendingReferenceCount(pendingReferenceCount);
            }
        }
    }
}
