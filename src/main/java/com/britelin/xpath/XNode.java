package com.britelin.xpath;

import org.w3c.dom.Node;

/**
 * A node of the XPath data model, seen through the DOM Node interface too. Names given by
 * xLocalName, xNamespaceURI and xPrefix are interned, and the name tests compare them with ==.
 */
public abstract class XNode implements Node {

  /**
   * The source of this node's document.
   */
  public abstract XSource xsource();

  /**
   * The XPath parent: an attribute's parent is its element; null at the root.
   */
  public abstract XNode xparent();

  /**
   * The siblings of this node, without the node itself: preceding ones (nearest first) if reverse
   * is set, else following ones. With checkFirstLast the walk starts at the far end instead.
   */
  public abstract XNodeIterator xsiblings(long signature, boolean reverse, boolean checkFirstLast);

  public XNodeIterator xchildren() {
    return XNodeIterator.EMPTY;
  }

  /**
   * The children, last first if reverse is set. Nothing is returned when the descendants lack a
   * bit of mask; a mask of 0 accepts all.
   */
  public XNodeIterator xchildren(long mask, boolean reverse) {
    return XNodeIterator.EMPTY;
  }

  /**
   * The attributes, namespace declarations included.
   */
  public XNodeIterator xattributes() {
    return XNodeIterator.EMPTY;
  }

  public XNode xattribute(String namespaceURI, String localName) {
    return null;
  }

  /**
   * The XPath string-value.
   */
  public String xstring() {
    switch (getNodeType()) {
    case ELEMENT_NODE:
    case DOCUMENT_NODE:
    case DOCUMENT_FRAGMENT_NODE:
      return xstring(this);
    default:
      String value = getNodeValue();
      return value == null ? "" : value;
    }
  }

  /**
   * The text of all text descendants of n, in document order.
   */
  public static String xstring(XNode n) {
    StringBuffer sb = new StringBuffer();
    appendText(n, sb);
    return sb.toString();
  }

  private static void appendText(XNode n, StringBuffer sb) {
    XNodeIterator i = n.xchildren();
    try {
      XNode child;
      while ((child = i.next()) != null) {
        short type = child.getNodeType();
        if (type == TEXT_NODE || type == CDATA_SECTION_NODE)
          sb.append(child.xstring());
        else if (type == ELEMENT_NODE)
          appendText(child, sb);
      }
    } finally {
      i.release();
    }
  }

  /**
   * Name bits of this node and its descendants; 0 when not known.
   */
  public long xsignature() {
    return 0;
  }

  public boolean xIsElement() {
    return false;
  }

  /**
   * True for attributes, but not for namespace declarations.
   */
  public boolean xIsAttribute() {
    return false;
  }

  public boolean xIsNamespace() {
    return false;
  }

  public boolean xIsElementWithExpandedName(String namespaceURI, String localName) {
    return false;
  }

  public boolean xIsAttributeWithExpandedName(String namespaceURI, String localName) {
    return false;
  }

  public String xLocalName() {
    return null;
  }

  public String xNamespaceURI() {
    return null;
  }

  public String xPrefix() {
    return null;
  }

  /**
   * Hands the children to the visitor; true as soon as the visitor returns true.
   */
  public boolean acceptChildVisitor(long mask, XNodeVisitor visitor, boolean reverse) {
    return xchildren(mask, reverse).accept(visitor);
  }
}
