/*
 * Defines how a database's stored version is verified. EMPTY consumes the version record but
 * accepts any value, while Default requires the stored text to equal a fixed expected version.
 */
package ln.imdb.serialize;

import java.io.IOException;
import java.io.InputStream;

import ln.base_data.text.Name;
import ln.imdb.DatabaseException;
import ln.imdb.module.ModuleKey;

public interface DatabaseVersionChecker {

	public static final DatabaseVersionChecker EMPTY = new AbstractVersionChecker() {

		@Override
		protected void check(final ModuleKey moduleKey, final String version) {
			// nothing
		}

		@Override
		public String getVersion() {
			return "";
		}

	};

	void check(InputStream inputStream, ModuleKey moduleKey) throws IOException, DatabaseException;

	String getVersion();

	static DatabaseVersionChecker createDefault(final String expectedVersion) {
		return new Default(expectedVersion);
	}

	public static class Default extends AbstractVersionChecker {

		private final String expectedVersion;

		public Default(final String version) {
			expectedVersion = version;
		}

		@Override
		public void check(final ModuleKey moduleKey, final String databaseVersion) throws DatabaseException {
			// Exact, case-sensitive String comparison; a null expected version makes equals return
			// false, so the check throws DatabaseException.
			if (!databaseVersion.equals(expectedVersion)) {
				throw new DatabaseException(Name.safeValueOf("should not happen: wrong version of database '" + moduleKey + "': databaseVersion = " + databaseVersion + " vs. expectedVersion = " + expectedVersion));
			}
		}

		@Override
		public String getVersion() {
			// Returns the version given at construction, not the one read from a stream.
			return expectedVersion;
		}
	}
}
