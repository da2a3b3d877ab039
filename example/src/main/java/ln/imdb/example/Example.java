/*
 * Creating and reopening use the same name, version checker and password. Every read and write of
 * objects runs as an access through the base module's executor, which supplies the transaction
 * that DatabaseAccess.current() and the getters of Book and Library read from.
 */
package ln.imdb.example;

import com.lucanet.base.crypto.Password;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Name;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseFactory;
import ln.imdb.DatabaseType;
import ln.imdb.ExecutionOption;
import ln.imdb.FileModuleIMDB;
import ln.imdb.ModuleIMDB;
import ln.imdb.ReadAccess;
import ln.imdb.WriteAccess;
import ln.imdb.serialize.DatabaseVersionChecker;

/**
 * Creates a file-based database in the folder named on the command line, writes a few books,
 * releases the database, opens and loads it again and prints the books it reads back.
 */
public final class Example {

    /**
     * These three values are used both to create the database and to open it again.
     */
    private static final Name NAME = Name.valueOf("library");
    private static final DatabaseVersionChecker VERSION = DatabaseVersionChecker.createDefault("1");
    private static final Password PASSWORD = Password.of("example password".toCharArray());

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <new database folder>");
            System.exit(2);
        }
        File folder = new File(args[0]);
        // folder.list() returns null for a folder that does not exist or is not a directory. Such
        // a path passes this check, and only an existing folder with entries is refused.
        String[] content = folder.list();
        if (content != null && content.length > 0) {
            System.err.println("the folder " + folder + " is not empty");
            System.exit(2);
        }

        // The initializer sets the root while the new module is still in creation, before
        // initialization is finished and before any access runs.
        Database database = DatabaseFactory.createNewFileBasedDatabase(NAME, folder, ThreadPool.getInstance(),
                imdb -> imdb.setRoot(new Library()), DatabaseType.WRITE, VERSION, PASSWORD);
        // All three books are added in one write access, so they are committed together.
        database.getBaseIMDB().getDatabaseAccessExecutor().execute(WriteAccess.createWriteAccess("add books", () -> {
            List<Book> books = ((Library) DatabaseAccess.current().getRoot()).getBooks();
            books.add(new Book("The Hobbit", 1937));
            books.add(new Book("Dune", 1965));
            books.add(new Book("Neuromancer", 1984));
        }));
        // WAITING lets running transactions end before the objects are dropped, so the write above
        // is finished before the folder is opened again.
        database.release(ExecutionOption.WAITING);

        Database reopened = DatabaseFactory.getFileBasedDatabase(NAME, folder, ThreadPool.getInstance(), VERSION, PASSWORD);
        // A module opened from existing files starts NOT_LOADED, so it is loaded before any
        // access. The cast is needed because load belongs to the file based module.
        ModuleIMDB base = reopened.getBaseIMDB();
        ((FileModuleIMDB) base).load(-1);
        // The executor returns the access result as Object, hence the cast to List when printing.
        Object lines = base.getDatabaseAccessExecutor().execute(ReadAccess.createReadAccess("list books", () -> {
            List<String> result = new ArrayList<>();
            for (Book book : ((Library) DatabaseAccess.current().getRoot()).getBooks()) {
                result.add(book.getTitle() + " (" + book.getYear() + ")");
            }
            return result;
        }));
        System.out.println("Read back from " + folder + ":");
        ((List<?>) lines).forEach(line -> System.out.println("  " + line));
        reopened.release(ExecutionOption.WAITING);
    }
}
