package ln.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in for the base library's XML reader, on top of the JDK's DOM parser. The stream holds one
 * document, so there is one complete element to read: its root.
 */
public class XMLReader {

    private final InputStream in;
    private boolean rootRead;

    public XMLReader(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the document's root element with all its attributes and child elements the first
     * time, null after that.
     *
     * @throws IOException if reading fails or the stream is not well-formed XML
     */
    public LNElement getCompleteNext() throws IOException {
        if (rootRead) {
            return null;
        }
        rootRead = true;
        try {
            return toLNElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private static LNElement toLNElement(Element element) {
        LNElement result = new LNElement(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.addChild(toLNElement((Element) child));
            }
        }
        return result;
    }
}
