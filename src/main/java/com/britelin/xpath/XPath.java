package com.britelin.xpath;

import java.util.Comparator;

import org.w3c.dom.Node;

/**
 * Static helpers of the XPath engine, also called by generated transformers.
 */
public final class XPath {

  private XPath() {
  }

  /**
   * With documentOrder set, the set keeps its nodes in document order without duplicates;
   * otherwise in the order they are added.
   */
  public static XMutableNodeSet createXMutableNodeSet(boolean documentOrder) {
    return new XMutableNodeSet(8, documentOrder);
  }

  public static XMutableNodeSet createXMutableNodeSet(int capacity, boolean documentOrder) {
    return new XMutableNodeSet(capacity, documentOrder);
  }

  /**
   * Nodes of one document compare by its source; documents compare by identity, so their order
   * is arbitrary but stable.
   */
  static final Comparator DOCUMENT_ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      XNode a = (XNode) o1, b = (XNode) o2;
      if (a == b)
        return 0;
      XSource sa = a.xsource(), sb = b.xsource();
      if (sa != sb) {
        int ha = System.identityHashCode(sa), hb = System.identityHashCode(sb);
        return ha < hb ? -1 : ha > hb ? 1 : 0;
      }
      return sa.compareDocOrder(a, b);
    }
  };

  /**
   * XPath round(): the closest integer, halves rounded up; NaN and infinities unchanged.
   */
  public static double round(double d) {
    if (Double.isNaN(d) || Double.isInfinite(d))
      return d;
    if (d < 0 && d >= -0.5)
      return -0.0;
    return Math.floor(d + 0.5);
  }

  private static final ThreadLocal currentGroup = new ThreadLocal();

  /**
   * Sets the group and key that current-group() and current-grouping-key() give on this thread.
   */
  public static void setCurrentGroupByGroup(XValue key, NodeSet group) {
    currentGroup.set(group == null ? null : new Object[] { key, group });
  }

  static XValue getCurrentGroupingKey() {
    Object[] g = (Object[]) currentGroup.get();
    return g == null ? XValue.get("") : (XValue) g[0];
  }

  static XMutableNodeSet getCurrentGroup() {
    Object[] g = (Object[]) currentGroup.get();
    XMutableNodeSet set = createXMutableNodeSet(true);
    NodeSet group = g == null ? null : (NodeSet) g[1];
    for (int i = 0; group != null && i < group.getLength(); i++)
      set.add(group.xitem(i));
    return set;
  }

  // string functions, also inlined by XPathJavaGenerator

  /**
   * local-name(): the local name of an element, attribute or processing instruction, else "".
   */
  public static String getLocalName(XNode node) {
    if (node == null)
      return "";
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
    case Node.ATTRIBUTE_NODE:
      return node.xLocalName();
    case Node.PROCESSING_INSTRUCTION_NODE:
      return node.getNodeName();
    default:
      return "";
    }
  }

  /**
   * name(): the qualified name of an element, attribute or processing instruction, else "".
   */
  public static String getName(XNode node) {
    if (node == null)
      return "";
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
    case Node.ATTRIBUTE_NODE:
      String prefix = node.xPrefix();
      return prefix == null ? node.xLocalName() : prefix + ':' + node.xLocalName();
    case Node.PROCESSING_INSTRUCTION_NODE:
      return node.getNodeName();
    default:
      return "";
    }
  }

  public static String getNamespaceURI(XNode node) {
    String uri = node == null ? null : node.xNamespaceURI();
    return uri == null || node.getNodeType() != Node.ELEMENT_NODE
        && node.getNodeType() != Node.ATTRIBUTE_NODE ? "" : uri;
  }

  public static String getSubstringBefore(String s, String t) {
    int i = s.indexOf(t);
    return i < 0 ? "" : s.substring(0, i);
  }

  public static String getSubstringAfter(String s, String t) {
    int i = s.indexOf(t);
    return i < 0 ? "" : s.substring(i + t.length());
  }

  /**
   * Strips leading and trailing whitespace and replaces each inner run with one space.
   */
  public static String getNormalizeSpace(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    boolean space = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
        space = sb.length() > 0;
      } else {
        if (space)
          sb.append(' ');
        space = false;
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The number of characters, a surrogate pair counting as one.
   */
  public static int length(String s) {
    return s.codePointCount(0, s.length());
  }

  // comparisons

  static final int EQ = 19, NE = 20, LT = 23, LE = 24;

  /**
   * Compares two values by the XPath rules: node-sets compare if any of their nodes does; = and
   * != compare booleans first, then numbers, then strings; relations compare numbers.
   */
  static boolean compare(int op, XValue a, XValue b) {
    if (a.isNodeSet()) {
      if (b.getValueType() == 1)
        return compareAtoms(op, XValue.get(a.asBoolean()), b);
      NodeSet ns = a.asNodeSet();
      for (int i = 0; i < ns.getLength(); i++)
        if (compare(op, XValue.get(ns.xitem(i).xstring()), b))
          return true;
      return false;
    }
    if (b.isNodeSet()) {
      if (a.getValueType() == 1)
        return compareAtoms(op, a, XValue.get(b.asBoolean()));
      NodeSet ns = b.asNodeSet();
      for (int i = 0; i < ns.getLength(); i++)
        if (compareAtoms(op, a, XValue.get(ns.xitem(i).xstring())))
          return true;
      return false;
    }
    return compareAtoms(op, a, b);
  }

  private static boolean compareAtoms(int op, XValue a, XValue b) {
    if (op == EQ || op == NE) {
      boolean equal;
      if (a.getValueType() == 1 || b.getValueType() == 1)
        equal = a.asBoolean() == b.asBoolean();
      else if (a.getValueType() == 2 || b.getValueType() == 2)
        equal = a.asNumber() == b.asNumber();
      else
        equal = a.asString().equals(b.asString());
      return op == EQ ? equal : !equal;
    }
    double x = a.asNumber(), y = b.asNumber();
    return op == LT ? x < y : x <= y;
  }
}
