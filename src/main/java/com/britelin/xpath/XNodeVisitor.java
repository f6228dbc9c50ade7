package com.britelin.xpath;

/**
 * Receives nodes one by one from a walk over a tree.
 */
public abstract class XNodeVisitor {
  /**
   * Returns true to stop the walk.
   */
  public abstract boolean visit(XNode node);
}
