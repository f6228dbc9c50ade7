package com.britelin.xsltc.output;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
 * Base class of the XSLT result handlers. It produces no output on its own:
 * it collects the pending start tag with its attributes, keeps track of the
 * namespaces in scope and passes the resulting events to the emit methods,
 * which subclasses override.
 */

public class ResultHandler {

  /** The next ResultHandler in the chain. */
  public final ResultHandler next;

  /**
   * The sentinel entry has a null prefix and a null uri, so the no-namespace default counts as
   * declared and unqualified elements get no xmlns attribute.
   */
  public ResultHandler(ResultHandler next) {
    this.next = next;
    this.namespaces = NULL_ENTRY;
  }

  /** The namespace URI of namespace declarations. */
  static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

  /**
   * Gets the standard "prefix:name" name qualifier, or just "name"
   * for the default namespace.
   *
   * @param prefix The namespace prefix, or null for default namespace qualifier
   * @param name the local tag/attr name
   *
   * @return The name or qualified name
   */
  public static String qname(String prefix, String name) {
    // For example qname("xsl", "template") gives "xsl:template" and qname(null, "p") gives "p".
    if (prefix == null)
      return name;
    else
      return new StringBuffer().append(prefix).append(':').append(name).toString();
  }

  // methods to be overridden

  /** Signals that a document is being produced. */
  public void processStartDocument() throws TransformerException {
  }

  /** Signals that the document end has been reached. */
  public void processEndDocument() throws TransformerException {
  }

  // methods to be overridden in specialised result handlers

  /** Emits the start tag of an element that gets content. */
  protected void emitStartElement(
      String uri,
      String localName,
      String qname,
      String[] attributes,
      int attributeCount)
    throws TransformerException {
  }

  /** Emits an element without content. */
  protected void emitElement(
      String uri,
      String localName,
      String qname,
      String[] attributes,
      int attributeCount)
    throws TransformerException {
  }

  protected void emitEndElement() throws TransformerException {
  }

  protected void emitCdata(String text) throws TransformerException {
  }

  protected void emitComment(String text) throws TransformerException {
  }

  protected void emitPi(String target, String data) throws TransformerException {
  }

  protected void emitCharacters(String text) throws TransformerException {
  }

  protected void emitCharArray(char[] buffer, int offset, int length)
    throws TransformerException {
    emitCharacters(new String(buffer, offset, length));
  }

  protected void emitCharacter(String text, char code)
    throws TransformerException {
    emitCharacters(text);
  }

  protected void emitRawCharacters(String text) throws TransformerException {
  }

  // Namespace stack infrastructure

  /** Namespace declarations in scope. */
  private NamespaceEntry namespaces;

  /** String representing an undeclared namespace prefix. */
  private static final String UNDECLARED_MARKER = "  UNDECLARED  ";

  /** Static empty stack entry for the initial namespaces element. */
  private static final NamespaceEntry NULL_ENTRY = new NamespaceEntry(null, null, null);

  /** Pushes a namespace declaration on the stack. */
  private final void pushNamespace(String prefix, String uri) {
    namespaces = new NamespaceEntry(namespaces, prefix, uri);
  }

  /** Retrieves in-scope prefix for specified uri. */
  private final String getPrefix(String uri) {
    // Matches by reference, so a uri must be interned (or the same instance) to be found. The
    // newest entry wins, which is how inner scopes shadow outer ones.
    NamespaceEntry ns = namespaces;
    while (ns != null) {
      if (ns.uri == uri) return ns.prefix;
      ns = ns.next;
    }
    return UNDECLARED_MARKER;
  }

  /** Retrieves in-scope uri for specified prefix. */
  private final String getUri(String prefix) {
    // Also a reference comparison; a null prefix stands for the default namespace.
    NamespaceEntry ns = namespaces;
    while (ns != null) {
      if (ns.prefix == prefix) return ns.uri;
      ns = ns.next;
    }
    return UNDECLARED_MARKER;
  }

  /** A linked list representing the element namespaces stack. */
  static final class NamespaceEntry {
    NamespaceEntry next;
    String prefix;
    String uri;
    
    NamespaceEntry(NamespaceEntry next, String prefix,String uri) {
      this.next = next;
      this.prefix = prefix;
      this.uri = uri;
    }
  }


  // -- object stack

  /** Stack saving the namespace scope of the open elements. */
  private Object[] stack = new Object[8];

  /** The counted stack position. */
  private int stackSize;

  /** Grows the stack and pushes the object. */
  private final void pushObject(Object object) {
    // push has already moved stackSize past the end before its store failed, so it is reset to the
    // old length. Growth is by half: 8, 12, 18, 27.
    int len = stackSize = stack.length;
    Object[] newStack = new Object[len + (len >> 1)];
    System.arraycopy(stack, 0, newStack, 0, stackSize);
    stack = newStack;
    stack[stackSize++] = object;
  }

  final void push(Object object) {
    try {
      // When the array is full, the store throws after stackSize was incremented; pushObject
      // corrects the count and grows the array.
      stack[stackSize++] = object;
    } catch (Exception ex) { // IndexOutOfBounds
      pushObject(object);
    }
  }

  final Object popObject() {
    return stack[--stackSize];
  }

  /**
   * Clears the popped slot so the saved scope is no longer referenced from the stack.
   */
  final Object popObjectAndClear() {
    try {
      return stack[--stackSize];
    } finally {
      stack[stackSize] = null;
    }
  }

  // -- rest of infrastructure

  /** URI of the element to be added. */
  private String elementUri;

  /** Prefix of the element to be added. */
  private String elementPrefix;

  /** Local name of the element to be added; null if no start tag is pending. */
  private String elementLocalName;

  /** Counter for generated prefix names. */
  private int prefixCounter;

  /**
   * The only time the start tag is surely complete is when we add content,
   * create a child element or flush the document. Emits the pending start
   * tag, if any.
   */
  private final void flushStartElement() throws TransformerException {
    // The element prefix is resolved before the attribute check because it may add an xmlns
    // attribute, which then counts in attributeCount.
    if (elementLocalName != null) {
      // emit start tag.
      // ensure any namespace declarations referenced are emitted
      String qname = resolvePrefix(elementUri, elementPrefix);
      // ensure that all namespaces used by attributes are emitted.
      if (attributeCount > 0)
        declareUndeclaredPrefixes();
      // write the tag out.
      emitStartElement(
        elementUri,
        elementLocalName,
        qname(qname, elementLocalName),
        attributes,
        attributeCount);
      // and prepare for next element
      attributeCount = 0;
      // Clearing the name ends the pending tag, so later attributes are ignored and endElement
      // emits an end tag instead of an empty element.
      elementLocalName = null;
    }
  }

  /**
   * resolves a namespace prefix to match the prefix in scope. Any prefix that
   * matches is OK.
   */
  private final String resolvePrefix(String uri, String prefix) {
    // quick search for in-scope prefix
    String ns = getPrefix(uri);
    // if found, use it
    if (ns != UNDECLARED_MARKER) {
      // Any prefix already bound to the uri is reused, even if it differs from the requested one.
      return ns;
    }
    // ensure there isn't a match for the prefix already.
    // if so create a new one
    if (getUri(prefix) != UNDECLARED_MARKER) {
      // the prefix exists but with a different uri
      // create a new namespace prefix
      if (prefix == null) {
        // the default namespace is redeclared.
        prefix = null;
      } else {
        // arbitrary namespace, generate a new name
        StringBuffer sb = new StringBuffer();
        // Generated prefixes are ns0, ns1, and so on. They are interned so later reference
        // comparisons find them.
        sb.append("ns");
        sb.append(prefixCounter++);
        prefix = sb.toString().intern();
      }
    }
    // make the namespace declaration
    pushNamespace(prefix, uri);
    // The declaration value is an empty string for a null uri, while the scope entry pushed above
    // keeps null.
    uri = (uri == null) ? "" : uri;
    if (prefix == null) {
      // default namespace.
      addOrUpdateAttribute(XMLNS_URI, null, "xmlns", uri);
    } else {
      addOrUpdateAttribute(XMLNS_URI, "xmlns", prefix, uri);
    }
    // This is the prefix used in the element name; null means the default namespace.
    return prefix;
  }

  /**
   * Ensures that all the prefixes used by the attributes are defined.
   * Checks to see if there is an attribute with a prefix not defined by a
   * namespace declaration.  If there is it creates one
   */
  private final void declareUndeclaredPrefixes() throws TransformerException {
    // Each attribute takes four entries. The count can grow during the loop as declarations are
    // added, but those carry XMLNS_URI and are skipped.
    for (int attr = 0; attr < attributeCount; attr += 4) {
      String uri = attributes[attr + 0];
      String prefix = attributes[attr + 1];
      // skip xml-prefixed attributes and namespace declarations
      if (prefix != "xml" && uri != XMLNS_URI) {
        // An attribute without a uri is written unprefixed. One with a uri needs a prefix, since
        // the default namespace does not apply to attributes.
        if (uri != null) {
          String rs = getPrefix(uri);
          // does the prefix match?
          if (rs == UNDECLARED_MARKER || rs == null) {
            // does it already exist
            if (getUri(prefix) != UNDECLARED_MARKER || prefix == null) {
              // create a new namespace prefix
              StringBuffer sb = new StringBuffer();
              sb.append("ns");
              sb.append(prefixCounter++);
              rs = sb.toString().intern();
            } else {
              rs = prefix;
            }
            prefix = rs;
            pushNamespace(prefix, uri);
            addOrUpdateAttribute(XMLNS_URI, "xmlns", prefix, uri);
          } else {
            prefix = rs;
          }
        } else {
          prefix = null;
        }
        // The stored prefix is rewritten so the emitted name matches the in-scope declaration.
        attributes[attr + 1] = prefix;
      }
    }
  }

  /**
   * Starts an element; its start tag is emitted once its attributes are
   * complete.
   *
   * @param uri The element's namespace URI.
   */
  public void startElement(String uri, String prefix, String localName)
    throws TransformerException {
    // The parent's pending start tag is emitted first, since a child shows the parent has content.
    flushStartElement();
    // Saves the current scope. endElement restores it, dropping the declarations made for this
    // element and its attributes.
    push(namespaces);
    elementUri = uri;
    elementPrefix = prefix;
    elementLocalName = localName;
  }

  /**
   * Emits the end element.
   */
  public void endElement() throws TransformerException {
    // A start tag that is still pending means no content was added. The element is then emitted
    // empty, and emitEndElement is not called.
    if (elementLocalName != null) {
      // the tag is now complete.
      // ensure that any namespace declarations referenced are emitted
      String qname = resolvePrefix(elementUri, elementPrefix);
      // ensure that all namespaces used by attributes are emitted.
      if (attributeCount > 0)
        declareUndeclaredPrefixes();
      // and emit the whole element
      emitElement(
        elementUri,
        elementLocalName,
        qname(qname, elementLocalName),
        attributes,
        attributeCount);
      // and prepare for next element
      attributeCount = 0;
      elementLocalName = null;
    } else {
      emitEndElement();
    }
    // restore the namespace scope at end tag
    namespaces = (NamespaceEntry) popObjectAndClear();
  }

  /**
   * Pending attributes of the start tag, four entries each: uri, prefix,
   * local name and value.
   */
  protected String[] attributes = new String[24];

  /**
   * Number of used entries in attributes (four per attribute).
   */
  protected int attributeCount;

  /**
   * Adds a non-namespaced attribute record to the collection, or updates
   * the value of an existing one.
   *
   * @param localName The local name of the attribute to be added or updated.
   * @param value The new value of the attribute.
   */
  private final void addLocalAttribute(String localName, String value) {
    // Works on local copies; this.attributes and this.attributeCount are written back when the
    // array grows and at the end.
    int attributeCount = this.attributeCount;
    String[] attributes = this.attributes;
    for (int i = 2; i < attributeCount; i += 4) {
      // Matches by reference on the local name and a null uri. An existing attribute only has its
      // value replaced.
      if (attributes[i] == localName && attributes[i - 2] == null) {
        attributes[i + 1] = value;
        return;
      }
    }
    // no prefix/uri matches the tag/value
    // check the extent of the array,
    if (attributeCount == attributes.length) {
      // The array length stays a multiple of four (24, 48, 96), so a full array is found by
      // equality and one record always fits after doubling.
      attributes = new String[attributeCount << 1];
      System.arraycopy(this.attributes, 0, attributes, 0, attributeCount);
      this.attributes = attributes;
    }
    // ensure we set prefix = null as we mark this property.
    attributes[attributeCount++] = null;
    attributes[attributeCount++] = null;
    attributes[attributeCount++] = localName;
    attributes[attributeCount++] = value;
    this.attributeCount = attributeCount;
  }

  /**
   * Adds an attribute record to the collection.
   *
   * An existing attribute with the same uri and local name gets the new
   * value. An existing namespace declaration with a different value is kept,
   * and the new value is declared again under a generated prefix.
   *
   * @param uri
   *            The uri of the attribute.
   * @param prefix
   *            The prefix of the attribute.
   * @param localName
   *            The local name of the attribute.
   * @param value The attribute value
   */
  private final void addOrUpdateAttribute(
    String uri,
    String prefix,
    String localName,
    String value) {
    int attributeCount = this.attributeCount;
    String[] attributes = this.attributes;
    // search for a possible attribute or namespace declaration to replace
    for (int i = 2; i < attributeCount; i += 4) {
      // Matches by local name and uri only, by reference; the prefix is not compared.
      if (attributes[i] == localName && attributes[i - 2] == uri) {
        // already generated or an attribute namespace declaration
        if (localName == "xmlns") {
          // is this a namespace declaration
          if (!attributes[i + 1].equals(value)) {
            // the declaration is different.  re-add it as a different name
            addOrUpdateAttribute(
              uri,
              "xmlns",
              new StringBuffer().append("ns").append(prefixCounter++)
                                        .toString().intern(),
              value);
          }
        } else if (prefix == "xmlns") {
          // is this a namespace declaration
          if (!attributes[i + 1].equals(value)) {
            // the declaration is different.  re-add it as a different name
            addOrUpdateAttribute(
              uri,
              "xmlns",
              new StringBuffer().append("ns").append(prefixCounter++)
                                        .toString().intern(),
              value);
          }
        } else {
          // A plain attribute keeps its position and takes the new value.
          attributes[i + 1] = value;
        }
        // the attribute has been resolved so return
        return;
      }
    }
    // check the extent of the array,
    if (attributeCount == attributes.length) {
      attributes = new String[attributeCount << 1];
      System.arraycopy(this.attributes, 0, attributes, 0, attributeCount);
      this.attributes = attributes;
    }
    attributes[attributeCount++] = uri;
    attributes[attributeCount++] = prefix;
    attributes[attributeCount++] = localName;
    attributes[attributeCount++] = value;
    this.attributeCount = attributeCount;
  }

  /**
   * Returns null for an empty string, otherwise returns the interned string.
   */
  static String emptyToNull(String str) {
    // A null string throws NullPointerException here. Interning lets the result be compared by
    // reference in the namespace lookups.
    if (str.length() == 0)
      return null;
    else
      return str.intern();
  }

  /**
   * Adds an attribute to the pending start tag. Namespace declarations also
   * enter the namespace scope. Ignored when no start tag is pending.
   */

  public void addAttribute(String uri, String prefix, String localName,
      String value) {
    // ignore if tag closed
    if (elementLocalName != null) {
      // Compared by reference. A declaration arrives either as prefix "xmlns" with the declared
      // prefix as local name, or as local name "xmlns" for the default namespace, and it enters
      // scope before being stored.
      if (prefix == "xmlns") {
        pushNamespace(localName, emptyToNull(value));
      } else if (localName == "xmlns") {
        pushNamespace(null, emptyToNull(value));
      }
      addOrUpdateAttribute(uri, prefix, localName, value);
    }
  }

  /**
   * Adds an attribute without namespace to the pending start tag.
   *
   * @param localName
   *            The local name of the attribute
   * @param value the value of the attribute
   */
  public void addAttribute(String localName, String value) {
    // ignore if tag closed
    if (elementLocalName != null) {
      addLocalAttribute(localName, value);
    }
  }

  /**
   * Write a cdata node.
   */
  public void cdata(String text) throws TransformerException {
    flushStartElement();
    emitCdata(text);
  }

  /**
   * Write a comment  node.
   */
  public void comment(String text) throws TransformerException {
    flushStartElement();
    emitComment(text);
  }

  /**
   * Writes character data.
   */
  public void characters(String text) throws TransformerException {
    flushStartElement();
    emitCharacters(text);
  }

  /**
   * Writes character data from a buffer.
   */
  public void characters(char[] buffer, int offset, int len)
    throws TransformerException {
    flushStartElement();
    emitCharArray(buffer, offset, len);
  }

  /**
   * Writes text given together with a character.
   */
  public void characters(String text, char code) throws TransformerException {
    flushStartElement();
    emitCharacter(text, code);
  }

  /**
   * Pushes a string to be emitted as is.
   */
  public void rawCharacters(String text) throws TransformerException {
    flushStartElement();
    emitRawCharacters(text);
  }

  /**
   * Pushes a basic PI node.
   */
  public void pi(String target, String data) throws TransformerException {
    flushStartElement();
    emitPi(target, data);
  }

  /**
   * Copies a node to the result.
   * 
   * @param node
   *            The node to be copied.
   */
  public final void copyNode(XNode node) throws TransformerException {
    // Attributes join the pending start tag and must not flush it; every other node flushes it
    // before being copied.
    if (node.xIsAttribute()) {
      copyAttribute(node);
    } else {
      flushStartElement();
      copyNodeOfType(node);
    }
  }

  // ---- the methods

  /** Method to copy children of a node in document order */
  private final void copyChildren(XNode node) throws TransformerException {
    XNode child;
    XNodeIterator ci = node.xchildren();
    try {
      while ((child = ci.next()) != null) {
        copyNodeOfType(child);
      }
    } finally {
      // Released in finally so the iterator is released even when copying throws.
      ci.release();
    }
  }

  /** Copies an attribute onto the attribute stream */
  private final void copyAttribute(XNode node) {
    addAttribute(
      node.xNamespaceURI(),
      node.xPrefix(),
      node.xLocalName(),
      node.getNodeValue());
  }

  protected void copyNodeOfType(XNode node) throws TransformerException {
    // A null node and node types not listed here, such as entity references, are ignored.
    if (node != null) {
      switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        copyElement(node);
        break;
      case Node.ATTRIBUTE_NODE:
        copyAttribute(node);
        break;
      case Node.TEXT_NODE:
        characters(node.getNodeValue());
        break;
      case Node.CDATA_SECTION_NODE:
        cdata(node.getNodeValue());
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        pi(node.getNodeName(), node.getNodeValue());
        break;
      case Node.COMMENT_NODE:
        comment(node.getNodeValue());
        break;

      // A document or fragment adds no node of its own; only its children are copied.
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        copyChildren(node);
        break;
      }
    }
  }

  protected void copyElement(XNode node) throws TransformerException {
    startElement(node.xNamespaceURI(), node.xPrefix(), node.xLocalName());
    XNode att;
    // here we iterate thru the attributes
    XNodeIterator ai = node.xattributes();
    try {
      // Attributes are added before copyChildren so they land in the still-pending start tag.
      while ((att = ai.next()) != null) {
        copyAttribute(att);
      }
    } finally {
      ai.release();
    }
    copyChildren(node);
    endElement();
  }

  public final ResultHandler pop() {
    return next;
  }

}
