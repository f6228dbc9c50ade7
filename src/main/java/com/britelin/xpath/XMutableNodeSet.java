package com.britelin.xpath;

import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * A node-set value that nodes are added to. A set made in document order keeps its nodes in
 * document order without duplicates; otherwise nodes stay in the order they were added. Made by
 * XPath.createXMutableNodeSet.
 */
public class XMutableNodeSet extends XValue implements NodeSet {

  private XNode[] nodes;
  private int size;
  private final boolean documentOrder;
  private boolean sorted = true;

  XMutableNodeSet(int capacity, boolean documentOrder) {
    nodes = new XNode[Math.max(capacity, 2)];
    this.documentOrder = documentOrder;
  }

  public void add(XNode node) {
    if (size == nodes.length) {
      XNode[] n = new XNode[size * 2];
      System.arraycopy(nodes, 0, n, 0, size);
      nodes = n;
    }
    nodes[size++] = node;
    if (documentOrder && size > 1)
      sorted = false;
  }

  /**
   * Sorts and removes duplicates once, before the first read after an add.
   */
  private void order() {
    if (sorted)
      return;
    Arrays.sort(nodes, 0, size, XPath.DOCUMENT_ORDER);
    int n = 1;
    for (int i = 1; i < size; i++)
      if (nodes[i] != nodes[n - 1])
        nodes[n++] = nodes[i];
    size = n;
    sorted = true;
  }

  /**
   * Collects the node.
   */
  public boolean visit(XNode node) {
    add(node);
    return false;
  }

  // NodeSet

  public int getLength() {
    order();
    return size;
  }

  public XNode xitem(int i) {
    order();
    return i < size ? nodes[i] : null;
  }

  public Node item(int i) {
    return xitem(i);
  }

  public XSource source(int i) {
    XNode node = xitem(i);
    return node == null ? null : node.xsource();
  }

  // XValue

  public int getValueType() {
    return 5;
  }

  public boolean isNodeSet() {
    return true;
  }

  public boolean asBoolean() {
    return getLength() > 0;
  }

  public double asNumber() {
    return asNumber(asString());
  }

  public String asString() {
    return asString(xitem(0));
  }

  public NodeSet asNodeSet() {
    return this;
  }

  public Object asObject() {
    return this;
  }
}
