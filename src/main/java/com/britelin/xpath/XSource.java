package com.britelin.xpath;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The source of one document: it knows the document order of its nodes. Object models register
 * a Factory for their documents; other DOM documents get a source of the XPath engine.
 */
public abstract class XSource extends DOMSource {

  protected XSource(Node root) {
    super(root);
  }

  /**
   * -1, 0 or 1 as a comes before, is, or comes after b in document order.
   */
  public abstract int compareDocOrder(XNode a, XNode b);

  public abstract static class Factory {

    private static Factory[] factories = new Factory[0];

    public static synchronized void register(Factory factory) {
      Factory[] f = new Factory[factories.length + 1];
      System.arraycopy(factories, 0, f, 0, factories.length);
      f[factories.length] = factory;
      factories = f;
    }

    /**
     * The source a registered factory makes for doc, or null if none takes it.
     */
    public static XSource newSource(Document doc) {
      Factory[] f = factories;
      for (int i = 0; i < f.length; i++) {
        XSource source = f[i].create(doc, true, false);
        if (source != null)
          return source;
      }
      return null;
    }

    /**
     * Returns null if this factory cannot make a source for doc.
     */
    protected abstract XSource create(Document doc, boolean namespaceAware, boolean validating);
  }
}
