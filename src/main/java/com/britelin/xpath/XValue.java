/*
 * Models the five kinds of XPath value, plus the static conversions between booleans, numbers,
 * strings and nodes that each kind's asBoolean, asNumber and asString delegate to. The factories
 * make a new string, number or object value on each call. Booleans instead reuse two shared
 * constants, and a single node is wrapped in a new XMutableNodeSet. In this file, visit and
 * asNodeSet throw, with the value's string form in the message, for every kind that does not
 * override them.
 */
package com.britelin.xpath;

import java.math.BigDecimal;

import org.w3c.dom.Node;

/**
 * An XPath value: boolean (type 1), number (2), string (3), foreign Java object (4) or node-set
 * (5). Conversions follow XPath 1.0. A node-set value also serves as a visitor that collects
 * nodes, which is why values are visitors.
 */
public abstract class XValue extends XVisitor {

  public abstract int getValueType();

  public boolean isNodeSet() {
    return false;
  }

  public abstract boolean asBoolean();

  public abstract double asNumber();

  public abstract String asString();

  public NodeSet asNodeSet() {
    throw new XPathRuntimeException("Value '" + asString() + "' is not a node-set");
  }

  public abstract Object asObject();

  /**
   * Only node-sets collect nodes.
   */
  public boolean visit(XNode node) {
    throw new XPathRuntimeException("Value '" + asString() + "' is not a node-set");
  }

  // factories

  public static XValue get(String s) {
    return new StringValue(s);
  }

  public static XValue get(double d) {
    return new NumberValue(d);
  }

  /**
   * get(boolean) hands out these two instances, so making a boolean value allocates nothing.
   */
  static final XValue TRUE = new BooleanValue(true), FALSE = new BooleanValue(false);

  public static XValue get(boolean b) {
    return b ? TRUE : FALSE;
  }

  public static XValue getObject(Object o) {
    return new ObjectValue(o);
  }

  public static XValue getNodeSet(XNode node) {
    XMutableNodeSet set = new XMutableNodeSet(1, false);
    set.add(node);
    return set;
  }

  // conversions

  public static boolean asBoolean(double d) {
    // NaN compares unequal to 0, so the isNaN test is what makes NaN false.
    return d != 0 && !Double.isNaN(d);
  }

  public static boolean asBoolean(String s) {
    return s.length() > 0;
  }

  public static double asNumber(boolean b) {
    return b ? 1 : 0;
  }

  /**
   * An optional minus, digits with an optional point, and whitespace around; anything else gives
   * NaN.
   */
  public static double asNumber(String s) {
    // Worked cases: " -12.5 " trims to "-12.5" and gives -12.5; "1e3", "+1" and "1.2.3" stop at
    // the first bad character and give NaN; "", "-" and "." have no digit and give NaN.
    s = s.trim();
    int i = s.startsWith("-") ? 1 : 0;
    boolean digits = false, point = false;
    for (int n = i; n < s.length(); n++) {
      char c = s.charAt(n);
      if (c >= '0' && c <= '9')
        digits = true;
      else if (c == '.' && !point)
        point = true;
      else
        return Double.NaN;
    }
    // The scan lets through forms such as "5." and ".5", which Double.parseDouble accepts.
    return digits ? Double.parseDouble(s) : Double.NaN;
  }

  /**
   * The number of the node's string-value; NaN for null.
   */
  public static double asNumber(Node node) {
    // A non-null node must be an XNode, or the cast throws ClassCastException.
    return node == null ? Double.NaN : asNumber(((XNode) node).xstring());
  }

  public static String asString(XNode node) {
    return node == null ? "" : node.xstring();
  }

  public static String asString(boolean b) {
    return b ? "true" : "false";
  }

  /**
   * Integers without a decimal point, others in plain decimal notation: 2.0 gives "2", 1.0E-7
   * gives "0.0000001".
   */
  public static String asString(double d) {
    if (Double.isNaN(d))
      return "NaN";
    if (Double.isInfinite(d))
      return d > 0 ? "Infinity" : "-Infinity";
    // The bound keeps the long cast exact, so 2.0 gives "2" and -0.0 gives "0"; larger integers
    // such as 1e20 go on to BigDecimal and print as all 21 digits.
    if (d == Math.rint(d) && Math.abs(d) < 1e15)
      return Long.toString((long) d);
    // BigDecimal.valueOf starts from Double.toString, so 0.1 prints as "0.1" rather than its full
    // binary expansion.
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }

  static final class StringValue extends XValue {
    final String value;

    StringValue(String value) {
      this.value = value;
    }

    public int getValueType() {
      return 3;
    }

    public boolean asBoolean() {
      return value.length() > 0;
    }

    public double asNumber() {
      return asNumber(value);
    }

    public String asString() {
      return value;
    }

    public Object asObject() {
      return value;
    }
  }

  static final class NumberValue extends XValue {
    final double value;

    NumberValue(double value) {
      this.value = value;
    }

    public int getValueType() {
      return 2;
    }

    public boolean asBoolean() {
      return asBoolean(value);
    }

    public double asNumber() {
      return value;
    }

    public String asString() {
      return asString(value);
    }

    public Object asObject() {
      return Double.valueOf(value);
    }
  }

  static final class BooleanValue extends XValue {
    final boolean value;

    BooleanValue(boolean value) {
      this.value = value;
    }

    public int getValueType() {
      return 1;
    }

    public boolean asBoolean() {
      return value;
    }

    public double asNumber() {
      return asNumber(value);
    }

    public String asString() {
      return asString(value);
    }

    public Object asObject() {
      return Boolean.valueOf(value);
    }
  }

  static final class ObjectValue extends XValue {
    final Object value;

    ObjectValue(Object value) {
      this.value = value;
    }

    public int getValueType() {
      return 4;
    }

    public boolean asBoolean() {
      // A null object is false, yet its string form is "null".
      return value != null;
    }

    public double asNumber() {
      // This goes through the string form, so a Double object of 1.0E7 gives NaN, because
      // asNumber(String) rejects the 'E'.
      return asNumber(asString());
    }

    public String asString() {
      return String.valueOf(value);
    }

    public Object asObject() {
      return value;
    }
  }
}
