/*
 * Represents a document type declaration node that also serves as its own NamedNodeMap of
 * entities. Entities live in a Hashtable keyed by node name and can be fetched only by name: the
 * indexed, namespace and removal operations return null or zero, and no notations are kept.
 */
package com.britelin.xsltc.objectmodel;

import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocTypeNode extends SiblingNode implements DocumentType,NamedNodeMap
{
  private String name;

  private String publicId;

  private String systemId;

  private String internalSubset;

  /**
   * Filled by OMBuilder.unparsedEntityDecl through getEntities().setNamedItem.
   */
  Hashtable entities = new Hashtable ();

  DocTypeNode(DocumentRoot doc,String name) {
    super(doc);
    this.name = name;
  }

  DocTypeNode(DocumentRoot doc,String name,String publicId,String systemId) {
    super(doc);
    this.name = name;
    this.systemId = systemId;
    this.publicId = publicId;
  }
    
  public short getNodeType () { return Node.DOCUMENT_TYPE_NODE; }

  public String getNodeName() { return name; }

  public String getName() { return name; }

  public String getLocalName() { return name; }

  public NamedNodeMap getEntities() { return this; }

  public NamedNodeMap getNotations() { return null; }

  public String getPublicId() { return publicId; }
  public String getSystemId() { return systemId; }

  public String getInternalSubset() { return internalSubset; }
    
  // NamedNodeMap of the entities, keyed by node name
  public Node getNamedItem(String name) {
    return (Node)entities.get(name);
  }

  /**
   * An entry with the same node name is replaced, and null is returned even then; a null node name
   * makes Hashtable throw NullPointerException.
   */
  public Node setNamedItem(Node arg) throws DOMException
  {
    entities.put(arg.getNodeName(),arg);
    return null;
  }
  public Node removeNamedItem(String name) throws DOMException {return null;}
  public Node item(int index) { return null; }
  public int getLength() { return 0; }

  public Node getNamedItemNS(String namespaceURI, String localName)
  { return null; }

  public Node setNamedItemNS(Node arg) throws DOMException {return null;}

  public Node removeNamedItemNS(String namespaceURI, String localName)
  throws DOMException {return null;}
}
