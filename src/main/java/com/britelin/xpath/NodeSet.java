package com.britelin.xpath;

import org.w3c.dom.NodeList;

/**
 * A list of XPath nodes. xitem gives null past the end.
 */
public interface NodeSet extends NodeList {
  public XNode xitem(int i);

  /**
   * The XSource of the document of the i-th node.
   */
  public XSource source(int i);
}
