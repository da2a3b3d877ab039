/*
 * Exercises the snapshot service on persistent objects kept below the root of transient databases.
 * The tests build snapshots from live graphs and edit their class definitions and instances. They
 * write objects or snapshots to a pair of data and types streams and read them back, and they
 * create live objects from a snapshot. Graphs are built and replaced in write accesses, and
 * snapshots are taken in read or write accesses. The checks compare member values, field lists and
 * the identity of shared instances. Legacy is an older class shape that one test migrates onto
 * TestRoot.
 */
package ln.imdb.snapshot.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Name;
import ln.imdb.ClassLoaderDelegate;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseFactory;
import ln.imdb.DatabaseType;
import ln.imdb.ModuleIMDB;
import ln.imdb.ReadAccess;
import ln.imdb.TestRoot;
import ln.imdb.WriteAccess;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.FieldClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.api.SnapshotException;
import ln.imdb.snapshot.api.SnapshotService;
import ln.imdb.snapshot.api.Type;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotServiceTest {

    enum Color { RED, GREEN, BLUE }

    /**
     * Looked up once when the class loads and shared by every test.
     */
    private static final SnapshotService SERVICE = SnapshotService.get();

    /**
     * Stores a graph below the database root: node "root" with plain fields, a list, a set (with a
     * list as element, whose hash depends on its content), a map keyed by an enum, an array and a
     * reference to itself, and node "child" pointing back to it.
     */
    private static ModuleIMDB databaseWithGraph(String name) throws Exception {
        // root.next points at root and child.next points at root too, so the graph has a self loop
        // and a cycle through items. children has a null slot, and props mixes an enum key with a
        // string key and a node value with a double.
        return database(name, () -> {
            Node root = new Node("root", 7, Color.RED);
            Node child = new Node("child", 1, null);
            child.set(Node.NEXT, root);
            root.set(Node.NEXT, root);
            root.set(Node.ITEMS, new PersistentArrayList<>(List.of("a", 2L, child)));
            root.set(Node.TAGS, new PersistentHashSet<>(Set.of("x", Color.BLUE, new PersistentArrayList<>(List.of("y")))));
            root.set(Node.PROPS, new PersistentHashMap<>(Map.of(Color.GREEN, child, "k", 2.5)));
            root.set(Node.CHILDREN, new Node[] {child, null});
            return root;
        });
    }

    /**
     * A transient database whose root holds the object the callable creates in a write access.
     */
    private static ModuleIMDB database(String name, Callable<Object> graph) throws Exception {
        // The database root is a TestRoot named db. The graph goes into its other field in a write
        // access, and a callable returning null leaves other null.
        ModuleIMDB imdb = DatabaseFactory.createTransientDatabase(new ModelKey(Name.valueOf(name)), ThreadPool.getInstance(),
                db -> db.setRoot(new TestRoot("db", 0)), DatabaseType.WRITE).getBaseIMDB();
        write(imdb, () -> {
            dbRoot().setOther(graph.call());
            return null;
        });
        return imdb;
    }

    /**
     * Writes the object below the database root with persistObjects; returns data and types.
     */
    private static byte[][] persistObjects(ModuleIMDB imdb) throws Exception {
        // persistObjects runs inside a read access. Data and types are returned in that order,
        // which readObjects relies on.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        read(imdb, () -> {
            SERVICE.persistObjects(dbRoot().getOther(), data, types);
            return null;
        });
        return new byte[][] {data.toByteArray(), types.toByteArray()};
    }

    private static Object readObjects(byte[][] streams) throws SnapshotException {
        // Reads streams[0] as data and streams[1] as types; every caller here runs it inside a
        // write access.
        return SERVICE.readObjects(new ByteArrayInputStream(streams[0]), new ByteArrayInputStream(streams[1]), ClassLoaderDelegate.DEFAULT);
    }

    @Test
    void createSnapshotOfPersistentGraph() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("create");
        read(imdb, () -> {
            // In the snapshot, nodes become ObjectInstance, enum values become EnumInstance
            // holding the constant name, and the array comes back as a List. References keep their
            // identity, so root's next is root itself and the child found in items is the node
            // that props and children hold.
            ObjectInstance root = SERVICE.createSnapshot(dbRoot().getOther()).getRoot();
            assertEquals(Node.class.getName(), root.getClazz().propJavaClassName().get());
            assertEquals("root", root.getMemberValue("name"));
            assertEquals(7, (int) root.getMemberValue("count"));
            assertEquals("RED", enumName(root.getMemberValue("color")));
            assertSame(root, root.getMemberValue("next"));
            ObjectInstance child = (ObjectInstance) root.<List<?>>getMemberValue("items").get(2);
            assertEquals(List.of("a", 2L, child), List.copyOf(root.<List<?>>getMemberValue("items")));
            assertSame(root, child.getMemberValue("next"));
            // names turns BLUE into its constant name and copies the inner list, so the set
            // compares equal to one holding List.of(y).
            assertEquals(Set.of("x", "BLUE", List.of("y")), names(root.getMemberValue("tags")));
            Map<?, ?> props = root.getMemberValue("props");
            assertEquals(Set.of("k", "GREEN"), names(props.keySet()));
            assertTrue(props.containsValue(child) && props.containsValue(2.5));
            assertEquals(Arrays.asList(child, null), new ArrayList<>(root.<List<?>>getMemberValue("children")));
            return null;
        });
    }

    @Test
    void editSnapshot() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("edit");
        read(imdb, () -> {
            Snapshot snapshot = SERVICE.createSnapshot(dbRoot().getOther());
            // After edit, name has become title and tags is gone. count has gone from 7 to 8, and
            // every node has weight 5. The child is listed among the x.Base instances because Node
            // now extends that class, and only the root was given origin old.
            edit(snapshot);
            ObjectInstance root = snapshot.getRoot();
            ObjectInstance child = (ObjectInstance) root.<List<?>>getMemberValue("items").get(2);
            assertEquals("root", root.getMemberValue("title"));
            assertNull(root.getMemberValue("name"));
            assertNull(root.getMemberValue("tags"));
            assertEquals(8, (int) root.getMemberValue("count"));
            assertEquals(5, (int) child.getMemberValue("weight"));
            assertTrue(snapshot.getClazz("x.Base").propInstances().contains(child));
            assertEquals("old", root.getMemberValue("origin"));
            // The Tag instance was appended to items, so it sits at index 3 after a, 2 and the
            // child.
            ObjectInstance tag = (ObjectInstance) root.<List<?>>getMemberValue("items").get(3);
            assertEquals("new", tag.getMemberValue("label"));
            ObjectInstance lambda = root.getMemberValue("callback");
            // The lambda class is named after Node with the suffix $LnLambda3, matching the 3
            // passed to createPersistentLambdaField. hi was given for root only, so the child's
            // callback has param1 null.
            assertEquals(Node.class.getName() + "$LnLambda3", lambda.getClazz().propJavaClassName().get());
            assertEquals("hi", lambda.getMemberValue("param1"));
            assertNull(child.<ObjectInstance>getMemberValue("callback").getMemberValue("param1"));
            return null;
        });
    }

    @Test
    void fieldInformationBelongsToTheSnapshotAsked() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("fields");
        read(imdb, () -> {
            Node root = (Node) dbRoot().getOther();
            // Two snapshots are taken of the same node and the field list is asked of the second,
            // so the name field's type must be that snapshot's String type.
            SERVICE.createSnapshot(root);
            Snapshot second = SERVICE.createSnapshot(root);
            Field name = null;
            for (Field field : root.getObjectGraphMemberFieldInformation(second)) {
                // Keeps the last field named name; if there were none, name would stay null and
                // getType would throw NullPointerException.
                name = field.propName().get().equals("name") ? field : name;
            }
            assertSame(second.getOrCreateType(String.class), name.getType());
            // a field equal by name is found in a hash set
            assertTrue(new HashSet<>(List.of(name)).contains(new Field("name", name.getType())));
            return null;
        });
    }

    @Test
    void persistAndReadObjects() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("objects");
        byte[][] streams = persistObjects(imdb);
        // The graph was persisted in an earlier read access. Here it is rebuilt and stored in
        // place of the original, so the checks below see only the rebuilt objects.
        write(imdb, () -> {
            dbRoot().setOther(readObjects(streams));
            return null;
        });
        read(imdb, () -> {
            Node root = (Node) dbRoot().getOther();
            Node child = (Node) root.get(Node.CHILDREN, Node[].class)[0];
            // count comes back as Integer 7, and color comes back as the enum constant itself, not
            // as an EnumInstance.
            assertEquals(List.of("root", 7, Color.RED), List.of(root.get(Node.NAME), root.get(Node.COUNT), root.get(Node.COLOR)));
            assertSame(root, root.get(Node.NEXT));
            assertSame(root, child.get(Node.NEXT));
            assertEquals("child", child.get(Node.NAME));
            assertEquals(List.of("a", 2L, child), root.get(Node.ITEMS));
            assertEquals(Set.of("x", Color.BLUE, List.of("y")), root.get(Node.TAGS));
            // the list went into the set only once filled, so it is found by its content
            assertTrue(root.get(Node.TAGS, Set.class).contains(List.of("y")));
            assertEquals(Map.of(Color.GREEN, child, "k", 2.5), root.get(Node.PROPS));
            assertArrayEquals(new Node[] {child, null}, root.get(Node.CHILDREN, Node[].class));
            return null;
        });
    }

    @Test
    void readObjectsGivesBackEveryLeafValue() throws Exception {
        // Arrays.asList is used because List.of refuses null. Each boxed type must be kept: (byte)
        // 1 equals only a Byte, so a leaf read back as Integer 1 would fail the list equality, and
        // 4f and 5L are likewise bound to their types.
        List<Object> leaves = Arrays.asList(null, (byte) 1, (short) 2, 3, 4f, 5L, 6.5, "s", true, 'c', String.class, Name.valueOf("n"), Name.TYPE);
        ModuleIMDB imdb = database("leaves", () -> {
            Node node = new Node("leaves", 0, null);
            node.set(Node.ITEMS, new PersistentArrayList<>(leaves));
            return node;
        });
        byte[][] streams = persistObjects(imdb);
        write(imdb, () -> {
            // Rebuilt inside the write only to be compared; the result is never stored.
            assertEquals(leaves, ((Node) readObjects(streams)).get(Node.ITEMS));
            return null;
        });
    }

    @Test
    void failuresComeAsSnapshotException() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("failures");
        byte[][] streams = persistObjects(imdb);
        // Keeps the types stream whole and cuts the data stream to half its length, so reading
        // fails partway with an IOException as the cause.
        byte[][] truncated = {Arrays.copyOf(streams[0], streams[0].length / 2), streams[1]};
        write(imdb, () -> {
            assertTrue(assertThrows(SnapshotException.class, () -> readObjects(truncated)).getCause() instanceof IOException);
            Snapshot snapshot = SERVICE.createSnapshot(dbRoot().getOther());
            // Pointing the Node class definition at x.Missing makes createObjects fail, with a
            // ClassNotFoundException as the cause of the SnapshotException.
            snapshot.getClazz(Node.class.getName()).propJavaClassName().set("x.Missing");
            SnapshotException missing = assertThrows(SnapshotException.class, () -> SERVICE.createObjects(snapshot, ClassLoaderDelegate.DEFAULT));
            assertTrue(missing.getCause() instanceof ClassNotFoundException);
            return null;
        });
    }

    @Test
    void persistAndReadEditedSnapshot() throws Exception {
        ModuleIMDB imdb = databaseWithGraph("snapshot");
        read(imdb, () -> {
            Snapshot edited = SERVICE.createSnapshot(dbRoot().getOther());
            edit(edited);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream types = new ByteArrayOutputStream();
            // The edited snapshot is written with persistSnapshot and read back as a new Snapshot,
            // so the checks below see only what came through the streams.
            SERVICE.persistSnapshot(edited, data, types);
            Snapshot snapshot = SERVICE.readSnapshotFromStream(new ByteArrayInputStream(data.toByteArray()),
                    new ByteArrayInputStream(types.toByteArray()));

            FieldClassDefinition node = snapshot.getFieldClazz(Node.class.getName());
            // The renamed title keeps name's place, tags is gone, and weight and callback follow
            // in the order they were added; origin sits in the super class x.Base.
            assertEquals(List.of("title", "count", "color", "items", "props", "children", "next", "weight", "callback"), fieldNames(node));
            assertEquals(List.of("origin"), fieldNames((FieldClassDefinition) node.propSuperClass().get()));
            ObjectInstance root = snapshot.getRoot();
            // The root's class is the very definition object that getFieldClazz returns.
            assertSame(node, root.getClazz());
            assertEquals(List.of("root", 8, "old", "RED"), List.<Object>of(root.getMemberValue("title"), root.getMemberValue("count"),
                    root.getMemberValue("origin"), enumName(root.getMemberValue("color"))));
            assertSame(root, root.getMemberValue("next"));
            List<?> items = root.getMemberValue("items");
            assertEquals(List.of("a", 2L), items.subList(0, 2));
            assertEquals(5, (int) ((ObjectInstance) items.get(2)).getMemberValue("weight"));
            assertEquals("new", ((ObjectInstance) items.get(3)).getMemberValue("label"));
            assertEquals("hi", root.<ObjectInstance>getMemberValue("callback").getMemberValue("param1"));
            assertEquals(Set.of("k", "GREEN"), names(root.<Map<?, ?>>getMemberValue("props").keySet()));
            // The child in items and the child in children are one instance after reading, so
            // shared references come through the streams.
            assertSame(items.get(2), root.<List<?>>getMemberValue("children").get(0));
            return null;
        });
    }

    @Test
    void createObjectsOfEditedSnapshot() throws Exception {
        // The database starts with other null. The whole migration runs in one write access, where
        // Legacy is created, snapshotted and turned back into objects.
        ModuleIMDB imdb = database("migrate", () -> null);
        write(imdb, () -> {
            Legacy legacy = new Legacy();
            Snapshot snapshot = SERVICE.createSnapshot(legacy);
            // maps the old class onto TestRoot: title becomes name, dropped goes, value grows and
            // other gets a new object
            FieldClassDefinition clazz = snapshot.getFieldClazz(Legacy.class.getName());
            clazz.propJavaClassName().set(TestRoot.class.getName());
            clazz.getField("title", false).propName().set("name");
            clazz.removeField("dropped");
            // value goes from Legacy's initial 1 to 2.
            clazz.<Integer>changeFieldValue("value", snapshot.getOrCreateType(int.class), old -> old + 1);
            // made is a fresh instance of the renamed class, filled by hand with name made and
            // value 5.
            ObjectInstance made = clazz.createNewSnapshotInstance();
            made.setMemberValue("name", "made");
            made.setMemberValue("value", 5);
            // The function returns made only for the snapshot root, so the migrated root's other
            // is made and any other instance gets null.
            clazz.addField("other", snapshot.getOrCreateType(Object.class), instance -> instance == snapshot.getRoot() ? made : null);
            dbRoot().setOther(SERVICE.createObjects(snapshot, ClassLoaderDelegate.DEFAULT));
            return null;
        });
        read(imdb, () -> {
            TestRoot migrated = (TestRoot) dbRoot().getOther();
            TestRoot other = (TestRoot) migrated.getOther();
            // old comes from Legacy's title initializer, and 2 from value 1 plus one.
            assertEquals(List.of("old", 2, "made", 5), List.of(migrated.getName(), migrated.getValue(), other.getName(), other.getValue()));
            return null;
        });
    }

    /**
     * Adds, removes and renames a field, changes a value, puts a new super class above the nodes,
     * adds an instance of a new class to the root's list and gives each node a lambda field.
     */
    private static void edit(Snapshot snapshot) {
        Type string = snapshot.getOrCreateType(String.class);
        FieldClassDefinition node = snapshot.getFieldClazz(Node.class.getName());
        ObjectInstance root = snapshot.getRoot();
        // The function gives every Node instance weight 5.
        node.addField("weight", snapshot.getOrCreateType(int.class), instance -> 5);
        node.removeField("tags");
        node.getField("name", false).propName().set("title");
        // Takes the old int and returns it plus one, so root's 7 becomes 8.
        node.<Integer>changeFieldValue("count", snapshot.getOrCreateType(int.class), old -> old + 1);

        // x.Base takes Node's current super class as its own and is then set as Node's super
        // class, so it sits between the two and carries origin. Only the root gets a value for it.
        FieldClassDefinition base = snapshot.createAbstractClass("x.Base", node.propSuperClass().get(), List.of(), new Field("origin", string));
        node.propSuperClass().set(base);
        root.setMemberValue("origin", "old");

        ClassDefinition object = snapshot.getOrCreateClazz(Object.class);
        // x.Tag is a new concrete class below Object with a single label field; its one instance
        // is appended to root's items.
        ObjectInstance tag = snapshot.createConcreteClass("x.Tag", object, List.of(), new Field("label", string)).createNewSnapshotInstance();
        tag.setMemberValue("label", "new");
        root.<List<Object>>getMemberValue("items").add(tag);

        // Adds a callback field to Node holding a Runnable lambda with one String parameter. The
        // map gives param1 the value hi for root only, and the 3 shows up in the generated class
        // name.
        SERVICE.createPersistentLambdaField(snapshot, node, "callback", 3, Runnable.class.getName(), List.of(string),
                List.of(Map.<Instance, Object>of(root, "hi")));
    }

    private static List<String> fieldNames(FieldClassDefinition clazz) {
        List<String> names = new ArrayList<>();
        // Names come in getFields order, which persistAndReadEditedSnapshot compares with a fixed
        // list.
        clazz.getFields().forEach(field -> names.add(field.propName().get()));
        return names;
    }

    private static String enumName(Object enumInstance) {
        // Throws ClassCastException for any value that is not an EnumInstance.
        return ((EnumInstance) enumInstance).getEnumValue();
    }

    /** The values, with enum instances given by their constant name and lists copied. */
    private static Set<Object> names(Collection<?> values) {
        return values.stream().map(value -> value instanceof EnumInstance ? enumName(value)
                : value instanceof List ? new ArrayList<>((List<?>) value) : value).collect(Collectors.toSet());
    }

    private static TestRoot dbRoot() {
        return (TestRoot) DatabaseAccess.current().getRoot();
    }

    private static void read(ModuleIMDB imdb, Callable<?> callable) throws Exception {
        // Unlike the read helper in PersistentJobsTest, this discards the callable's result, so
        // checks run inside the callable.
        imdb.getDatabaseAccessExecutor().execute(ReadAccess.createReadAccess("read", callable));
    }

    private static void write(ModuleIMDB imdb, Callable<?> callable) throws Exception {
        // Takes a Callable, so the lambdas passed here return null.
        imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("write", callable));
    }

    /**
     * A persistent node with the _ln_* members the Enhancer would generate; fields are read and
     * written by index through the change manager.
     */
    public static class Node extends DefaultPersistentObject {

        /**
         * Field indices. Each must match the position of its name in FIELD_NAMES and the cases of
         * both switches, since get and set pass them to the change manager.
         */
        static final int NAME = 0;
        static final int COUNT = 1;
        static final int COLOR = 2;
        static final int ITEMS = 3;
        static final int TAGS = 4;
        static final int PROPS = 5;
        static final int CHILDREN = 6;
        static final int NEXT = 7;
        private static final String[] FIELD_NAMES = {"name", "count", "color", "items", "tags", "props", "children", "next"};

        private String name;
        private int count;
        private Color color;
        private List<Object> items;
        private Set<Object> tags;
        private Map<Object, Object> props;
        private Node[] children;
        private Node next;

        /**
         * Sets the fields directly, bypassing the change manager; the remaining fields start out
         * null.
         */
        Node(String name, int count, Color color) {
            this.name = name;
            this.count = count;
            this.color = color;
        }

        public Node(LogConstructorElement element) {
            super(element);
        }

        public Node(InstanceConstructorElement element) {
            super(element);
        }

        /**
         * Asks the current transaction's change manager for the value at this index instead of
         * reading the field. The graph builders and persistAndReadObjects use get and set.
         */
        Object get(int index) {
            Transaction transaction = Transaction.current();
            return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
        }

        <T> T get(int index, Class<T> type) {
            // Class.cast throws ClassCastException when the value is not of the given type and
            // lets null through.
            return type.cast(get(index));
        }

        void set(int index, Object value) {
            Transaction transaction = Transaction.current();
            _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
        }

        @Override
        public int _ln_getFieldCount() {
            // Eight fields, one per entry in FIELD_NAMES.
            return FIELD_NAMES.length;
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            // count is boxed to Integer. An index outside 0 to 7 throws IllegalStateException.
            switch (index) {
                case NAME: return name;
                case COUNT: return count;
                case COLOR: return color;
                case ITEMS: return items;
                case TAGS: return tags;
                case PROPS: return props;
                case CHILDREN: return children;
                case NEXT: return next;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void _ln_setFieldValue(int index, Object value) {
            // Unboxing means that a null value for count throws NullPointerException. The
            // unchecked casts accept any List, Set or Map.
            switch (index) {
                case NAME: name = (String) value; return;
                case COUNT: count = (Integer) value; return;
                case COLOR: color = (Color) value; return;
                case ITEMS: items = (List<Object>) value; return;
                case TAGS: tags = (Set<Object>) value; return;
                case PROPS: props = (Map<Object, Object>) value; return;
                case CHILDREN: children = (Node[]) value; return;
                case NEXT: next = (Node) value; return;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        public String _ln_getFieldName(int index) {
            // Indexes FIELD_NAMES directly, so an index outside 0 to 7 throws
            // ArrayIndexOutOfBoundsException and not IllegalStateException.
            return FIELD_NAMES[index];
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            // No Node field is swapped.
            return false;
        }
    }

    /**
     * An older shape of TestRoot: title instead of name, an extra field and no other.
     */
    public static class Legacy extends DefaultPersistentObject {

        /**
         * These initializers are the values the migration test starts from: title old, value 1 and
         * dropped x.
         */
        private String title = "old";
        private int value = 1;
        private String dropped = "x";

        Legacy() {
        }

        public Legacy(LogConstructorElement element) {
            super(element);
        }

        public Legacy(InstanceConstructorElement element) {
            super(element);
        }

        @Override
        public int _ln_getFieldCount() {
            // Matches the three indices 0 to 2 used by both switches and by _ln_getFieldName.
            return 3;
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            switch (index) {
                case 0: return title;
                case 1: return value;
                case 2: return dropped;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        public void _ln_setFieldValue(int index, Object fieldValue) {
            switch (index) {
                case 0: title = (String) fieldValue; return;
                case 1: value = (Integer) fieldValue; return;
                case 2: dropped = (String) fieldValue; return;
                default: throw new IllegalStateException("unknown field index: " + index);
            }
        }

        @Override
        public String _ln_getFieldName(int index) {
            // Builds the name array on every call; an index outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return new String[] {"title", "value", "dropped"}[index];
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            return false;
        }
    }
}
