package ln.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in for the base library's XML document writer, on top of the JDK's StAX writer. The
 * document is UTF-8 and has one top element; its children may be added between
 * {@link #startDocument} and {@link #endDocument}.
 */
public class LNXMLStreamWriter {

    private final OutputStream out;
    private final XMLStreamWriter writer;
    private LNElement top;

    public LNXMLStreamWriter(OutputStream out) throws LNXMLStreamException {
        this.out = out;
        try {
            this.writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
        } catch (XMLStreamException e) {
            throw new LNXMLStreamException(e);
        }
    }

    /**
     * Writes the XML declaration and the start tag (with attributes) of the top element.
     */
    public void startDocument(LNElement topElement) throws LNXMLStreamException {
        top = topElement;
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(topElement.name());
            writeAttributes(topElement);
        } catch (XMLStreamException e) {
            throw new LNXMLStreamException(e);
        }
    }

    /**
     * Writes the top element's children with their subtrees, closes the top element and flushes.
     *
     * @param closeStream whether to close the underlying stream too
     */
    public void endDocument(boolean closeStream) throws LNXMLStreamException {
        try {
            for (LNElement child : top.children()) {
                writeElement(child);
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            writer.close();
            if (closeStream) {
                out.close();
            }
        } catch (XMLStreamException | IOException e) {
            throw new LNXMLStreamException(e);
        }
    }

    private void writeElement(LNElement element) throws XMLStreamException {
        if (element.children().isEmpty()) {
            writer.writeEmptyElement(element.name());
            writeAttributes(element);
            return;
        }
        writer.writeStartElement(element.name());
        writeAttributes(element);
        for (LNElement child : element.children()) {
            writeElement(child);
        }
        writer.writeEndElement();
    }

    private void writeAttributes(LNElement element) throws XMLStreamException {
        for (Map.Entry<String, String> attribute : element.attributes().entrySet()) {
            writer.writeAttribute(attribute.getKey(), attribute.getValue());
        }
    }
}
