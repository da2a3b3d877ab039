package ln.imdb.persistent;

import java.io.IOException;

import ln.imdb.Revision;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.snapshot.api.Transient;

/**
 * Provides write back functionality for persistent objects.
 *
 * @param <E> type of persistent object
 */
@Transient
public interface ChangeManager<E> {

	/**
	 * flushes all changes associated with the given object to the database during the coordinated pending commit phase of
	 * the transaction.
	 *
	 * @param persistentObject persisted Object
	 */
	public void writeToDatabase(E persistentObject, Revision revision);

	/**
	 * discards the changes associated with the given object for the given revision.
	 *
	 * @param persistentObject persisted Object
	 */
	public void clearChanges(E persistentObject, Revision revision);

	/**
	 * Counterpart of apply: writes the object to a log handler; with delta its changes in the
	 * handler's revision, otherwise its full state.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void fillLog(E persistentObject, WriteLogHandler logHandler, boolean delta)
			throws IOException;

	/**
	 * Reads back through a ReadLogHandler; IOException from the handler passes to the caller.
	 */
	public void apply(E persistentObject, ReadLogHandler logHandler, boolean delta)
			throws IOException;
}
