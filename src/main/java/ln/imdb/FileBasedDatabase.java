/*
 * Keeps a database in one directory on disk. The configuration file is rewritten whenever the load
 * behaviour or configuration changes. Each module is a FileBasedModuleIMDB whose base folder is
 * named by the encoded module ID. Renaming a module moves that folder together with its revision
 * record. Optimizing writes an intermediate snapshot per module and commits it.
 */
package ln.imdb;

import com.lucanet.base.crypto.Password;

import java.io.File;
import java.io.IOException;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.imdb.serialize.DatabaseVersionChecker;
import ln.imdb.string.ModelKey;
import ln.imdb.underthehood.InternalFileModuleIMDB;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A database in a folder: its configuration in database.config and one folder per module, named
 * by the module ID.
 */
public class FileBasedDatabase extends AbstractDatabase {

	private final File directory;
	private final DatabaseVersionChecker databaseVersionChecker;

	private FileBasedDatabase(DatabaseConfig config, ModelKey modelKey, File directory, DatabaseVersionChecker databaseVersionChecker, Password encryptionKey) {
		super(config, modelKey, encryptionKey);
		this.directory = directory;
		this.databaseVersionChecker = databaseVersionChecker;
	}

	/**
	 * Creates the directory when needed and writes the initial configuration at once, with MANUAL
	 * load behaviour. createExisting can then open the directory later.
	 */
	static FileBasedDatabase createNew(ModelKey modelKey, File directory, DatabaseType databaseType, DatabaseVersionChecker databaseVersionChecker, Password encryptionKey)
			throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("could not create database directory " + directory);
		}
		FileBasedDatabase database = new FileBasedDatabase(new DatabaseConfig(DatabaseStates.LoadBehaviour.MANUAL, databaseType), modelKey, directory,
				databaseVersionChecker, encryptionKey);
		database.saveConfig();
		return database;
	}

	/**
	 * Fails when the directory is missing. Otherwise the configuration is read from the directory
	 * instead of being created.
	 */
	static FileBasedDatabase createExisting(ModelKey modelKey, File directory, DatabaseVersionChecker databaseVersionChecker, Password encryptionKey) throws DatabaseException {
		if (!directory.isDirectory()) {
			throw new DatabaseException(UIText.textDE("Das Datenbankverzeichnis '%1' konnte nicht gefunden werden!").param("%1", Text.safeValueOf(directory.getAbsolutePath())).build());
		}
		return new FileBasedDatabase(DatabaseConfigIO.loadConfig(directory), modelKey, directory, databaseVersionChecker, encryptionKey);
	}

	public DatabaseVersionChecker getDatabaseVersionChecker() {
		return databaseVersionChecker;
	}

	/**
	 * A read-only database never has changes to write.
	 */
	boolean isNothingToWrite() {
		// optimize returns at once when this is true, so a read-only database never gets new
		// snapshot files.
		return isReadOnly();
	}

	@Override
	public void setLoadBehaviour(@NotNull DatabaseStates.LoadBehaviour loadBehaviour) throws IOException {
		// The file is saved after the superclass call, so it holds the new value. If saving
		// throws, the change has already been made in memory.
		super.setLoadBehaviour(loadBehaviour);
		saveConfig();
	}

	@Override
	public void initConfig(@NotNull LNElement element) throws IOException {
		super.initConfig(element);
		saveConfig();
	}

	private void saveConfig() throws IOException {
		DatabaseConfigIO.saveConfig(directory, getConfig().getXMLElement());
	}

	private File getModuleDirectory(Int32 moduleID) {
		// Module folders sit directly in the database directory, each named by the module ID's
		// encoded form.
		return new File(directory, moduleID.encode());
	}

	@Override
	protected @NotNull ModuleIMDB createNewIMDB(ThreadPool threadPool, Int32 moduleID, ClassLoaderDelegate classLoaderDelegate, int timeoutMS) {
		return FileBasedModuleIMDB.create(threadPool, getModuleDirectory(moduleID), classLoaderDelegate, moduleID, this, timeoutMS);
	}

	@Override
	protected @NotNull ModuleIMDB createExistingIMDB(ThreadPool threadPool, Int32 moduleID, Password encryptionKey, int timeoutMS) {
		// The key parameter is not passed on. The module always reads the key from this database
		// through getEncryptionKey.
		return FileBasedModuleIMDB.createWithoutDelegate(threadPool, getModuleDirectory(moduleID), moduleID, this, timeoutMS);
	}

	/**
	 * Moves the module's folder and its recorded revision to the new ID.
	 */
	@Override
	protected boolean prepareRenameIMDB(Int32 moduleID, Int32 newModuleID) throws DatabaseException {
		File newDirectory = getModuleDirectory(newModuleID);
		// An existing target, or a directory rename that fails, returns false before anything else
		// changes. Only after the move are the module's base directory and revision record
		// updated.
		if (newDirectory.exists() || !getModuleDirectory(moduleID).renameTo(newDirectory)) {
			return false;
		}
		((InternalFileModuleIMDB) getIMDB(moduleID)).setNewBaseDir(newDirectory);
		RevisionRoot.renameRevision(getRevisionIMDB(), moduleID, newModuleID);
		return true;
	}

	/**
	 * Writes an intermediate snapshot of every module, which also compacts its LNIDs, and makes it
	 * the current one. A read-only database is left as it is.
	 */
	@Override
	public void optimize(@NotNull ExecutionOption option) throws DatabaseException, TimeoutException, InterruptedException {
		if (isNothingToWrite()) {
			return;
		}
		// Modules are handled one after another. A module busy with another admin action gets null
		// from createIntermediateSnapshot and is left as it is.
		for (ModuleIMDB module : getIMDBs(true)) {
			FileBasedModuleIMDB fileModule = (FileBasedModuleIMDB) module;
			FileModuleIMDB.ImdbSnapshot snapshot = fileModule.createIntermediateSnapshot(option);
			if (snapshot != null) {
				fileModule.commitSnapshot(snapshot);
			}
		}
	}
}
