package com.britelin.xpath;

/**
 * Iterates nodes; next gives null at the end and on every later call. Callers release an
 * iterator when they are done with it.
 */
public abstract class XNodeIterator {

  public static final XNodeIterator EMPTY = new XNodeIterator() {
    public XNode next() {
      return null;
    }
  };

  public abstract XNode next();

  public void release() {
  }

  /**
   * Hands the remaining nodes to the visitor until it returns true, then releases this iterator.
   * Returns true if the visitor stopped the walk.
   */
  public boolean accept(XNodeVisitor visitor) {
    try {
      XNode n;
      while ((n = next()) != null)
        if (visitor.visit(n))
          return true;
      return false;
    } finally {
      release();
    }
  }
}
