package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.logging.Logger;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The context an expression is evaluated in: context node, position and size, the variables, and
 * the state of one transformation. An expression being evaluated makes its context the current
 * one of the thread, and so does a transformation while it runs (activate).
 */
public abstract class DynamicContext {

  public XNode contextNode;
  public int contextPosition;
  public int contextSize;
  /**
   * The current node list, while a sort reads it.
   */
  public NodeSet contextNodes;

  protected Logger logger = defaultLogger;

  static final Logger defaultLogger = Logger.getLogger("com.britelin.xpath");

  private static final ThreadLocal current = new ThreadLocal();

  /**
   * The node that was the context node when the outermost expression now evaluated began:
   * current().
   */
  XNode currentNode;

  private DynamicContext previous;
  private final Stack stack = new Stack();
  private final HashMap attributes = new HashMap();
  private final HashMap ids = new HashMap();
  private Document nodeFactory;

  private static DocumentBuilderFactory documentBuilderFactory;

  /**
   * The context active on this thread, or null.
   */
  public static DynamicContext get() {
    return (DynamicContext) current.get();
  }

  static DynamicContext set(DynamicContext ctx) {
    DynamicContext old = (DynamicContext) current.get();
    current.set(ctx);
    return old;
  }

  /**
   * The logger of the active context.
   */
  public static Logger getLogger() {
    DynamicContext ctx = get();
    return ctx == null ? defaultLogger : ctx.logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Makes this the active context of the thread until deactivate.
   */
  protected void activate() {
    previous = set(this);
  }

  protected void deactivate() {
    set(previous);
    previous = null;
  }

  /**
   * Clears the state of the transformation.
   */
  public void reset() {
    stack.clear();
    attributes.clear();
    ids.clear();
    contextNodes = null;
  }

  protected void push(Object o) {
    stack.push(o);
  }

  protected Object pop() {
    return stack.pop();
  }

  public Object setAttribute(Object key, Object value) {
    return attributes.put(key, value);
  }

  public Object getAttribute(Object key) {
    return attributes.get(key);
  }

  public boolean isLast() {
    return contextPosition == contextSize;
  }

  /**
   * The value of a variable in scope, or null if there is none.
   */
  public abstract XValue getVariable(ExpandedName name);

  /**
   * The factory for expressions compiled while transforming.
   */
  public XPathFactory getXPathFactory() {
    return new XPathFactory();
  }

  /**
   * The node itself if it is an XNode; other DOM nodes are seen through a view that passes every
   * DOM call, changes included, to them.
   */
  public XNode getXNode(Node node) {
    if (node == null || node instanceof XNode)
      return (XNode) node;
    return DomNode.wrap(node);
  }

  public XValue getXValue(NodeList list) {
    XMutableNodeSet set = XPath.createXMutableNodeSet(true);
    for (int i = 0; i < list.getLength(); i++)
      set.add(getXNode(list.item(i)));
    return set;
  }

  /**
   * An id for the node, the same for the whole transformation: generate-id().
   */
  String generateId(XNode node) {
    String id = (String) ids.get(node);
    if (id == null)
      ids.put(node, id = "N" + (ids.size() + 1));
    return id;
  }

  protected DocumentBuilderFactory getDocumentBuilderFactory() {
    synchronized (DynamicContext.class) {
      if (documentBuilderFactory == null) {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
      }
      return documentBuilderFactory;
    }
  }

  /**
   * The writable DOM document that result tree fragments are built in.
   */
  protected Document getNodeFactory() throws TransformerException {
    if (nodeFactory == null) {
      try {
        nodeFactory = getDocumentBuilderFactory().newDocumentBuilder().newDocument();
      } catch (Exception e) {
        throw new TransformerException(e);
      }
    }
    return nodeFactory;
  }
}
