package com.britelin.xsltc.objectmodel;

import org.w3c.dom.Node;

/**
 * Notation information for the DTD of an XML document. This is not a DOM node.
 */
public class Notation
{
    /**
     * Returns the type of node which this node represents.
     */
    public short getNodeType() { return Node.NOTATION_NODE; }

    /**
     * name backs both getName and getNotationName.
     */
    private String name;
    private String publicId;
    private String systemId;

    public String getPublicId() {
        return publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getName() {
        return name;
    }

    /**
     * Same value as getName.
     */
    public String getNotationName() {
        return name;
    }
}
