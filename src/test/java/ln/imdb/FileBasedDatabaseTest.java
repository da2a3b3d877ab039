/*
 * Tests the file-based database end to end: it is created in a temporary folder, written through
 * transactions, released and reopened from the snapshot and transaction logs it leaves. Item,
 * BaseRoot and Swapped are hand-written persistent classes with numbered fields. Those fields are
 * read and written through the current transaction's change manager, or kept in swap space. create
 * and reopen share one name, version checker and password, and every reopen must match them. The
 * helpers build a holder whose list, map and index must agree after each reload; other tests cover
 * older revisions, compaction, module rename and delete, configuration, write blocking after log
 * failures, and load logging.
 */
package ln.imdb;

import com.lucanet.base.crypto.Password;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import ln.base_concurrency.ThreadPool;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_data.text.Identifier;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.indices.ListChangeListBasedSingleKeyIndex;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.serialize.DatabaseVersionChecker;
import ln.imdb.txn.Transaction;
import ln.imdb.util.IMDBLoadLogger;
import ln.xml.LNElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ln.imdb.TransientDatabaseTest.read;
import static ln.imdb.TransientDatabaseTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileBasedDatabaseTest {

    /**
     * Every create and reopen passes this password and version checker; tests that pass others
     * expect the open or load to be refused.
     */
    static final Password PASSWORD = Password.of("secret".toCharArray());
    static final DatabaseVersionChecker VERSION = DatabaseVersionChecker.createDefault("1.0");

    @TempDir
    File dir;

    /**
     * A persistent item with a name, and a list, a map and an index of further items.
     */
    public static class Item extends DefaultPersistentObject {

        /**
         * Backing fields for numbers 0 to 3; the accessors below read and write them through the
         * change manager, never directly.
         */
        private String name;
        private Object list;
        private Object map;
        private Object index;

        public Item(String name) {
            this.name = name;
        }

        /**
         * Counterpart constructor taking a log element, for objects brought back from the log on a
         * reopen.
         */
        public Item(LogConstructorElement element) {
            super(element);
        }

        /**
         * Field numbers match the switches below: 0 name, 1 list, 2 map, 3 index. Reads go through
         * the change manager with the current transaction, so they need a running access.
         */
        String getName() {
            return (String) get(0);
        }

        @SuppressWarnings("unchecked")
        List<Item> getList() {
            return (List<Item>) get(1);
        }

        @SuppressWarnings("unchecked")
        java.util.Map<String, Item> getMap() {
            return (java.util.Map<String, Item>) get(2);
        }

        @SuppressWarnings("unchecked")
        ListChangeListBasedSingleKeyIndex<String, Item> getIndex() {
            return (ListChangeListBasedSingleKeyIndex<String, Item>) get(3);
        }

        /**
         * Changes go through the current transaction's change manager rather than the Java field,
         * so they belong to that transaction and are written with its commit.
         */
        void set(int index, Object value) {
            Transaction transaction = Transaction.current();
            _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
        }

        private Object get(int index) {
            Transaction transaction = Transaction.current();
            return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
        }

        /**
         * The number of stored fields; it must match the cases handled in the three switches
         * below.
         */
        @Override
        public int _ln_getFieldCount() {
            return 4;
        }

        /**
         * Raw field access used by the persistence layer, bypassing the change manager; any index
         * outside 0 to 3 is refused.
         */
        @Override
        public Object _ln_getFieldValue(int index) {
            switch (index) {
                case 0: return name;
                case 1: return list;
                case 2: return map;
                case 3: return this.index;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        public void _ln_setFieldValue(int index, Object value) {
            switch (index) {
                case 0: name = (String) value; return;
                case 1: list = value; return;
                case 2: map = value; return;
                case 3: this.index = value; return;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        public String _ln_getFieldName(int index) {
            switch (index) {
                case 0: return "name";
                case 1: return "list";
                case 2: return "map";
                case 3: return "index";
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        /**
         * No field is kept in swap space; all four live in the Java fields.
         */
        @Override
        public boolean _ln_isSwappedField(int index) {
            return false;
        }
    }

    /**
     * The base module's root: a TestRoot that also lists the modules, as module ID to alias.
     */
    public static class BaseRoot extends TestRoot implements BaseIMDBRoot {

        /**
         * The same schema identifier goes into the module and schema meta information of every
         * listed module.
         */
        static final Identifier SCHEMA = identifier("schema");

        /**
         * Field number 3; lower numbers are handled by TestRoot. It maps module ID to alias.
         */
        private Object modules;

        /**
         * Built by the initializer in create, with name "root", value 1 and an empty module map.
         */
        public BaseRoot() {
            super("root", 1);
            modules = new PersistentHashMap<Integer, String>();
        }

        public BaseRoot(LogConstructorElement element) {
            super(element);
        }

        /**
         * Read as field 3 through the change manager, so callers need a current transaction;
         * changes to the returned map are made in write accesses, as in createModule.
         */
        @SuppressWarnings("unchecked")
        java.util.Map<Integer, String> getModules() {
            Transaction transaction = Transaction.current();
            return (java.util.Map<Integer, String>) _ln_getChangeManager(transaction).getFieldValue(this, 3, transaction);
        }

        /**
         * One information per module ID in the map, in the map's key order.
         */
        @Override
        public Collection<ModuleIMDBInformation> getModuleInformations(boolean userSorting) {
            List<ModuleIMDBInformation> informations = new ArrayList<>();
            getModules().keySet().forEach(id -> informations.add(getModuleInformation(Int32.valueOf(id))));
            return informations;
        }

        /**
         * The alias comes from the module map; every module gets the same schema identifier and
         * builder text.
         */
        @Override
        public ModuleIMDBInformation getModuleInformation(Int32 id) {
            return new ModuleIMDBInformation(id, null, OwnerInformation.EMPTY,
                    new ModuleMetaInformation(Name.valueOf(getModules().get(id.intValue())), SCHEMA),
                    new SchemaMetaInformation(Text.valueOf("builder"), SCHEMA));
        }

        @Override
        public ClassLoaderDelegate createClassLoaderDelegate(Int32 id) {
            return ClassLoaderDelegate.DEFAULT;
        }

        /**
         * One field more than TestRoot handles, for the module map at index 3.
         */
        @Override
        public int _ln_getFieldCount() {
            return 4;
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            return index == 3 ? modules : super._ln_getFieldValue(index);
        }

        @Override
        public void _ln_setFieldValue(int index, Object value) {
            if (index == 3) {
                modules = value;
            } else {
                super._ln_setFieldValue(index, value);
            }
        }

        @Override
        public String _ln_getFieldName(int index) {
            return index == 3 ? "modules" : super._ln_getFieldName(index);
        }

        /**
         * Decoding declares a checked DecodingException, which a static field initializer cannot
         * throw, so it is rethrown unchecked.
         */
        private static Identifier identifier(String value) {
            try {
                return (Identifier) DataType.forEncoderID(6).decode(value);
            } catch (DecodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Creates a writable database named filedb in dir; the lambda sets a fresh BaseRoot as the
     * base module's root.
     */
    static Database create(File dir) throws Exception {
        return DatabaseFactory.createNewFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(),
                imdb -> imdb.setRoot(new BaseRoot()), DatabaseType.WRITE, VERSION, PASSWORD);
    }

    /**
     * Opens the database in the folder and loads its base module, which loads the revision module
     * first.
     */
    static Database reopen(File dir) throws Exception {
        // Opening alone loads no data; load is then called on the base module only.
        Database database = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(),
                VERSION, PASSWORD);
        ((FileModuleIMDB) database.getBaseIMDB()).load(-1);
        return database;
    }

    static TestRoot root() {
        return (TestRoot) DatabaseAccess.current().getRoot();
    }

    @Test
    void createWritesSnapshotsOfBothModules() throws Exception {
        Database database = create(dir);
        assertEquals("root", read(database.getBaseIMDB(), () -> root().getName()));
        assertEquals(RevisionRoot.class, read(database.getRevisionIMDB(), () -> DatabaseAccess.current().getRoot().getClass()));
        database.release();
        // Each of the two module folders, 0 and 1, holds a first snapshot log and its index right
        // after creation; database.config sits in the database folder itself.
        for (String module : new String[]{"0", "1"}) {
            assertEquals(true, new File(dir, module + "/database/snapshot-0.log").isFile(), module);
            assertEquals(true, new File(dir, module + "/database/snapshot-0.index").isFile(), module);
        }
        assertEquals(true, new File(dir, "database.config").isFile());
    }

    /**
     * Names in the holder's list, its map's keys and the names in the index order.
     */
    static String describeHolder() {
        // The holder is the Item that the building tests store as the root's other object.
        Item holder = (Item) root().getOther();
        List<String> names = new ArrayList<>();
        holder.getList().forEach(item -> names.add(item.getName()));
        List<String> indexed = new ArrayList<>();
        for (Iterator<Item> iterator = holder.getIndex().getAllElements(); iterator.hasNext(); ) {
            indexed.add(iterator.next().getName());
        }
        // The map is a hash map, so its keys are sorted with a TreeSet for a fixed order. The list
        // keeps insertion order, and the index iterates by name; items added as b, a, c give "[b,
        // a, c] [a, b, c] [a, b, c]".
        return names + " " + new TreeSet<>(holder.getMap().keySet()) + " " + indexed;
    }

    /**
     * Must run inside a write access; the same item goes into the holder's list, map and index so
     * the three stay in step.
     */
    static void addItem(String name) {
        Item holder = (Item) root().getOther();
        Item item = new Item(name);
        holder.getList().add(item);
        holder.getMap().put(name, item);
        holder.getIndex().getOrAdd(item);
    }

    @Test
    void committedObjectsComeBackAfterReopen() throws Exception {
        Database database = create(dir);
        write(database.getBaseIMDB(), () -> {
            Item holder = new Item("holder");
            // The holder gets its collections before it is made reachable from the root.
            holder.set(1, new PersistentArrayList<Item>());
            holder.set(2, new PersistentHashMap<String, Item>());
            holder.set(3, new ListChangeListBasedSingleKeyIndex<>(Item.class, "name"));
            root().setOther(holder);
            root().setValue(2);
            addItem("b");
            addItem("a");
        });
        write(database.getBaseIMDB(), () -> addItem("c"));
        database.release();

        Database reopened = reopen(dir);
        // Value 2 and all three items from both transactions come back after the reload, with the
        // list still in insertion order.
        assertEquals("2 [b, a, c] [a, b, c] [a, b, c]", read(reopened.getBaseIMDB(), () -> root().getValue() + " " + describeHolder()));
        // new objects and revisions go on after the loaded ones
        write(reopened.getBaseIMDB(), () -> addItem("d"));
        reopened.release();

        Database third = reopen(dir);
        // The item d, added after the first reload, comes back on the second.
        assertEquals("[b, a, c, d] [a, b, c, d] [a, b, c, d]", read(third.getBaseIMDB(), FileBasedDatabaseTest::describeHolder));
        third.release();
    }

    @Test
    void wrongPasswordVersionOrFolderIsRefused(@TempDir File empty) throws Exception {
        create(dir).release();
        Database wrongPassword = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(),
                VERSION, Password.of("other".toCharArray()));
        // The wrong password fails when the revision module loads, not when the database is
        // opened, and the module is left not loaded.
        assertThrows(DatabaseException.class, () -> ((FileModuleIMDB) wrongPassword.getRevisionIMDB()).load(-1));
        assertEquals(false, wrongPassword.getRevisionIMDB().getStateManager().isLoaded());

        Database wrongVersion = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(),
                DatabaseVersionChecker.createDefault("2.0"), PASSWORD);
        assertThrows(DatabaseException.class, () -> ((FileModuleIMDB) wrongVersion.getRevisionIMDB()).load(-1));

        // An empty folder holds no database, so here even opening fails.
        assertThrows(DatabaseException.class, () -> DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), empty,
                ThreadPool.getInstance(), VERSION, PASSWORD));
        // the right password and version still load
        reopen(dir).release();
    }

    @Test
    void revisionModuleLoadsAnOlderRevision() throws Exception {
        Database database = create(dir);
        write(database.getBaseIMDB(), () -> root().setValue(2));
        // The revision ID is taken right after value 2 committed and before the write of 3.
        int revision = database.getRevisionIMDB().getCurrentRevision().getRevisionID();
        write(database.getBaseIMDB(), () -> root().setValue(3));
        database.release();

        // The revision module is loaded at the saved ID before the base module, so the base module
        // comes back with value 2, not 3.
        Database older = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        ((FileModuleIMDB) older.getRevisionIMDB()).load(revision);
        ((FileModuleIMDB) older.getBaseIMDB()).load(-1);
        assertEquals(2, read(older.getBaseIMDB(), () -> root().getValue()));
        // later writes follow the older revision, also after the next reopen
        write(older.getBaseIMDB(), () -> root().setName("after"));
        older.release();

        Database reopened = reopen(dir);
        // The name written after the older load comes back together with value 2, so the reopen
        // follows the older line and not the revision holding 3.
        assertEquals("after 2", read(reopened.getBaseIMDB(), () -> root().getName() + " " + root().getValue()));
        reopened.release();

        // the state at creation, from the snapshot before the one the older load wrote
        Database created = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        ((FileModuleIMDB) created.getRevisionIMDB()).load(1);
        ((FileModuleIMDB) created.getBaseIMDB()).load(-1);
        assertEquals("root 1", read(created.getBaseIMDB(), () -> root().getName() + " " + root().getValue()));
        created.release();
    }

    @Test
    void optimizeCompactsAndKeepsObjects() throws Exception {
        Database database = create(dir);
        write(database.getBaseIMDB(), () -> {
            Item holder = new Item("holder");
            holder.set(1, new PersistentArrayList<Item>());
            holder.set(2, new PersistentHashMap<String, Item>());
            holder.set(3, new ListChangeListBasedSingleKeyIndex<>(Item.class, "name"));
            root().setOther(holder);
            for (String name : new String[]{"a", "b", "c", "d"}) {
                addItem(name);
            }
        });
        // frees the LNIDs of a and b, below those of c and d
        write(database.getBaseIMDB(), () -> {
            Item holder = (Item) root().getOther();
            for (String name : new String[]{"a", "b"}) {
                Item item = holder.getMap().remove(name);
                holder.getList().remove(item);
                holder.getIndex().remove(item);
            }
        });
        // Taken after a to d were created and a and b were removed.
        int lastLnid = database.getBaseIMDB().getCurrentRevision().getLastLNID();
        database.optimize(ExecutionOption.ABORT);
        // Optimize renumbers the live objects, so the two freed LNIDs are taken back: with last
        // LNID N before, it is N - 2 after.
        assertEquals(lastLnid - 2, database.getBaseIMDB().getCurrentRevision().getLastLNID());
        // Optimize writes a new snapshot numbered 1 and removes snapshot 0.
        assertEquals(true, new File(dir, "0/database/snapshot-1.log").isFile());
        assertEquals(false, new File(dir, "0/database/snapshot-0.log").exists());
        write(database.getBaseIMDB(), () -> addItem("e"));
        database.release();

        Database reopened = reopen(dir);
        assertEquals("[c, d, e] [c, d, e] [c, d, e]", read(reopened.getBaseIMDB(), FileBasedDatabaseTest::describeHolder));
        // Adding e used one new LNID, so after the reload the last LNID is N - 1.
        assertEquals(lastLnid - 1, reopened.getBaseIMDB().getCurrentRevision().getLastLNID());
        reopened.release();
    }

    /**
     * Creates, initializes and adds the next module, with a TestRoot of the given value, and lists
     * it in the base root.
     */
    static ModuleIMDB createModule(Database database, String alias, int value) throws Exception {
        // In a fresh database the first call yields 100 and the next ones 101 and 102, as
        // modulesAreRenamedAndDeleted asserts.
        Int32 id = database.getNextModuleID();
        ModuleIMDB module = database.createNewIMDBAndAdd(ThreadPool.getInstance(), ClassLoaderDelegate.DEFAULT, id);
        // The root is set through a direct write access before initializationFinished ends the
        // module's setup.
        module.getDatabaseAccessExecutor().execute(DirectWriteAccess.createDirectWriteAccess("init",
                () -> module.setRoot(new TestRoot(alias, value))));
        module.initializationFinished();
        // Listing the module in the base root is a separate write on the base module, after the
        // new module is set up.
        write(database.getBaseIMDB(), () -> ((BaseRoot) root()).getModules().put(id.intValue(), alias));
        return module;
    }

    @Test
    void modulesAreRenamedAndDeleted() throws Exception {
        Database database = create(dir);
        ModuleIMDB first = createModule(database, "first", 100);
        ModuleIMDB second = createModule(database, "second", 101);
        ModuleIMDB third = createModule(database, "third", 102);
        assertEquals("100 101 102", first.getID().intValue() + " " + second.getID().intValue() + " " + third.getID().intValue());
        write(first, () -> root().setName("changed"));

        // The module is released before its ID is renamed from 100 to 110.
        first.release();
        database.renameIMDB(Int32.valueOf(100), Int32.valueOf(110));
        // refused inside a transaction, and still loadable after
        assertThrows(DatabaseAccessException.class, () -> read(database.getBaseIMDB(), () -> {
            ((FileModuleIMDB) first).load(-1);
            return null;
        }));
        ((FileModuleIMDB) first).load(-1);
        // Outside a transaction the load succeeds, and the change made before the rename is there.
        assertEquals("changed", read(first, () -> root().getName()));
        // Module 101 is deleted with no backup.
        database.deleteIMDB(Int32.valueOf(101), database.getBaseIMDB(), 0, false, -1);
        // kept as a backup of revision 5 inside the database folder
        database.deleteIMDB(Int32.valueOf(102), database.getBaseIMDB(), 0, true, 5);
        // The backup lands under backup, then the revision, then the module ID, inside the
        // database folder.
        assertEquals(true, new File(dir, "backup/5/102/database").isDirectory());
        // Only the renamed module stays listed in the base root, under its new ID.
        write(database.getBaseIMDB(), () -> {
            java.util.Map<Integer, String> modules = ((BaseRoot) root()).getModules();
            modules.clear();
            modules.put(110, "first");
        });
        // After this rename, reopening must use the new name.
        database.rename(new ln.imdb.string.ModelKey(Name.valueOf("renameddb")));
        database.release();

        Database reopened = DatabaseFactory.getFileBasedDatabase(Name.valueOf("renameddb"), dir, ThreadPool.getInstance(),
                VERSION, PASSWORD);
        // With user sorting, the reopened database lists the renamed module 110, then 1, then 0.
        assertEquals("[110, 1, 0]", reopened.getIMDBs(true).stream().map(module -> module.getID().intValue()).collect(Collectors.toList()).toString());
        ((FileModuleIMDB) reopened.getBaseIMDB()).load(-1);
        ModuleIMDB renamed = reopened.getIMDB(Int32.valueOf(110));
        ((FileModuleIMDB) renamed).load(-1);
        assertEquals("changed 100", read(renamed, () -> root().getName() + " " + root().getValue()));
        // The module key joins the new database name and the module ID.
        assertEquals("renameddb.110", renamed.getModuleKey().toString());

        // After the whole database is deleted, nothing is left in the folder to open.
        reopened.delete(0, -1);
        assertThrows(DatabaseException.class, () -> DatabaseFactory.getFileBasedDatabase(Name.valueOf("renameddb"), dir,
                ThreadPool.getInstance(), VERSION, PASSWORD));
    }

    @Test
    void configurationIsStoredInDatabaseConfig() throws Exception {
        // A READ database, which reports read-only when reopened.
        Database database = DatabaseFactory.createNewFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(),
                imdb -> imdb.setRoot(new BaseRoot()), DatabaseType.READ, VERSION, PASSWORD);
        // The load behaviour is kept in database.config and read back on every open.
        database.setLoadBehaviour(DatabaseStates.LoadBehaviour.LOAD_WHEN_SERVER_STARTS);
        database.release();

        Database reopened = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        assertEquals("true true", reopened.loadWhenServerStarts() + " " + reopened.isReadOnly());
        LNElement element = new LNElement("Database");
        LNElement config = new LNElement("Config");
        config.setAttribute("loadBehaviour", DatabaseStates.LoadBehaviour.MANUAL.name());
        element.addChild(config);
        // initConfig with a Config element setting loadBehaviour to MANUAL is stored, so the next
        // open sees false while read-only is unchanged.
        reopened.initConfig(element);

        Database third = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        assertEquals("false true", third.loadWhenServerStarts() + " " + third.isReadOnly());
    }

    /**
     * A persistent object whose only field is kept in the swap space.
     */
    public static class Swapped extends DefaultPersistentObject {

        public Swapped() {
        }

        public Swapped(LogConstructorElement element) {
            super(element);
        }

        /**
         * The text lives in swap space, so it is read through the transaction rather than from a
         * Java field.
         */
        String getText() {
            return ((Text) Transaction.current().readSwapData(this, 0)).stringValue();
        }

        void setText(String text) {
            Transaction.current().writeSwapData(this, 0, Text.valueOf(text));
        }

        @Override
        public int _ln_getFieldCount() {
            return 1;
        }

        /**
         * No Java field backs the swapped value, so raw field access is refused both ways.
         */
        @Override
        public Object _ln_getFieldValue(int index) {
            throw new IllegalStateException("swapped field: " + index);
        }

        @Override
        public void _ln_setFieldValue(int index, Object value) {
            throw new IllegalStateException("swapped field: " + index);
        }

        @Override
        public String _ln_getFieldName(int index) {
            return "text";
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            return true;
        }
    }

    @Test
    void swapDataIsReadBackAfterCommitAndReopen() throws Exception {
        Database database = create(dir);
        write(database.getBaseIMDB(), () -> {
            Swapped swapped = new Swapped();
            swapped.setText("first");
            root().setOther(swapped);
        });
        // The second write replaces the swapped text; both this session and a reopen read
        // "second".
        write(database.getBaseIMDB(), () -> ((Swapped) root().getOther()).setText("second"));
        assertEquals("second", read(database.getBaseIMDB(), () -> ((Swapped) root().getOther()).getText()));
        database.release();

        Database reopened = reopen(dir);
        assertEquals("second", read(reopened.getBaseIMDB(), () -> ((Swapped) root().getOther()).getText()));
        reopened.release();
    }

    @Test
    void failedLogWriteBlocksWritesButNotReads() throws Exception {
        Database database = create(dir);
        ModuleIMDB base = database.getBaseIMDB();
        // the log file cannot be opened for writing
        assertEquals(true, new File(dir, "0/database/transaction-0.log").mkdir());
        // The write itself returns normally; the log failure shows only once the journal's pending
        // work for this module is done.
        write(base, () -> root().setValue(2));
        ((FileBasedDatabase) database).getJournal().awaitPending(base.getModuleKey());

        // After the failed log write the module blocks writes: further writes fail, while reads
        // still see the committed 2.
        assertEquals(DatabaseStates.DatabaseBlockState.BLOCK_WRITE, base.getStateManager().getBlockState());
        assertThrows(DatabaseException.class, () -> write(base, () -> root().setValue(3)));
        assertEquals(2, read(base, () -> root().getValue()));
    }

    @Test
    void failedLogPreparationBlocksWritesButNotReads() throws Exception {
        Database database = create(dir);
        ModuleIMDB base = database.getBaseIMDB();
        write(base, () -> root().setValue(2));
        // a value the log cannot hold, in an object of a class new to the log
        assertThrows(DatabaseException.class, () -> write(base, () -> {
            Item item = new Item("item");
            root().setOther(item);
            item.set(1, new java.util.Date());
        }));

        // The failed write changed nothing ("2 null"), but the module now blocks writes until its
        // block state is reset.
        assertEquals(DatabaseStates.DatabaseBlockState.BLOCK_WRITE, base.getStateManager().getBlockState());
        assertThrows(DatabaseException.class, () -> write(base, () -> root().setValue(3)));
        assertEquals("2 null", read(base, () -> root().getValue() + " " + root().getOther()));
        // writes go on once unblocked
        base.getStateManager().setBlockState(DatabaseStates.DatabaseBlockState.BLOCK_NOTHING);
        // Once the block state is back to BLOCK_NOTHING, writes succeed again.
        write(base, () -> root().setValue(3));
    }

    @Test
    void snapshotReportAndLoadLogger() throws Exception {
        Database database = create(dir);
        // Right after creation the snapshot holds two objects, one of them the BaseRoot.
        SnapshotReport report = database.getBaseIMDB().getSnapshotReport();
        assertEquals(2, report.getTotalPersistentObjectCount());
        assertEquals(1, report.getInstanceCountPerClass().get(BaseRoot.class.getName()));
        write(database.getBaseIMDB(), () -> root().setOther(new Item("item")));
        database.release();

        Database reopened = DatabaseFactory.getFileBasedDatabase(Name.valueOf("filedb"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        // the names of the called callbacks, each once, in the order of their first call
        Set<String> calls = new LinkedHashSet<>();
        // A dynamic proxy stands in for every logger method, records the called method's name and
        // returns null.
        IMDBLoadLogger logger = (IMDBLoadLogger) Proxy.newProxyInstance(IMDBLoadLogger.class.getClassLoader(),
                new Class<?>[]{IMDBLoadLogger.class}, (proxy, method, arguments) -> {
                    calls.add(method.getName());
                    return null;
                });
        ((FileModuleIMDB) reopened.getBaseIMDB()).load(-1, Optional.of(logger));
        // Repeated calls such as progress reports appear once, so this is the order in which each
        // callback was first used during the load.
        assertEquals("[start, addSnapshotLogFileSize, snapshotLogLoadingStarted, updateCreatedObjects, reportLoadingProgress, "
                + "updateMemoryUsage, transactionLogLoadingStarted, addTransactionLogFileSize, updatePendingReferenceCount, "
                + "reportLoadingFinishProgress, loadingDatabaseFinished]", calls.toString());
        reopened.release();
    }

    @Test
    void moduleInformationHoldsAfterReopen() throws Exception {
        Database database = create(dir);
        createModule(database, "first", 100);
        database.release();

        Database reopened = reopen(dir);
        assertEquals("100 first schema", read(reopened.getBaseIMDB(), () -> {
            // The module ID, alias and schema read from the base root after the reopen match what
            // createModule stored.
            ModuleIMDBInformation information = ((BaseRoot) root()).getModuleInformations(false).iterator().next();
            return information.getModuleID().intValue() + " " + information.getModuleMetaInformation().getAlias().stringValue()
                    + " " + information.getSchemaMetaInformation().getSchema().encode();
        }));
        ModuleIMDB module = reopened.getIMDB(Int32.valueOf(100));
        ((FileModuleIMDB) module).load(-1);
        // The module's root keeps the value 100 it was created with.
        assertEquals(100, read(module, () -> root().getValue()));
        reopened.release();
    }
}
