package ln.imdb.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import ln.imdb.DatabaseException;
import ln.imdb.DatabaseLoadContext;
import ln.imdb.txn.Transaction;
import ln.imdb.util.TransactionMetaData;

/**
 * The ParallelReadLogHandler is used to process log records contained in an in memory byte array.
 */
public class ParallelReadLogHandler extends ReadLogHandler implements Callable<ParallelReadLogHandler> {

	/**
	 * Creates a ParallelReadLogHandler.
	 *
	 * @param inputStream    An input stream over a byte array is used as the byte stream source.
	 * @param aLoadContext   Used to specify the database load context.
	 * @param aMetaDataChunk Used to specify the transaction meta data.
	 */
	ParallelReadLogHandler(final ByteArrayInputStream inputStream, final DatabaseLoadContext aLoadContext, final TransactionMetaData aMetaDataChunk) {
		super(inputStream, aLoadContext, aMetaDataChunk);
	}

	/**
	 * Processes the log records with the current transaction registered to this thread.
	 *
	 * @throws IOException       If there are errors while reading from the stream.
	 * @throws DatabaseException If a database logic error occurs.
	 */
	@Override
	public ParallelReadLogHandler call() throws IOException, DatabaseException {
		// Transaction registration is per thread, so the worker running this task registers the
		// load context's current transaction before processing.
		Transaction.registerToThread(getLoadContext().getCurrentTxn());
		try {
			processLog();
			// Returning this lets the Future hand back the handler itself.
			return this;
		} finally {
			// Deregisters in finally, so a reused worker thread does not keep the transaction when
			// processing throws.
			Transaction.deRegisterFromThread(getLoadContext().getCurrentTxn());
		}

	}
}
