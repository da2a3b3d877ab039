package ln.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the base library's XML element: a name, attributes in the order they were set,
 * and child elements. Text content is not modelled; nobody uses it.
 */
public class LNElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<LNElement> children = new ArrayList<>();

    public LNElement(String name) {
        this.name = name;
    }

    /**
     * An element marked as the top of a streamed document. This stand-in treats it like any
     * other element: {@link LNXMLStreamWriter#startDocument} writes its start tag and
     * {@link LNXMLStreamWriter#endDocument} its children and end tag.
     */
    public LNElement(String name, boolean streamed) {
        this(name);
    }

    /**
     * Sets or replaces an attribute.
     */
    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    /**
     * Returns the first child element with that name, or null.
     */
    public LNElement getChild(String childName) {
        for (LNElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(LNElement child) {
        children.add(child);
    }

    String name() {
        return name;
    }

    Map<String, String> attributes() {
        return attributes;
    }

    List<LNElement> children() {
        return children;
    }
}
