/*
 * Reads a database's version record from a stream and passes the decoded text to a subclass check.
 * The record is a length read with HessianCompression.readNextLong, followed by that many bytes
 * decoded as UTF-8. The public check reads the record and then calls the protected check, which
 * decides whether the version is accepted.
 */
package ln.imdb.serialize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import ln.base_data.text.Name;
import ln.base_util.HessianCompression;
import ln.imdb.DatabaseException;
import ln.imdb.module.ModuleKey;

public abstract class AbstractVersionChecker implements DatabaseVersionChecker {

	/** {@inheritDoc} */
	@Override
	public final void check(final InputStream inputStream, final ModuleKey moduleKey) throws IOException, DatabaseException {
		check(moduleKey, readVersionString(inputStream, moduleKey));
	}

	protected abstract void check(ModuleKey moduleKey, String version) throws DatabaseException;

	private String readVersionString(final InputStream inputStream, final ModuleKey moduleKey) throws IOException, DatabaseException {
		// Lengths from 0 to 1000 are accepted; a missing length (EOF) or one outside that range
		// becomes a DatabaseException.
		final int MAX_DATABASE_VERSION_LENGTH = 1000;
		final long length;
		try {
			length = HessianCompression.readNextLong(inputStream);
		} catch (final EOFException eof) {
			throw new DatabaseException(Name.safeValueOf("should not happen: no version information for database '" + moduleKey + "' found"), eof);
		}
		// Checked before allocating, so a corrupted length cannot cause a huge or negative array
		// allocation.
		if (length < 0 || length > MAX_DATABASE_VERSION_LENGTH) {
			throw new DatabaseException(Name.safeValueOf("should not happen: no version information for database '" + moduleKey + "' found"));
		}
		final byte[] content = new byte[(int) length];
		try {
			// Bytes are read one at a time. For a length of 5 over a stream holding only 3 bytes,
			// the fourth read returns -1 and an EOFException escapes as an IOException.
			for (int i = 0; i < content.length; i = i + 1) {
				final int read = inputStream.read();
				if (read < 0) {
					throw new EOFException();
				}
				content[i] = (byte) read;
			}
		} catch (final EOFException eof) {
			throw passThroughEof(eof);
		}
		return new String(content, "utf-8");
	}

	private static EOFException passThroughEof(final EOFException eof) {
		return eof;
	}
}
