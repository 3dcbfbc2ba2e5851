// Stand-in for the host's XML utility: a namespace-unaware DocumentBuilder with DTDs and external entities disabled; an element written out as text.
package com.adventnet.me.opmanager.server.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtil {
    public static String xmlToString(org.w3c.dom.Element element) throws javax.xml.transform.TransformerException {
        java.io.StringWriter out = new java.io.StringWriter();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(element), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    public static DocumentBuilder getSafeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder();
    }

    public static org.w3c.dom.Document parseXML(java.io.File file) throws Exception {
        return getSafeDocumentBuilder().parse(file);
    }
}
