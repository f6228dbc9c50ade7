package com.britelin.xsltc.output;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Result handler that builds DOM nodes of a document under a given node.
 * Text is buffered and added as a single text node before the next node.
 */
public class DomResultHandler extends ResultHandler {

  /** DOM output root. */
  public Document document;

  /** Node in DOM to add new nodes to. */
  public Node currentNode;

  public DomResultHandler(ResultHandler next, Document document,
      Node currentNode) {
    super(next);
    this.document = document;
    this.currentNode = currentNode;
  }

  /**
   * Writes out the current characters and resets element text.
   */
  private void flushText() {
    if (pendingText != null) {
      currentNode.appendChild(document.createTextNode(pendingText));
      pendingText = null;
    }
  }

  // ---- the methods

  public void copyNodeOfType(XNode node) {
    // Copies the whole subtree with importNode instead of the start-tag machinery. Attributes are
    // set only when the current node is an element; otherwise they are dropped. Of a document or
    // fragment only the children are copied. Buffered text goes first, to keep the order.
    flushText();
    if (node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      XNodeIterator children = node.xchildren();
      for (XNode child = children.next(); child != null; child = children.next())
        copyNodeOfType(child);
      children.release();
    } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        Element elem = (Element) currentNode;
        Attr attr = (Attr) document.importNode(node, true);
        // attributes created without namespace support have no local name
        String localName = attr.getLocalName();
        // An attribute without a local name is set with the non-namespace method.
        if (localName == null) {
          elem.setAttributeNode(attr);
        } else {
          elem.setAttributeNodeNS(attr);
        }
      }
    } else {
      currentNode.appendChild(document.importNode(node, true));
    }

  }

  // ---- DOM specific methods

  public void processStartDocument() {
  }

  /** Appends the remaining text at document end. */
  public void processEndDocument() {
    // append any remaining text
    if (pendingText != null) {
      // Text still buffered at document end is appended as the last child.
      currentNode.appendChild(document.createTextNode(pendingText));
    }
  }

  public void emitStartElement(String uri, String localName, String qname,
                               String[] attributes, int attributeCount) {
    // Buffered text is appended first so it stays before the new element.
    flushText();
    // create the element with its qualified name
    Element elem = document.createElementNS(uri, qname);
    // set the attributes collected for the start tag
    for (int i = 0; i < attributeCount; i += 4) {
      elem.setAttributeNS(attributes[i], qname(attributes[i + 1], attributes[i + 2]),
          attributes[i + 3]);
    }
    currentNode.appendChild(elem);
    // Later nodes go inside the element until emitEndElement moves back to its parent.
    currentNode = elem;
  }

  protected void emitElement(String uri, String localName, String qname,
                             String[] attributes, int attributeCount)
    throws TransformerException {
    // make element and add to current branch
    flushText();
    // create the element with its qualified name
    Element elem = document.createElementNS(uri, qname);
    // set the attributes collected for the start tag
    for (int i = 0; i < attributeCount; i += 4) {
      elem.setAttributeNS(attributes[i], qname(attributes[i + 1], attributes[i + 2]),
          attributes[i + 3]);
    }
    // currentNode is not changed, since an empty element gets no children and no emitEndElement
    // call.
    currentNode.appendChild(elem);
  }

  protected void emitEndElement() throws TransformerException {
    flushText();
    currentNode = currentNode.getParentNode();
  }

  public void emitCdata(String text) {
    flushText();
    currentNode.appendChild(document.createCDATASection(text));
  }

  public void emitComment(String text) {
    flushText();
    currentNode.appendChild(document.createComment(text));
  }

  public void emitPi(String target, String data) {
    flushText();
    currentNode.appendChild(document.createProcessingInstruction(target,
        data));
  }

  /**
   * Pending text. Characters accumulate here before being added to the DOM
   * as one text node.
   */
  String pendingText;

  /**
   * Final, so the base emitCharArray and emitCharacter also buffer here.
   */
  protected final void emitCharacters(String text)
      throws TransformerException {
    // now append the text onto the pending text.
    if (pendingText == null) {
      pendingText = text;
    } else {
      pendingText = new StringBuffer().append(pendingText).append(text).toString();
    }
  }

  protected void emitRawCharacters(String text) throws TransformerException {
    // enclose the text in processing instructions that disable output escaping
    emitPi("javax.xml.transform.disable-output-escaping", "");
    // The first emitPi has already flushed the buffered text, so this text node stays separate,
    // between the two instructions.
    currentNode.appendChild(document.createTextNode(text));
    emitPi("javax.xml.transform.enable-output-escaping", "");
  }

}
