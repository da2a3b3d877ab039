/*
 * Shared helpers and one basic test for transient databases. createDatabase builds a writable
 * database whose root is named "root" with value 1. read and write wrap their code in a named
 * access and run it through the module's access executor; read hands back the callable's result.
 * The test checks that a committed write is visible, and that a write which throws keeps none of
 * its changes.
 */
package ln.imdb;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class TransientDatabaseTest {

    public static Database createDatabase(String name) throws Exception {
        return DatabaseFactory.createTransientDatabase(new ModelKey(Name.valueOf(name)), ThreadPool.getInstance(),
                imdb -> imdb.setRoot(new TestRoot("root", 1)), DatabaseType.WRITE);
    }

    public static Object read(ModuleIMDB imdb, java.util.concurrent.Callable<?> callable) throws Exception {
        // Returns whatever the callable returned inside the read access.
        return imdb.getDatabaseAccessExecutor().execute(ReadAccess.createReadAccess("read", callable));
    }

    public static void write(ModuleIMDB imdb, DatabaseAccess.Executable executable) throws Exception {
        imdb.getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("write", executable));
    }

    @Test
    void writeCommitsAndFailingWriteLeavesOldValue() throws Exception {
        ModuleIMDB imdb = createDatabase("accesses").getBaseIMDB();

        write(imdb, () -> ((TestRoot) DatabaseAccess.current().getRoot()).setValue(2));
        assertEquals(2, read(imdb, () -> ((TestRoot) DatabaseAccess.current().getRoot()).getValue()));

        // The IllegalStateException thrown inside the access reaches the caller wrapped as a
        // DatabaseAccessException.
        assertThrows(DatabaseAccessException.class, () -> write(imdb, () -> {
            ((TestRoot) DatabaseAccess.current().getRoot()).setValue(3);
            throw new IllegalStateException("fails");
        }));
        // The value 3 was set before the throw, yet the stored value is still 2.
        assertEquals(2, read(imdb, () -> ((TestRoot) DatabaseAccess.current().getRoot()).getValue()));
    }
}
