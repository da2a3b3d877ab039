package ln.xml;

/**
 * Stand-in for the base library's error while writing XML.
 */
public class LNXMLStreamException extends Exception {

    private static final long serialVersionUID = 1L;

    public LNXMLStreamException(Throwable cause) {
        super(cause);
    }
}
