/*
 * Keeps, as the root object of the revision module, a persistent map from module ID to the last
 * committed revision of that module. The static helpers update, remove, rename and read entries of
 * that map. Each runs as its own read or write access through execute, which detaches any access
 * already bound to the thread and restores it afterwards. Reads give -1 for the revision module
 * itself and 1 for a module with no entry. The `_ln_` methods expose the single map field to
 * persistence at index 0.
 */
package ln.imdb;

import java.util.Map;

import ln.base_data.num.Int32;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.txn.WriteTransaction;

/**
 * Root of the revision module: the last committed revision of every other module, by module ID. A
 * module is loaded up to that revision, so all modules come back from one consistent point.
 */
public class RevisionRoot extends DefaultPersistentObject implements IMDBRoot {

    /**
     * Keys are the int value of the module ID. Entries change only inside write accesses on the
     * revision module.
     */
    private PersistentHashMap<Integer, Integer> currentRevisions;

    public RevisionRoot() {
        // Only a new root starts with an empty map. The log constructor leaves the field unset
        // until `_ln_setFieldValue` assigns it at index 0.
        currentRevisions = new PersistentHashMap<>();
    }

    public RevisionRoot(LogConstructorElement element) {
        super(element);
    }

    /**
     * Records the revisions the modules just committed. The modules' revision update locks are held
     * meanwhile, so an intermediate snapshot of a module sees no update half done.
     */
    public static void updateCurrentRevisions(Map<ModuleIMDB, Integer> revisions) throws DatabaseException {
        if (revisions.isEmpty()) {
            return;
        }
        // The first module's database supplies the revision module, so all given modules must
        // share one database.
        ModuleIMDB revisionIMDB = revisions.keySet().iterator().next().getDatabase().getRevisionIMDB();
        // Locks are taken in the map's iteration order. The finally block unlocks the same set
        // even when the write fails.
        revisions.keySet().forEach(module -> ((AbstractModuleIMDB) module).revisionIMDBUpdateLock.lock());
        try {
            execute(revisionIMDB, WriteAccess.createWriteAccess("update current revisions", WriteTransaction.ExecutionPriority.HIGH, () -> {
                // The root is fetched inside the transaction. For example, `{module with ID 5 ->
                // 12}` stores `5 -> 12` and replaces any older entry for 5.
                revisions.forEach((module, revision) -> get(revisionIMDB).currentRevisions.put(module.getID().intValue(), revision));
                return null;
            }));
        } finally {
            revisions.keySet().forEach(module -> ((AbstractModuleIMDB) module).revisionIMDBUpdateLock.unlock());
        }
    }

    public static void removeRevision(ModuleIMDB module) throws DatabaseException {
        ModuleIMDB revisionIMDB = module.getDatabase().getRevisionIMDB();
        execute(revisionIMDB, WriteAccess.createWriteAccess("remove current revision", WriteTransaction.ExecutionPriority.HIGH,
                () -> get(revisionIMDB).currentRevisions.remove(module.getID().intValue())));
    }

    /**
     * Moves the recorded revision of a renamed module to its new ID; the revision module is loaded
     * first, if it is not yet.
     */
    public static void renameRevision(ModuleIMDB revisionIMDB, Int32 moduleID, Int32 newModuleID) throws DatabaseException {
        try {
            ((FileModuleIMDB) revisionIMDB).load(-1);
        } catch (TimeoutException e) {
            throw new DatabaseException(e);
        }
        execute(revisionIMDB, WriteAccess.createWriteAccess("rename current revision", WriteTransaction.ExecutionPriority.HIGH, () -> {
            Integer revision = get(revisionIMDB).currentRevisions.remove(moduleID.intValue());
            // With no entry for the old ID, nothing is written. Otherwise, for example, `7 -> 3`
            // becomes `9 -> 3`.
            return revision == null ? null : get(revisionIMDB).currentRevisions.put(newModuleID.intValue(), revision);
        }));
    }

    /**
     * @return the revision up to which the module is loaded: -1 for all of the revision module, 1
     * (as created, by direct writes) for a module without a recorded revision
     */
    public static int getCurrentRevisionToLoad(ModuleIMDB module) throws DatabaseException {
        // The revision module cannot look up its own entry, so it is always loaded in full.
        if (module.getID().equals(ModuleIMDB.REVISION_MODULE_ID)) {
            return -1;
        }
        ModuleIMDB revisionIMDB = module.getDatabase().getRevisionIMDB();
        // the revision module is loaded first, if it is not yet
        ReadAccess access = new ReadAccess("read current revision") {
            @Override
            protected void execute() {
                setResult(RevisionRoot.get(revisionIMDB).currentRevisions.get(module.getID().intValue()));
            }

            // An unloaded revision module is loaded in full here instead of failing the read.
            @Override
            public void handleUnloadedIMDB(ModuleIMDB imdb) throws DatabaseException, TimeoutException {
                ((FileModuleIMDB) imdb).load(-1);
            }
        };
        Integer revision = (Integer) execute(revisionIMDB, access);
        // A module with no entry, for example one never committed through updateCurrentRevisions,
        // is loaded up to revision 1.
        return revision == null ? 1 : revision;
    }

    private static RevisionRoot get(ModuleIMDB revisionIMDB) {
        return (RevisionRoot) revisionIMDB.getRoot();
    }

    /**
     * Runs the access in a transaction of its own, also when called inside another access (a
     * commit, a load): the revision module is changed and read apart from the other modules.
     */
    private static Object execute(ModuleIMDB revisionIMDB, DatabaseAccess access) throws DatabaseException {
        DatabaseAccess outerAccess = DatabaseAccess.getNullableCurrent();
        // Clearing the thread's access makes the executor start a fresh transaction even when
        // called from inside another access.
        DatabaseAccess.restoreToThread(null);
        try {
            return revisionIMDB.getDatabaseAccessExecutor().execute(access);
        } catch (DatabaseAccessException | TimeoutException e) {
            throw new DatabaseException(e);
        } finally {
            // Restoring in finally rebinds the caller's access whether the inner access returns or
            // throws.
            DatabaseAccess.restoreToThread(outerAccess);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // The count must match the indices the three `_ln_` accessors accept, which is only 0.
        return 1;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        if (index == 0) {
            return currentRevisions;
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index == 0) {
            currentRevisions = (PersistentHashMap<Integer, Integer>) value;
            return;
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index == 0) {
            return "currentRevisions";
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // The map field is never reported as swapped.
        return false;
    }
}
