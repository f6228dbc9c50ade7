package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;

import org.w3c.dom.Node;

/**
 * A parsed expression or pattern. While it is evaluated, its DynamicContext is the active one of
 * the thread, and the context node it starts from is the current node of current().
 */
public class XPathQuery implements XPathExpression, XPathPattern {

  final String text;
  final PrefixResolver resolver;
  final XPathFactory factory;
  Operator rootOperator;
  /** the alternatives of a union pattern, else null */
  XPathQuery[] alternatives;
  boolean usesResolver;
  boolean usesContext;

  XPathQuery(String text, PrefixResolver resolver, XPathFactory factory) {
    this.text = text;
    this.resolver = resolver;
    this.factory = factory;
  }

  /**
   * True if the expression depends on the namespace declarations in scope where it was parsed.
   */
  public boolean requiresPrefixResolver() {
    return usesResolver;
  }

  /**
   * True if the value may depend on the context position or size.
   */
  public boolean requiresContextNodesInfo() {
    return usesContext;
  }

  public String getNamespaceForPrefix(String prefix) {
    if ("xml".equals(prefix))
      return "http://www.w3.org/XML/1998/namespace";
    return resolver == null ? null : resolver.getNamespaceForPrefix(prefix);
  }

  // XPathExpression

  public XPathExpression optimize() {
    return this;
  }

  public XValue eval(DynamicContext ctx) {
    return eval(ctx, ctx.contextNode);
  }

  public XValue eval(DynamicContext ctx, XNode contextNode) {
    DynamicContext active = DynamicContext.set(ctx);
    XNode current = ctx.currentNode;
    ctx.currentNode = contextNode;
    try {
      return rootOperator.getValue(contextNode);
    } finally {
      ctx.currentNode = current;
      DynamicContext.set(active);
    }
  }

  public boolean evalBoolean(DynamicContext ctx) {
    return eval(ctx).asBoolean();
  }

  public double evalNumber(DynamicContext ctx) {
    return eval(ctx).asNumber();
  }

  public String evalString(DynamicContext ctx) {
    return eval(ctx).asString();
  }

  public NodeSet evalNodeSet(DynamicContext ctx, boolean documentOrder) {
    return eval(ctx).asNodeSet();
  }

  public boolean evalVisitor(DynamicContext ctx, XVisitor visitor, boolean documentOrder) {
    return Operator.visit(evalNodeSet(ctx, true), visitor);
  }

  public int getResultType() {
    return rootOperator.getResultType();
  }

  // XPathPattern

  public boolean matches(DynamicContext ctx) {
    return matches(ctx, ctx.contextNode);
  }

  /**
   * Matches with the active context, or without variables outside a transformation.
   */
  public boolean matches(XNode node) {
    DynamicContext ctx = DynamicContext.get();
    return matches(ctx == null ? new XContext() : ctx, node);
  }

  private boolean matches(DynamicContext ctx, XNode node) {
    if (alternatives != null) {
      for (int i = 0; i < alternatives.length; i++)
        if (alternatives[i].matches(ctx, node))
          return true;
      return false;
    }
    DynamicContext active = DynamicContext.set(ctx);
    XNode current = ctx.currentNode;
    ctx.currentNode = node;
    try {
      return matches(rootOperator, node);
    } finally {
      ctx.currentNode = current;
      DynamicContext.set(active);
    }
  }

  /**
   * True if node is among the nodes op selects from some context. Steps of the child and
   * attribute axes are matched from right to left; "//" tries each ancestor.
   */
  private static boolean matches(Operator op, XNode node) {
    if (op == Operator.CONTEXT_NODE)
      return true;
    if (op instanceof NodeSetOperators.RootOperation)
      return node.xparent() == null;
    if (op instanceof Step) {
      Step step = (Step) op;
      XNode parent = node.xparent();
      if (step.axis == Step.DESCENDANT_OR_SELF && step.nodeTest == NodeTestSpec.NODE_TEST_NODE
          && step.predicates == null) {
        for (XNode n = node; n != null; n = n.xparent())
          if (matches(step.input, n))
            return true;
        return false;
      }
      if ((step.axis == Step.CHILD || step.axis == Step.ATTRIBUTE) && parent != null) {
        if ((step.axis == Step.ATTRIBUTE) != (node.getNodeType() == Node.ATTRIBUTE_NODE)
            || !step.nodeTest.matches(node))
          return false;
        if (step.predicates != null && !contains(step.select(parent), node))
          return false;
        return matches(step.input, parent);
      }
    }
    for (XNode n = node; n != null; n = n.xparent())
      if (contains(op.getNodeSetValue(n, true), node))
        return true;
    return false;
  }

  private static boolean contains(NodeSet nodes, XNode node) {
    for (int i = 0; i < nodes.getLength(); i++)
      if (nodes.xitem(i) == node)
        return true;
    return false;
  }

  public XPathPattern[] unionSplit() {
    return alternatives;
  }

  /**
   * The final step, if the pattern is a single step of the child or attribute axis.
   */
  private Step singleStep() {
    if (rootOperator instanceof Step) {
      Step step = (Step) rootOperator;
      if ((step.axis == Step.CHILD || step.axis == Step.ATTRIBUTE) && step.input == Operator.CONTEXT_NODE)
        return step;
    }
    return null;
  }

  /**
   * 0 for a name or processing-instruction('name'), -0.25 for prefix:*, -0.5 for other node tests
   * and 0.5 for anything longer.
   */
  public double getPriority() {
    Step step = singleStep();
    if (step == null || step.predicates != null)
      return 0.5;
    NodeTestSpec test = step.nodeTest;
    if (test instanceof NodeTestSpec.NamespaceTest)
      return -0.25;
    if (test instanceof NodeTestSpec.KindTest && ((NodeTestSpec.KindTest) test).target == null)
      return -0.5;
    return 0;
  }

  public String getPatternString() {
    return text;
  }

  public boolean canMatch(short nodeType) {
    if (alternatives != null) {
      for (int i = 0; i < alternatives.length; i++)
        if (alternatives[i].canMatch(nodeType))
          return true;
      return false;
    }
    if (rootOperator instanceof NodeSetOperators.RootOperation)
      return nodeType == Node.DOCUMENT_NODE;
    if (rootOperator instanceof Step) {
      Step step = (Step) rootOperator;
      if (step.axis == Step.ATTRIBUTE)
        return nodeType == Node.ATTRIBUTE_NODE;
      if (step.axis == Step.CHILD)
        return nodeType != Node.ATTRIBUTE_NODE && nodeType != Node.DOCUMENT_NODE
            && (step.nodeTest.nodeType == 0 || step.nodeTest.nodeType == nodeType);
    }
    return true;
  }

  private NodeTestSpec elementTest() {
    if (alternatives == null && rootOperator instanceof Step && ((Step) rootOperator).axis == Step.CHILD)
      return ((Step) rootOperator).nodeTest;
    return null;
  }

  public ExpandedName getExpandedNameMatched() {
    String local = getLocalNameMatched();
    return local == null ? null : ExpandedName.get(getNamespaceURIMatched(), local);
  }

  public String getLocalNameMatched() {
    NodeTestSpec test = elementTest();
    if (test instanceof NodeTestSpec.ElementNameTest)
      return ((NodeTestSpec.ElementNameTest) test).name;
    if (test instanceof NodeTestSpec.ElementQNameTest)
      return ((NodeTestSpec.ElementQNameTest) test).localName;
    return null;
  }

  public String getNamespaceURIMatched() {
    NodeTestSpec test = elementTest();
    if (test instanceof NodeTestSpec.ElementQNameTest)
      return ((NodeTestSpec.ElementQNameTest) test).namespaceUri;
    if (test instanceof NodeTestSpec.NamespaceTest)
      return ((NodeTestSpec.NamespaceTest) test).namespaceUri;
    return null;
  }
}
