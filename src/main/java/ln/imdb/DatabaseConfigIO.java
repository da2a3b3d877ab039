/*
 * Reads and writes a database's settings as XML in a file named database.config inside a given
 * directory. Saving wraps the config element in a top element named by the caller and turns XML
 * stream errors into IOException. Loading builds a DatabaseConfig from the file's element, falls
 * back to a default config when the file is missing, and throws IllegalStateException on I/O
 * errors.
 */
package ln.imdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.xml.LNElement;
import ln.xml.LNXMLStreamException;
import ln.xml.LNXMLStreamWriter;
import ln.xml.XMLReader;

final class DatabaseConfigIO {

	static void saveConfig(File directory, LNElement config) throws IOException {
		writeXml(configFile(directory), config, "Config");
	}

	static DatabaseConfig loadConfig(File directory) {
		LNElement configElement = readXml(configFile(directory));
		// Null comes from readXml when the file is absent, or when the reader returns no element.
		// Both cases yield a default config.
		if (configElement != null) {
			return new DatabaseConfig(configElement);
		} else {
			return new DatabaseConfig();
		}
	}

	private static File configFile(File directory) {
		return new File(directory, "database.config");
	}


	private static void writeXml(File file, LNElement config, String topElementName) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			LNXMLStreamWriter writer = new LNXMLStreamWriter(out);
			LNElement topElement = new LNElement(topElementName, true);
			writer.startDocument(topElement);
			topElement.addChild(config);
			// The document is ended inside the try block, before the stream is closed.
			writer.endDocument(true);
		} catch (LNXMLStreamException e) {
			throw new IOException(e);
		}
	}

	private static LNElement readXml(File file) {
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				XMLReader reader = new XMLReader(in);
				return reader.getCompleteNext();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// A missing file is only logged. readXml then returns null, and loadConfig falls back
			// to defaults.
			Logger.fatal(Text.safeValueOf("no config found at " + file));
		}
		return null;
	}

}
