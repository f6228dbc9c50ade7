/*
 * Represents one attribute as a DOM Attr in the object model, holding its expanded name, optional
 * prefix and a changeable value. Attributes report no siblings, return an empty sibling iterator
 * and are not tree members. Namespace declarations are told apart by their namespace URI, and
 * getSignature supplies the attribute signature of the name for signature masks.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class AttrNode extends SiblingNode implements Attr 
{
  final ExpandedName expandedName;

  final String prefix;

  private String value;
    
  public String xLocalName() { return expandedName.localName; }
  public String xNamespaceURI() { return expandedName.namespaceURI; }
  public String xPrefix() { return prefix; }

  AttrNode(DocumentRoot doc,ExpandedName name, String prefix, String value) {
    super(doc);
    expandedName = name;
    this.prefix=prefix;
    this.value = value;
  }

  public short getNodeType () { return Node.ATTRIBUTE_NODE; }
    
  /**
   * With prefix "xml" and local name "lang" this yields "xml:lang"; a null prefix yields the bare
   * local name.
   */
  public String getNodeName() {
    return prefix == null ?
      expandedName.localName : prefix + ":" + expandedName.localName;
  }

  public final String getNamespaceURI() {return expandedName.namespaceURI; }
    
  public final String getPrefix() {return prefix;}

  public String getLocalName() { return expandedName.localName; }

  public String getValue() { return value; }

  public String getNodeValue() throws DOMException { return value; }

  public final void setValue(String val) throws DOMException { value=val; }

  public boolean getSpecified() { return true; }
    
  /**
   * The parent is cast, so a parent that is not an Element raises ClassCastException.
   */
  public Element getOwnerElement() { return (Element)getParentNode(); }

  public String getName() { return getNodeName();  }

  public Node getPreviousSibling() { return null; }  // Attributes don't have siblings
  public Node getNextSibling() { return null; }  // Attributes don't have siblings

  /**
   * Only the value is emitted, as character data; the attribute name is not sent.
   */
  public void sendTo(ContentHandler handler) throws SAXException {
    handler.characters(value.toCharArray(),0,value.length());
  }
    
  // XTreeChildren
  public boolean xIsTreeMember() { return false; }
  /**
   * Identity comparison against the literal; it matches because OMBuilder assigns that same
   * interned literal to namespace declarations, which then report false here.
   */
  public boolean xIsAttribute() {
    return expandedName.namespaceURI != "http://www.w3.org/2000/xmlns/";
  }

  /**
   * These name checks compare by identity, so arguments must be the same interned string instances
   * as those stored in the ExpandedName.
   */
  public boolean xHasNamespaceURI(String namespace) {
    return expandedName.namespaceURI == namespace;
  }
  public boolean xHasLocalName(String localName) {
    return expandedName.localName == localName;
  }
  public final boolean xIsAttributeWithExpandedName(String  namespaceURI,
						    String localName)
    { return expandedName.localName == localName &&
	expandedName.namespaceURI == namespaceURI; }


  // XTreeSiblings
  public XNodeIterator xsiblings(long elementSignature, boolean reverse, boolean checkFirstLast) { return XNodeIterator.EMPTY; }
  public boolean acceptSiblingVisitor(long elementSignature, XNodeVisitor visitor, boolean reverse, boolean first) { return false; }
  long getSignature() {
    return expandedName.getAttributeSignature();
  }
}
