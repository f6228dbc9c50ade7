package com.britelin.xpath;

/**
 * A node of a parsed expression. Every operator returns its value for a context node; position,
 * size and variables come from the active DynamicContext. opCode tells the kind of operator and
 * opName names it; XPathJavaGenerator reads both.
 */
public abstract class Operator {

  /**
   * ".", the context node itself.
   */
  public static final Operator CONTEXT_NODE = new Operator(0, "context-node") {
    public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
      return (NodeSet) XValue.getNodeSet(context);
    }

    public boolean evalXVisitor(XNode context, XVisitor visitor, boolean documentOrder) {
      return visitor.visit(context);
    }

    public int getResultType() {
      return 5;
    }
  };

  public final int opCode;
  public final String opName;

  protected Operator(int opCode, String opName) {
    this.opCode = opCode;
    this.opName = opName;
  }

  public abstract int getResultType();

  /**
   * The value if it is known without a context, else null.
   */
  public XValue getConstValue() {
    return null;
  }

  /**
   * Operators override this or getNodeSetValue.
   */
  public XValue getValue(XNode context) {
    return (XValue) getNodeSetValue(context, true);
  }

  public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
    return getValue(context).asNodeSet();
  }

  public String getStringValue(XNode context) {
    return getValue(context).asString();
  }

  public double getDoubleValue(XNode context) {
    return getValue(context).asNumber();
  }

  public boolean getBooleanValue(XNode context) {
    return getValue(context).asBoolean();
  }

  /**
   * Hands the selected nodes to the visitor in document order; true if it stopped.
   */
  public boolean evalXVisitor(XNode context, XVisitor visitor, boolean documentOrder) {
    return visit(getNodeSetValue(context, true), visitor);
  }

  /**
   * Hands the nodes to the visitor until it returns true; true if it did.
   */
  static boolean visit(NodeSet nodes, XVisitor visitor) {
    for (int i = 0; i < nodes.getLength(); i++)
      if (visitor.visit(nodes.xitem(i)))
        return true;
    return false;
  }
}
