/*
 * Opens the source module's full-text database for writing on first request and keeps it for later
 * calls. Closing shuts the writer and forgets the instance, so the next request opens it again.
 * Nothing is synchronized.
 */
package ln.imdb;

import java.io.IOException;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.search.FullTextDatabase;

public class TransactionStreamHandler {
    private final FileBasedModuleIMDB source;
    private FullTextDatabase fullTextDatabase;

    TransactionStreamHandler(FileBasedModuleIMDB source) {
        this.source = source;
    }

    public FullTextDatabase getFullTextDatabase() throws IOException {
        try {
            if (fullTextDatabase == null) {
                this.fullTextDatabase = source.getFullTextDatabase();
                // If opening throws, the catch below resets the field, so a half-opened instance
                // is never returned by a later call.
                fullTextDatabase.openForWriting();
            }
        } catch (IOException ioException) {
            // not kept, so the next call opens it again
            this.fullTextDatabase = null;
            throw ioException;
        }
        return fullTextDatabase;
    }

    void closeFullTextDatabase() {
        if (fullTextDatabase != null) {
            try {
                fullTextDatabase.closeWriter();
            } catch (IOException ioException) {
                // Close errors are logged and not thrown, and the field is cleared either way.
                Logger.fatal(Text.valueOf("error while closing full text database."), ioException);
            }
            fullTextDatabase = null;
        }
    }

}
