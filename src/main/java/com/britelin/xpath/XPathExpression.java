package com.britelin.xpath;

/**
 * A parsed XPath expression, evaluated against the context node, position and size of a
 * DynamicContext.
 */
public interface XPathExpression {
  public XPathExpression optimize();

  public XValue eval(DynamicContext ctx);

  /**
   * Evaluates with the given node as context node.
   */
  public XValue eval(DynamicContext ctx, XNode contextNode);

  public boolean evalBoolean(DynamicContext ctx);

  public double evalNumber(DynamicContext ctx);

  public String evalString(DynamicContext ctx);

  /**
   * The selected nodes, in document order without duplicates.
   */
  public NodeSet evalNodeSet(DynamicContext ctx, boolean documentOrder);

  /**
   * Hands each selected node, in document order, to the visitor; true if the visitor stopped.
   */
  public boolean evalVisitor(DynamicContext ctx, XVisitor visitor, boolean documentOrder);

  /**
   * The type code of the value: 0 any, 1 boolean, 2 number, 3 string, 4 Java object, 5 node-set.
   */
  public int getResultType();
}
