package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XSource;

import java.util.HashMap;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The document node of a parsed tree, which also holds the tree's text buffer and numbers its
 * nodes in document order.
 */
public class DocumentRoot extends ChunkedText {

  /**
   * The source made for this document by the XSource factories that ModelInitializer registers.
   */
  XSource source;

  private DocTypeNode doctype;

  /** id -> ElementNode */
  private final HashMap ids = new HashMap();

  public DocumentRoot() {
    // The root is its own owner, so that appendChild can number the nodes added to it.
    setOwnerDocument(this);
    source = XSource.Factory.newSource(this);
  }

  public short getNodeType() {
    return Node.DOCUMENT_NODE;
  }

  public String getNodeName() {
    return "#document";
  }

  /**
   * A document has no owner document.
   */
  public org.w3c.dom.Document getOwnerDocument() {
    return null;
  }

  void setDoctype(DocTypeNode doctype) {
    this.doctype = doctype;
  }

  public DocumentType getDoctype() {
    return doctype;
  }

  void registerId(String id, ElementNode element) {
    registerElement(id, element);
  }

  void registerElement(String id, ElementNode element) {
    ids.put(id, element);
  }

  public Element getElementById(String elementId) {
    return (Element) ids.get(elementId);
  }

  public Element getDocumentElement() {
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        return (Element) n;
    return null;
  }
}
