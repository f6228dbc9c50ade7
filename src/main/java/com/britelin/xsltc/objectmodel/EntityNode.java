/*
 * Holds the name, notation name and public and system identifiers of a DTD entity declaration and
 * returns them through the DOM Entity getters; all other DOM operations come from the unsupported
 * base class.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.Entity;

/**
 * Entity information for the DTD of an XML document.
 */
public class EntityNode
    extends UnsupportedNode
    implements Entity
{
    String publicId;
    String systemId;
    String notationName;    
    String nodeName;

    EntityNode(String name, String notationName, 
               String publicId, String systemId)
    {
        this.publicId = publicId; this.systemId = systemId;
        this.notationName = notationName; 
        this. nodeName = name;
    }

    public String getNodeName () { return nodeName; }
    public String getPublicId() { return publicId; }    
    public String getSystemId() { return systemId; }
    public String getNotationName() { return notationName; }
}
