package com.britelin.xpath;

/**
 * An XPath function. A function returns its value from call(XNode, Operator[]), or, for a
 * node-set, may instead hand its nodes on through the push form call(XNode, Operator[],
 * Operator, XVisitor). The arguments come unevaluated; the function evaluates them with the
 * context node it is given.
 */
public class XFunction implements Cloneable {

  /**
   * The expression that holds this copy of the function; it resolves prefixes.
   */
  protected XPathQuery query;

  protected XFunction() {
  }

  /**
   * The type code of the result, 0 for any.
   */
  public int getResultType() {
    return 0;
  }

  /**
   * True if the function needs the transformation context, which it gets from
   * DynamicContext.get().
   */
  public boolean requiresXContext() {
    return false;
  }

  /**
   * Collects the nodes of the push form.
   */
  protected XValue call(XNode context, Operator[] args) {
    XMutableNodeSet set = XPath.createXMutableNodeSet(true);
    call(context, args, Operator.CONTEXT_NODE, set);
    return set;
  }

  /**
   * Hands each node of the result to next.evalXVisitor; true if the visitor stopped.
   */
  protected boolean call(XNode context, Operator[] args, Operator next, XVisitor visitor) {
    throw new XPathRuntimeException("Function not implemented: " + getClass().getName());
  }

  /**
   * Gives the copy of this function for one call site, with its query set. Called when the call
   * is parsed.
   */
  protected XFunction copy(XPathQuery query, Operator[] args) {
    try {
      XFunction f = (XFunction) clone();
      f.query = query;
      return f;
    } catch (CloneNotSupportedException e) {
      throw new XPathRuntimeException(e.toString());
    }
  }

  protected void argcheck(int min, int max, Operator[] args) {
    if (args.length < min || args.length > max)
      throw new XPathRuntimeException("Wrong number of arguments: " + args.length);
  }
}
