package ln.imdb;

import com.lucanet.base.crypto.Password;

import java.io.File;
import java.io.IOException;

import ln.base_concurrency.ThreadPool;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.imdb.serialize.DatabaseVersionChecker;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

/**
 * Creates file based and transient databases.
 */
public class DatabaseFactory {
	public interface ModuleInitializer {
		void initModule(@NotNull ModuleIMDB imdb) throws Exception;
	}

	/**
	 * This method is used to create a new file based database.
	 *
	 * @param modelKey        modelKey of the {@code Database}
	 * @param databaseDir     File where the database should be created
	 * @param threadPool      the thread pool used by the created IMDBs
	 * @param moduleInit      initializes the base module
	 * @param databaseType    the type of the database
	 * @param databaseVersion an implementation of the {@code DatabaseVersionChecker}
	 * @param key             - the key for the encryption of this db
	 * @return the {@code Database}
	 * @throws WrongCharacterException   if there are wrong characters or wrong length for the {@code ModelKey} or {@code key}
	 * @throws IOException               if an error happend while creating the database files
	 * @throws TimeoutException          if it took too long to initialize the modules
	 * @throws DatabaseAccessException   if something goes wrong while creating IMDB
	 * @throws DatabaseException         if another exception occurs in the persistent implementation
	 */
	@NotNull
	public static Database createNewFileBasedDatabase(@NotNull Name modelKey, @NotNull File databaseDir, @NotNull ThreadPool threadPool,
	                                                  final @NotNull ModuleInitializer moduleInit, @NotNull DatabaseType databaseType,
	                                                  DatabaseVersionChecker databaseVersion, @NotNull Password key)
			throws WrongCharacterException, IOException, TimeoutException, DatabaseAccessException, DatabaseException {
		// The name is rebuilt as a ModelKey, which may throw WrongCharacterException.
		Database database = FileBasedDatabase.createNew(new ModelKey(Name.safeValueOf(modelKey.stringValue())), databaseDir, databaseType, databaseVersion, key);

		// The revision module is created and initialized with a RevisionRoot before the base
		// module. Each IMDB is initialized before the next one is created.
		database.createNewIMDBAndAdd(threadPool, ClassLoaderDelegate.DEFAULT, ModuleIMDB.REVISION_MODULE_ID);
		DatabaseFactory.initializeModule(imdb -> imdb.setRoot(new RevisionRoot()), database.getRevisionIMDB());

		database.createNewIMDBAndAdd(threadPool, ClassLoaderDelegate.DEFAULT, ModuleIMDB.BASE_MODULE_ID);
		DatabaseFactory.initializeModule(moduleInit, database.getBaseIMDB());

		return database;
	}

	/**
	 * @param modelKey        the model key of the Database that should be loaded
	 * @param databaseDir     the {@code File} object where the database files are saved in
	 * @param threadPool      the thread pool used by the loaded IMDBs
	 * @param databaseVersion an implementation of the {@code DatabaseVersionChecker}
	 * @param key             - the key for the encryption of this db
	 * @return the {@code Database} object of the found database
	 * @throws WrongCharacterException   if there are wrong characters or wrong length in the {@code ModelKey} or {@code key}
	 * @throws DatabaseException         if the files are not as expected or do not exist
	 */
	@NotNull
	public static Database getFileBasedDatabase(@NotNull Name modelKey, @NotNull File databaseDir, @NotNull ThreadPool threadPool,
	                                            @NotNull DatabaseVersionChecker databaseVersion, @NotNull Password key)
			throws WrongCharacterException, DatabaseException {
		if (!new File(databaseDir, ModuleIMDB.BASE_MODULE_ID.encode()).isDirectory()) {
			throw new DatabaseException(Name.safeValueOf("no database found in database dir " + databaseDir));
		}
		FileBasedDatabase database = FileBasedDatabase.createExisting(
				new ModelKey(Name.safeValueOf(modelKey.stringValue())), databaseDir, databaseVersion, key);
		// Only subdirectories are considered. listFiles returns null when the path is not a
		// readable directory.
		File[] moduleDirs = databaseDir.listFiles(File::isDirectory);
		if(moduleDirs == null) {
			throw new DatabaseException(Name.safeValueOf("no imdb directories found in database dir " + databaseDir));
		} else {
			for(int i = 0; i < moduleDirs.length; ++i) {
				File moduleDir = moduleDirs[i];
				// where deleted modules are kept (FileBasedModuleIMDB.delete)
				if (moduleDir.getName().equals("backup")) {
					continue;
				}

				try {
					// Every other subdirectory must be named with an integer IMDB id, for example "0".
					// Any other name aborts loading with a DatabaseException. IMDBs are added in
					// listFiles order, which is unspecified.
					int imdbId = Integer.parseInt(moduleDir.getName());
					database.createExistingIMDBAndAdd(threadPool, Int32.valueOf(imdbId));
				} catch (NumberFormatException e) {
					throw new DatabaseException(Name.safeValueOf("invalid imdb dir found in database dir " + databaseDir));
				}
			}

			return database;
		}
	}

	/**
	 * A transient database gets only the base module and no revision module.
	 */
	public static Database createTransientDatabase(@NotNull ModelKey modelKey, @NotNull ThreadPool threadPool, final @NotNull ModuleInitializer moduleInit,
	                                               @NotNull DatabaseType databaseType)
			throws IOException, TimeoutException, DatabaseAccessException, DatabaseException {
		Database database = TransientDatabase.create(modelKey, databaseType);
		database.createNewIMDBAndAdd(threadPool, ClassLoaderDelegate.DEFAULT, ModuleIMDB.BASE_MODULE_ID);
		DatabaseFactory.initializeModule(moduleInit, database.getBaseIMDB());
		return database;
	}

	/**
	 * The initializer runs inside a DirectWriteAccess on the module's executor.
	 * initializationFinished is reached only if that access returns without throwing.
	 */
	private static void initializeModule(@NotNull ModuleInitializer moduleInit, @NotNull ModuleIMDB module)
			throws DatabaseException, TimeoutException, DatabaseAccessException, IOException {
		module.getDatabaseAccessExecutor().execute(new DirectWriteAccess("initModuleIMDB") {
			@Override
			protected void execute() throws Exception {
				moduleInit.initModule(module);
			}
		});
		module.initializationFinished();
	}
}
