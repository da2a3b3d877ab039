/*
 * Declares the internal file-level module contract: writable snapshot and transaction index/data
 * files, the transaction stream handler, a way to switch the base directory, the encryption key,
 * and a renaming chunk size.
 */
package ln.imdb.underthehood;

import com.lucanet.base.crypto.Password;

import java.io.File;

import ln.imdb.FileModuleIMDB;
import ln.imdb.TransactionStreamHandler;

import org.jetbrains.annotations.NotNull;

public interface InternalFileModuleIMDB extends FileModuleIMDB {

    @NotNull File getWritableSnapshotIndexFile(final boolean temporary);

    @NotNull File getWritableSnapshotDataFile(final boolean temporary);

    @NotNull File getWritableTransactionIndexFile();

    @NotNull File getWritableTransactionDataFile();

    @NotNull File getWritableSnapshotIndexFile();

    @NotNull File getWritableSnapshotDataFile();

    // file related:

    @NotNull TransactionStreamHandler getTransactionStreamHandler();

    void setNewBaseDir(final File newBaseDir);

    Password getEncryptionKey();

    int getRenamingChunkSize();

}
