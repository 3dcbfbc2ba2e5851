package com.me.opmanager.extranet.utils.common;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML helpers of the data exchange. A Properties node is &lt;tag&gt; with one child
 * &lt;Property name=".." value=".."/&gt; per entry, so attributes set on the node itself stay apart
 * from the properties.
 */
public class XmlParseUtil {
    public static Document createNewDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // Wrapped unchecked so that callers need no throws clause. This happens only when the
            // default factory cannot be configured.
            throw new IllegalStateException(e);
        }
    }

    public static Element createNodeFromProperties(Properties props, String tag) {
        // Each call makes a new document. The element is not appended to it, so the document has
        // no root and createDocElement can adopt the element without copying.
        Document doc = createNewDocument();
        Element elt = doc.createElement(tag);
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            Element prop = doc.createElement("Property");
            prop.setAttribute("name", String.valueOf(e.getKey()));
            // Entries added through put with non-String objects are written as their toString
            // text.
            prop.setAttribute("value", String.valueOf(e.getValue()));
            elt.appendChild(prop);
        }
        return elt;
    }

    /** The properties of a node made by createNodeFromProperties. */
    public static Properties getProperties(Element elt) {
        Properties props = new Properties();
        // Only direct children named Property are read. A missing attribute gives "", and a
        // repeated name keeps the last value.
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Property".equals(n.getNodeName())) {
                props.setProperty(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
            }
        }
        return props;
    }

    public static Properties loadAttributes(Element elt) {
        Properties props = new Properties();
        NamedNodeMap attrs = elt.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            // Only the element's own attributes are read, not its Property children.
            props.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return props;
    }

    /** The element as the root of a document: itself if its document has no root yet, else a copy in a new document. */
    public static Element createDocElement(Element elt) {
        Document doc = elt.getOwnerDocument();
        // A document allows one root element, and appending an attached node would move it. In
        // both cases a deep copy goes into a new document instead.
        if (doc.getDocumentElement() != null || elt.getParentNode() != null) {
            doc = createNewDocument();
            // The caller's element is left as it is; the copy is what gets returned.
            elt = (Element) doc.importNode(elt, true);
        }
        doc.appendChild(elt);
        return elt;
    }

    /** The first child element; null when there is none. */
    public static Element getFirstChild(Element elt) {
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element getXmlDocument(File file) throws Exception {
        return getXmlDocument(file, false);
    }

    /** The root element of the file; without validation the DTD is not read. */
    public static Element getXmlDocument(File file, boolean validate) throws Exception {
        return parse(file, validate).getDocumentElement();
    }

    /** The system identifier of the file's DOCTYPE; null when it has none. */
    public static String getDTDName(File file) throws Exception {
        // Parses the whole file without loading the DTD; only the DOCTYPE declaration is read.
        DocumentType type = parse(file, false).getDoctype();
        return type == null ? null : type.getSystemId();
    }

    private static Document parse(File file, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        if (!validate) {
            // Without this feature a non-validating parse still fetches the external DTD named by
            // the DOCTYPE. setFeature throws if the parser does not know the feature.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(file);
    }
}
