/*
 * Adapts a node of any W3C DOM to the engine's XNode interface while also exposing every DOM
 * interface on the adapter, each call forwarded to the wrapped node. wrap keeps a weak map from
 * DOM node to view, so a node keeps one live view. The x-navigation methods copy wrapped children,
 * siblings or attributes into a list and hand them out through a small iterator. Local names,
 * prefixes and namespace URIs come back interned for == comparison, and document order comes from
 * XSource.Factory or, failing that, from the nested Source.
 */
package com.britelin.xpath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * The XNode view of a node of another DOM. Every DOM call goes to that node, so changes made
 * through the view change the DOM; nodes given back are views too, and nodes handed in are
 * unwrapped. There is one view per node, so views compare with ==. Child lists, attribute maps
 * and document types are given as the DOM's own objects.
 */
final class DomNode extends XNode implements Element, Attr, Text, Comment, CDATASection,
    ProcessingInstruction, Document, DocumentFragment {

  /**
   * Keys are DOM nodes held weakly. Values are WeakReferences because a view refers strongly to
   * its node, and a strong value would keep its own key from ever being collected.
   */
  private static final WeakHashMap views = new WeakHashMap();

  /**
   * Never a DomNode: wrap hands back an existing view rather than wrapping it again, and it is the
   * only caller of the constructor.
   */
  final Node node;
  /**
   * Filled only on the view of a document; views of other nodes pass xsource on to that view.
   */
  private XSource source;

  private DomNode(Node node) {
    this.node = node;
  }

  static DomNode wrap(Node node) {
    // Null maps to null, so DOM getters with no node to give, such as a missing parent or sibling,
    // pass straight through.
    if (node == null)
      return null;
    if (node instanceof DomNode)
      return (DomNode) node;
    // Lookup and put happen under the map's lock, so two threads wrapping the same node get the
    // same view.
    synchronized (views) {
      WeakReference ref = (WeakReference) views.get(node);
      DomNode view = ref == null ? null : (DomNode) ref.get();
      // A cleared reference means the old view was collected; since no one holds it, a fresh view
      // cannot be compared against it.
      if (view == null)
        views.put(node, new WeakReference(view = new DomNode(node)));
      return view;
    }
  }

  private static Node unwrap(Node node) {
    // Nodes of other DOMs pass through unchanged and null stays null, so a null refChild in
    // insertBefore keeps its DOM meaning of appending.
    return node instanceof DomNode ? ((DomNode) node).node : node;
  }

  private static String intern(String s) {
    return s == null ? null : s.intern();
  }

  // XNode

  public synchronized XSource xsource() {
    // A document is its own owner; any other node sends the call to its owner document's view, so
    // all nodes of one document share one XSource. As the owner is looked up on each call, a node
    // moved to another document follows the new owner.
    Document doc = node.getNodeType() == DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    DomNode owner = wrap(doc);
    if (owner != this)
      return owner.xsource();
    if (source == null) {
      source = XSource.Factory.newSource(doc);
      // When the factory has no source for this DOM, the nested Source, based on
      // compareDocumentPosition, is the fallback.
      if (source == null)
        source = new Source(this);
    }
    return source;
  }

  public XNode xparent() {
    // An attribute has no DOM parent, so its owner element stands in, as XPath needs for the
    // parent of an attribute; getParentNode below keeps the DOM answer.
    return wrap(node.getNodeType() == ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode());
  }

  public XNodeIterator xsiblings(long signature, boolean reverse, boolean checkFirstLast) {
    ArrayList list = new ArrayList();
    // Attributes have no siblings, and document type nodes are skipped. With checkFirstLast each
    // node is put at the front, so the list ends in the opposite order of the walk: following
    // siblings b, c, d come out as d, c, b.
    if (node.getNodeType() != ATTRIBUTE_NODE)
      for (Node n = reverse ? node.getPreviousSibling() : node.getNextSibling(); n != null;
          n = reverse ? n.getPreviousSibling() : n.getNextSibling())
        if (n.getNodeType() != DOCUMENT_TYPE_NODE)
          list.add(checkFirstLast ? 0 : list.size(), wrap(n));
    return iterator(list);
  }

  public XNodeIterator xchildren() {
    return xchildren(0, false);
  }

  public XNodeIterator xchildren(long mask, boolean reverse) {
    ArrayList list = new ArrayList();
    // Children are copied into the list at call time, so the iterator does not see later DOM
    // changes. Doctype nodes are left out, so a document's children are its XPath children.
    if (node.getNodeType() != ATTRIBUTE_NODE)
      for (Node n = reverse ? node.getLastChild() : node.getFirstChild(); n != null;
          n = reverse ? n.getPreviousSibling() : n.getNextSibling())
        if (n.getNodeType() != DOCUMENT_TYPE_NODE)
          list.add(wrap(n));
    return iterator(list);
  }

  public XNodeIterator xattributes() {
    ArrayList list = new ArrayList();
    // Non-elements give a null map and so an empty iterator. Namespace declarations are listed
    // when the DOM keeps them, and xIsAttribute tells them apart.
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++)
      list.add(wrap(attributes.item(i)));
    return iterator(list);
  }

  private static XNodeIterator iterator(final ArrayList list) {
    return new XNodeIterator() {
      int i;

      public XNode next() {
        // Returning null ends iteration once the list is used up.
        return i < list.size() ? (XNode) list.get(i++) : null;
      }
    };
  }

  public XNode xattribute(String namespaceURI, String localName) {
    // Only elements carry attributes; for other node types the answer is null without asking the
    // DOM.
    return node.getNodeType() == ELEMENT_NODE
        ? wrap(((Element) node).getAttributeNodeNS(namespaceURI, localName)) : null;
  }

  public boolean xIsElement() {
    return node.getNodeType() == ELEMENT_NODE;
  }

  public boolean xIsAttribute() {
    // DOM keeps namespace declarations as attribute nodes, but XPath does not count them as
    // attributes, so those in the xmlns namespace are excluded.
    return node.getNodeType() == ATTRIBUTE_NODE && xNamespaceURI() != Step.XMLNS_NS;
  }

  public boolean xIsElementWithExpandedName(String namespaceURI, String localName) {
    // The == tests need interned arguments, such as the fields of an ExpandedName, since
    // xLocalName and xNamespaceURI return interned strings.
    return xIsElement() && xLocalName() == localName && xNamespaceURI() == namespaceURI;
  }

  public boolean xIsAttributeWithExpandedName(String namespaceURI, String localName) {
    return node.getNodeType() == ATTRIBUTE_NODE && xLocalName() == localName
        && xNamespaceURI() == namespaceURI;
  }

  /**
   * A DOM built without namespaces gives no local name; the node name stands for it.
   */
  public String xLocalName() {
    String local = node.getLocalName();
    // For example, element p:a of a DOM built without namespaces gives 'p:a', prefix included, as
    // its local name.
    return intern(local == null ? node.getNodeName() : local);
  }

  public String xNamespaceURI() {
    String uri = node.getNamespaceURI();
    String name = node.getNodeName();
    // Without namespace processing an xmlns or xmlns:p attribute has no namespace URI, so it is
    // given the xmlns namespace here and xIsAttribute still excludes it.
    if (uri == null && node.getNodeType() == ATTRIBUTE_NODE
        && (name.equals("xmlns") || name.startsWith("xmlns:")))
      return Step.XMLNS_NS;
    // An empty URI means no namespace, the same as null.
    return intern(uri == null || uri.length() == 0 ? null : uri);
  }

  public String xPrefix() {
    return intern(node.getPrefix());
  }

  /**
   * Document order from DOM Level 3 compareDocumentPosition.
   */
  static final class Source extends XSource {
    Source(DomNode document) {
      super(document);
    }

    public int compareDocOrder(XNode a, XNode b) {
      if (a == b)
        return 0;
      short position = ((DomNode) a).node.compareDocumentPosition(((DomNode) b).node);
      // Both nodes must be views of a DOM, or the cast throws. -1 means a comes first: b follows a
      // or lies inside it, e.g. a being b's parent gives CONTAINED_BY with FOLLOWING. Any answer
      // without those bits, such as PRECEDING or CONTAINS, gives 1.
      return (position & (Node.DOCUMENT_POSITION_FOLLOWING | Node.DOCUMENT_POSITION_CONTAINED_BY)) != 0 ? -1 : 1;
    }
  }

  // Node

  public String getNodeName() { return node.getNodeName(); }
  public String getNodeValue() { return node.getNodeValue(); }
  public void setNodeValue(String value) { node.setNodeValue(value); }
  public short getNodeType() { return node.getNodeType(); }
  /**
   * Gives the DOM parent, which is null for an attribute, unlike xparent.
   */
  public Node getParentNode() { return wrap(node.getParentNode()); }
  /**
   * Items read from this list are the DOM's own nodes, not views; wrap them to use them as XNodes.
   */
  public NodeList getChildNodes() { return node.getChildNodes(); }
  public Node getFirstChild() { return wrap(node.getFirstChild()); }
  public Node getLastChild() { return wrap(node.getLastChild()); }
  public Node getPreviousSibling() { return wrap(node.getPreviousSibling()); }
  public Node getNextSibling() { return wrap(node.getNextSibling()); }
  public NamedNodeMap getAttributes() { return node.getAttributes(); }
  public Document getOwnerDocument() { return (Document) wrap(node.getOwnerDocument()); }
  /**
   * Views handed in are unwrapped so the DOM receives its own nodes, and the node it returns comes
   * back as a view.
   */
  public Node insertBefore(Node newChild, Node refChild) { return wrap(node.insertBefore(unwrap(newChild), unwrap(refChild))); }
  public Node replaceChild(Node newChild, Node oldChild) { return wrap(node.replaceChild(unwrap(newChild), unwrap(oldChild))); }
  public Node removeChild(Node oldChild) { return wrap(node.removeChild(unwrap(oldChild))); }
  public Node appendChild(Node newChild) { return wrap(node.appendChild(unwrap(newChild))); }
  public boolean hasChildNodes() { return node.hasChildNodes(); }
  /**
   * The clone is a new DOM node and so gets a new view of its own.
   */
  public Node cloneNode(boolean deep) { return wrap(node.cloneNode(deep)); }
  public void normalize() { node.normalize(); }
  public boolean isSupported(String feature, String version) { return node.isSupported(feature, version); }
  public String getNamespaceURI() { return node.getNamespaceURI(); }
  public String getPrefix() { return node.getPrefix(); }
  public void setPrefix(String prefix) { node.setPrefix(prefix); }
  public String getLocalName() { return node.getLocalName(); }
  public boolean hasAttributes() { return node.hasAttributes(); }
  public String getBaseURI() { return node.getBaseURI(); }
  public short compareDocumentPosition(Node other) { return node.compareDocumentPosition(unwrap(other)); }
  public String getTextContent() { return node.getTextContent(); }
  public void setTextContent(String textContent) { node.setTextContent(textContent); }
  /**
   * Unwrapping makes a view and its own node the same node to the DOM.
   */
  public boolean isSameNode(Node other) { return node.isSameNode(unwrap(other)); }
  public String lookupPrefix(String namespaceURI) { return node.lookupPrefix(namespaceURI); }
  public boolean isDefaultNamespace(String namespaceURI) { return node.isDefaultNamespace(namespaceURI); }
  public String lookupNamespaceURI(String prefix) { return node.lookupNamespaceURI(prefix); }
  public boolean isEqualNode(Node arg) { return node.isEqualNode(unwrap(arg)); }
  public Object getFeature(String feature, String version) { return node.getFeature(feature, version); }
  /**
   * User data is stored on the DOM node, so it outlives a view that is collected and made again.
   */
  public Object setUserData(String key, Object data, UserDataHandler handler) { return node.setUserData(key, data, handler); }
  public Object getUserData(String key) { return node.getUserData(key); }

  // Element

  private Element element() { return (Element) node; }
  /**
   * Element methods cast the node, so calling one on a view of another node type throws
   * ClassCastException.
   */
  public String getTagName() { return element().getTagName(); }
  public String getAttribute(String name) { return element().getAttribute(name); }
  public void setAttribute(String name, String value) { element().setAttribute(name, value); }
  public void removeAttribute(String name) { element().removeAttribute(name); }
  public Attr getAttributeNode(String name) { return (Attr) wrap(element().getAttributeNode(name)); }
  public Attr setAttributeNode(Attr newAttr) { return (Attr) wrap(element().setAttributeNode((Attr) unwrap(newAttr))); }
  public Attr removeAttributeNode(Attr oldAttr) { return (Attr) wrap(element().removeAttributeNode((Attr) unwrap(oldAttr))); }
  /**
   * Document and Element both declare this method, so the node type picks which one is called.
   */
  public NodeList getElementsByTagName(String name) { return node.getNodeType() == DOCUMENT_NODE ? ((Document) node).getElementsByTagName(name) : element().getElementsByTagName(name); }
  public String getAttributeNS(String namespaceURI, String localName) { return element().getAttributeNS(namespaceURI, localName); }
  public void setAttributeNS(String namespaceURI, String qualifiedName, String value) { element().setAttributeNS(namespaceURI, qualifiedName, value); }
  public void removeAttributeNS(String namespaceURI, String localName) { element().removeAttributeNS(namespaceURI, localName); }
  public Attr getAttributeNodeNS(String namespaceURI, String localName) { return (Attr) wrap(element().getAttributeNodeNS(namespaceURI, localName)); }
  public Attr setAttributeNodeNS(Attr newAttr) { return (Attr) wrap(element().setAttributeNodeNS((Attr) unwrap(newAttr))); }
  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) { return node.getNodeType() == DOCUMENT_NODE ? ((Document) node).getElementsByTagNameNS(namespaceURI, localName) : element().getElementsByTagNameNS(namespaceURI, localName); }
  public boolean hasAttribute(String name) { return element().hasAttribute(name); }
  public boolean hasAttributeNS(String namespaceURI, String localName) { return element().hasAttributeNS(namespaceURI, localName); }
  /**
   * Attr and Element both declare getSchemaTypeInfo; the node type picks the cast.
   */
  public TypeInfo getSchemaTypeInfo() { return node.getNodeType() == ATTRIBUTE_NODE ? ((Attr) node).getSchemaTypeInfo() : element().getSchemaTypeInfo(); }
  public void setIdAttribute(String name, boolean isId) { element().setIdAttribute(name, isId); }
  public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) { element().setIdAttributeNS(namespaceURI, localName, isId); }
  public void setIdAttributeNode(Attr idAttr, boolean isId) { element().setIdAttributeNode((Attr) unwrap(idAttr), isId); }

  // Attr

  public String getName() { return ((Attr) node).getName(); }
  public boolean getSpecified() { return ((Attr) node).getSpecified(); }
  public String getValue() { return ((Attr) node).getValue(); }
  public void setValue(String value) { ((Attr) node).setValue(value); }
  public Element getOwnerElement() { return (Element) wrap(((Attr) node).getOwnerElement()); }
  public boolean isId() { return ((Attr) node).isId(); }

  // CharacterData, Text and ProcessingInstruction

  public String getData() { return node.getNodeType() == PROCESSING_INSTRUCTION_NODE ? ((ProcessingInstruction) node).getData() : ((CharacterData) node).getData(); }
  /**
   * ProcessingInstruction and CharacterData each declare getData and setData, so the node type
   * picks the interface.
   */
  public void setData(String data) { if (node.getNodeType() == PROCESSING_INSTRUCTION_NODE) ((ProcessingInstruction) node).setData(data); else ((CharacterData) node).setData(data); }
  public int getLength() { return ((CharacterData) node).getLength(); }
  public String substringData(int offset, int count) { return ((CharacterData) node).substringData(offset, count); }
  public void appendData(String arg) { ((CharacterData) node).appendData(arg); }
  public void insertData(int offset, String arg) { ((CharacterData) node).insertData(offset, arg); }
  public void deleteData(int offset, int count) { ((CharacterData) node).deleteData(offset, count); }
  public void replaceData(int offset, int count, String arg) { ((CharacterData) node).replaceData(offset, count, arg); }
  /**
   * The view keeps the first part; the new node holding the rest is wrapped.
   */
  public Text splitText(int offset) { return (Text) wrap(((Text) node).splitText(offset)); }
  public boolean isElementContentWhitespace() { return ((Text) node).isElementContentWhitespace(); }
  public String getWholeText() { return ((Text) node).getWholeText(); }
  public Text replaceWholeText(String content) { return (Text) wrap(((Text) node).replaceWholeText(content)); }
  public String getTarget() { return ((ProcessingInstruction) node).getTarget(); }

  // Document

  private Document document() { return (Document) node; }
  public DocumentType getDoctype() { return document().getDoctype(); }
  public DOMImplementation getImplementation() { return document().getImplementation(); }
  public Element getDocumentElement() { return (Element) wrap(document().getDocumentElement()); }
  public Element createElement(String tagName) { return (Element) wrap(document().createElement(tagName)); }
  public DocumentFragment createDocumentFragment() { return (DocumentFragment) wrap(document().createDocumentFragment()); }
  public Text createTextNode(String data) { return (Text) wrap(document().createTextNode(data)); }
  public Comment createComment(String data) { return (Comment) wrap(document().createComment(data)); }
  public CDATASection createCDATASection(String data) { return (CDATASection) wrap(document().createCDATASection(data)); }
  public ProcessingInstruction createProcessingInstruction(String target, String data) { return (ProcessingInstruction) wrap(document().createProcessingInstruction(target, data)); }
  public Attr createAttribute(String name) { return (Attr) wrap(document().createAttribute(name)); }
  public EntityReference createEntityReference(String name) { return document().createEntityReference(name); }
  /**
   * The copy belongs to this document and is returned as a view.
   */
  public Node importNode(Node importedNode, boolean deep) { return wrap(document().importNode(unwrap(importedNode), deep)); }
  public Element createElementNS(String namespaceURI, String qualifiedName) { return (Element) wrap(document().createElementNS(namespaceURI, qualifiedName)); }
  public Attr createAttributeNS(String namespaceURI, String qualifiedName) { return (Attr) wrap(document().createAttributeNS(namespaceURI, qualifiedName)); }
  public Element getElementById(String elementId) { return (Element) wrap(document().getElementById(elementId)); }
  public String getInputEncoding() { return document().getInputEncoding(); }
  public String getXmlEncoding() { return document().getXmlEncoding(); }
  public boolean getXmlStandalone() { return document().getXmlStandalone(); }
  public void setXmlStandalone(boolean xmlStandalone) { document().setXmlStandalone(xmlStandalone); }
  public String getXmlVersion() { return document().getXmlVersion(); }
  public void setXmlVersion(String xmlVersion) { document().setXmlVersion(xmlVersion); }
  public boolean getStrictErrorChecking() { return document().getStrictErrorChecking(); }
  public void setStrictErrorChecking(boolean strictErrorChecking) { document().setStrictErrorChecking(strictErrorChecking); }
  public String getDocumentURI() { return document().getDocumentURI(); }
  public void setDocumentURI(String documentURI) { document().setDocumentURI(documentURI); }
  /**
   * The adopted node keeps its view, since views are keyed by the node itself.
   */
  public Node adoptNode(Node source) { return wrap(document().adoptNode(unwrap(source))); }
  public DOMConfiguration getDomConfig() { return document().getDomConfig(); }
  public void normalizeDocument() { document().normalizeDocument(); }
  /**
   * The DOM may rename in place or give a new node; either way the result comes back as a view.
   */
  public Node renameNode(Node n, String namespaceURI, String qualifiedName) { return wrap(document().renameNode(unwrap(n), namespaceURI, qualifiedName)); }
}
