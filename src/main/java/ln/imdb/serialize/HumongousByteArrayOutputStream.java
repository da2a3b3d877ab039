/*
 * Collects written bytes in memory and, once they would reach a size limit, moves them to a
 * temporary file and keeps writing there. The mode is derived from fields rather than stored: a
 * non-null memoryStream means memory mode, a set closed flag means closed, and otherwise file
 * mode. Each write first calls spillToFileIfNeeded and then goes to currentStream. transferTo
 * copies everything to a target and then closes, which lets the TempFileProvider discard its file.
 * Public methods synchronize on the instance, so the private helpers run under that lock.
 */
package ln.imdb.serialize;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HumongousByteArrayOutputStream extends OutputStream {

	/**
	 * Threshold in bytes; reaching it triggers the spill, so memory holds at most maxBytesInMemory
	 * - 1 bytes.
	 */
	private final int maxBytesInMemory;

	private @Nullable BufferedOutputStream fileStream;
	private @Nullable ByteArrayOutputStream memoryStream;

	private @NotNull TempFileProvider tempFileProvider;
	/** indicates if this stream is closed. */
	private boolean closed;

	public enum Status {
		HDD_MODE,
		MEMORY_MODE,
		STREAM_CLOSED
	}

	public interface TempFileProvider {
		InputStream createInputStream() throws IOException;
		OutputStream createOutputStream() throws IOException;
		void close() throws IOException;
	}

	public static class DefaultTempFileProvider implements TempFileProvider {

		/**
		 * Created lazily on the first request for either stream, so both streams use the same
		 * file; it stays null if nothing was ever spilled.
		 */
		protected @Nullable File tempFile;

		@Override
		public InputStream createInputStream() throws IOException {
			ensureTempFile();
			assert tempFile != null;
			return new FileInputStream(tempFile);
		}

		File createTempFile() throws IOException {
			return File.createTempFile("streamTempFile", ".tmp");
		}

		@Override
		public OutputStream createOutputStream() throws IOException {
			ensureTempFile();
			assert tempFile != null;
			return new FileOutputStream(tempFile);
		}

		@Override
		public void close() throws IOException {
			// Deletes only a file that was created; Files.delete throws if it is already gone.
			if (tempFile != null) {
				Files.delete(tempFile.toPath());
			}
		}

		private void ensureTempFile() throws IOException {
			if (tempFile == null) {
				tempFile = createTempFile();
			}
		}
	}

	public HumongousByteArrayOutputStream() {
		// 300 MiB, or 314,572,800 bytes, fits in an int.
		this(300 /* MB */ * 1024 * 1024, new DefaultTempFileProvider());
	}

	public HumongousByteArrayOutputStream(final int maxBytesInMemory) {
		this(maxBytesInMemory, new DefaultTempFileProvider());
	}

	public HumongousByteArrayOutputStream(final int maxBytesInMemory, final @NotNull TempFileProvider tempFileProvider) {
		if (maxBytesInMemory <= 0) {
			throw new IllegalArgumentException("maxBytesInMemory must be greater zero");
		}
		this.tempFileProvider = tempFileProvider;
		this.maxBytesInMemory = maxBytesInMemory;
		memoryStream = new ByteArrayOutputStream();
	}

	@Override
	public synchronized void write(final int b) throws IOException {
		spillToFileIfNeeded(1);
		currentStream().write(b);
	}

	@Override
	public synchronized void write(final @NotNull byte[] b) throws IOException {
		spillToFileIfNeeded(b.length);
		currentStream().write(b);
	}

	@Override
	public synchronized void write(final @NotNull byte[] b, final int off, final int len) throws IOException {
		spillToFileIfNeeded(len);
		currentStream().write(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		currentStream().flush();
	}

	@Override
	public synchronized void close() throws IOException {
		// if the stream is already closed, there's nothing to do
		if (closed) {
			return;
		}
		// Set before closing so a repeated close returns at once; the finally still runs the
		// provider close, which deletes the temp file, even if closing the stream throws.
		closed = true;
		// perform actual close of the stream
		try {
			currentStream().close();
		} finally {
			tempFileProvider.close();
		}
		// Clearing both streams makes getOperatingMode report STREAM_CLOSED from now on.
		memoryStream = null;
		fileStream = null;
	}

	/**
	 * Transfers the data from this stream into the passed stream. This also closes this stream,
	 * so upstream users should invoke this method as the last terminal operation on this stream.
	 * After transferring the data to the target stream, this stream will be closed.
	 *
	 * @param targetStream target of the data transfer.
	 *
	 * @throws IOException if something goes wrong.
	 */
	public synchronized void transferTo(final OutputStream targetStream) throws IOException {
		switch (getOperatingMode()) {
			case HDD_MODE -> {
				assert fileStream != null;
				// The file stream is flushed and closed first so every buffered byte is in the
				// file before it is read back through a new input stream.
				fileStream.flush();
				fileStream.close();
				try (InputStream inputStream = tempFileProvider.createInputStream()) {
					inputStream.transferTo(targetStream);
				}
			}
			case MEMORY_MODE -> {
				assert memoryStream != null;
				memoryStream.writeTo(targetStream);
			}
			case STREAM_CLOSED -> throw new IOException("stream already closed!");
		}
		close();
	}

	public synchronized Status getOperatingMode() {
		if (memoryStream != null) {
			return Status.MEMORY_MODE;
		}
		else if (closed) {
			return Status.STREAM_CLOSED;
		} else {
			assert fileStream != null;
			return Status.HDD_MODE;
		}
	}

	private void spillToFileIfNeeded(final int additionalBytes) throws IOException {
		if (getOperatingMode() == Status.HDD_MODE) {
			return; // already spilled to disk
		}
		assert memoryStream != null; // otherwise the stream would be closed
		// Example: with a limit of 10 and 6 bytes held, writing 4 gives 10 >= 10, so the buffer is
		// copied to a file before the write. A single write larger than the limit also spills
		// first.
		if (memoryStream.size() + additionalBytes >= maxBytesInMemory) {
			switchToFile();
		}
	}

	private OutputStream currentStream() {
		if (getOperatingMode() == Status.MEMORY_MODE) {
			assert memoryStream != null;
			return memoryStream;
		} else {
			assert fileStream != null;
			return fileStream;
		}
	}

	private void switchToFile() throws IOException {
		assert memoryStream != null;
		fileStream = new BufferedOutputStream(tempFileProvider.createOutputStream());
		// Buffered bytes are copied before memoryStream is nulled; nulling it is what switches
		// getOperatingMode to HDD_MODE.
		memoryStream.writeTo(fileStream);
		memoryStream = null;
	}

}
