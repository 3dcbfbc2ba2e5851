// Stand-in for the host's XML tree node: a name, an attribute table and child nodes (used for bulk topology-delete notices).
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode {
    private final String nodeName;
    private final Hashtable attributes = new Hashtable();
    private final Vector childNodes = new Vector();

    public XMLNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Hashtable getAttributeList() {
        return attributes;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Vector getChildNodes() {
        return childNodes;
    }

    public void addChildNode(XMLNode child) {
        childNodes.add(child);
    }
}
