/*
 * Describes a module IMDB backed by files: a key mapping file, snapshots that each pair a log file
 * with an index file and list further transaction file pairs, and a full-text search handler.
 * Loading targets a revision with an optional logger; the one-argument load passes an empty
 * logger. getDatabase narrows the return type to FileBasedDatabase.
 */
package ln.imdb;

import com.lucanet.base.collection.list.IList;

import java.io.File;
import java.util.Optional;

import ln.imdb.search.FullTextDatabase;
import ln.imdb.util.IMDBLoadLogger;

import org.jetbrains.annotations.NotNull;

public interface FileModuleIMDB extends ModuleIMDB {
    Optional<IMDBLoadLogger> NO_LOAD_LOGGER = Optional.empty();

    /**
     * Comparable so that files can be ordered, matching existingSnapshots being sorted by index.
     */
    interface IndexedFile extends Comparable<IndexedFile> {
        int index();

        @NotNull File file();
    }

    interface IMDBFilePair {
        @NotNull IndexedFile logFile();

        @NotNull IndexedFile indexFile();
    }

    interface ImdbSnapshot {
        @NotNull IMDBFilePair snapshot();

        @NotNull IList<@NotNull IMDBFilePair> transactionList();
    }

    File getKeyMappingFile();

    /**
     * the different files for the log and index files of IMDB snapshots or transactions.
     * Sorted by Index
     */
    @NotNull IList<ImdbSnapshot> existingSnapshots() throws DatabaseException;

    /**
     * @return handler for full text searches
     */
    FullTextDatabase getFullTextDatabase();

    void load(int pRevision, Optional<IMDBLoadLogger> pLogger) throws DatabaseException, TimeoutException;

    default void load(int pRevision) throws DatabaseException, TimeoutException {
        load(pRevision, NO_LOAD_LOGGER);
    }

    @Override
    FileBasedDatabase getDatabase();
}
