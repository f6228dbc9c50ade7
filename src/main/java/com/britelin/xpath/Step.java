package com.britelin.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A location step: the nodes on one axis of each node of input that pass the node test and the
 * predicates. The opcode of a step without predicates is its axis number; a step with predicates
 * has opcode 33, so it is never taken for a bare step.
 */
class Step extends Operator {

  static final int SELF = 1, CHILD = 2, DESCENDANT = 3, DESCENDANT_OR_SELF = 4, PARENT = 5,
      ANCESTOR = 6, ANCESTOR_OR_SELF = 7, FOLLOWING_SIBLING = 8, PRECEDING_SIBLING = 9,
      FOLLOWING = 10, PRECEDING = 11, ATTRIBUTE = 12, NAMESPACE = 13;

  static final String[] AXES = { null, "self", "child", "descendant", "descendant-or-self",
      "parent", "ancestor", "ancestor-or-self", "following-sibling", "preceding-sibling",
      "following", "preceding", "attribute", "namespace" };

  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  final int axis;
  final Operator input;
  final NodeTestSpec nodeTest;
  final Operator[] predicates;

  Step(int axis, Operator input, NodeTestSpec nodeTest, Operator[] predicates) {
    super(predicates == null ? axis : 33, AXES[axis]);
    this.axis = axis;
    this.input = input;
    this.nodeTest = nodeTest;
    this.predicates = predicates;
  }

  public int getResultType() {
    return 5;
  }

  final boolean isReverse() {
    return axis == PARENT || axis == ANCESTOR || axis == ANCESTOR_OR_SELF
        || axis == PRECEDING_SIBLING || axis == PRECEDING;
  }

  public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
    if (input == CONTEXT_NODE)
      return select(context);
    NodeSet in = input.getNodeSetValue(context, true);
    if (in.getLength() == 1)
      return select(in.xitem(0));
    XMutableNodeSet result = XPath.createXMutableNodeSet(true);
    for (int i = 0; i < in.getLength(); i++) {
      NodeSet nodes = select(in.xitem(i));
      for (int n = 0; n < nodes.getLength(); n++)
        result.add(nodes.xitem(n));
    }
    return result;
  }

  /**
   * The nodes of this step for one context node, in document order.
   */
  XMutableNodeSet select(XNode node) {
    ArrayList list = new ArrayList();
    collect(node, list);
    return filter(list, predicates, isReverse());
  }

  /**
   * The nodes that pass all predicates, one after the other, as a node-set that is sorted into
   * document order if documentOrder is set.
   */
  static XMutableNodeSet filter(ArrayList list, Operator[] predicates, boolean documentOrder) {
    for (int i = 0; predicates != null && i < predicates.length; i++)
      list = filter(list, predicates[i]);
    XMutableNodeSet result = XPath.createXMutableNodeSet(list.size(), documentOrder);
    for (int i = 0; i < list.size(); i++)
      result.add((XNode) list.get(i));
    return result;
  }

  /**
   * Keeps the nodes for which the predicate holds; a number holds at that position. Context node,
   * position and size are set on the active context meanwhile.
   */
  static ArrayList filter(ArrayList nodes, Operator predicate) {
    ArrayList kept = new ArrayList();
    DynamicContext ctx = DynamicContext.get();
    XNode cn = ctx.contextNode;
    int cp = ctx.contextPosition, cs = ctx.contextSize;
    try {
      ctx.contextSize = nodes.size();
      for (int i = 0; i < nodes.size(); i++) {
        XNode node = (XNode) nodes.get(i);
        ctx.contextNode = node;
        ctx.contextPosition = i + 1;
        XValue v = predicate.getValue(node);
        if (v.getValueType() == 2 ? v.asNumber() == i + 1 : v.asBoolean())
          kept.add(node);
      }
    } finally {
      ctx.contextNode = cn;
      ctx.contextPosition = cp;
      ctx.contextSize = cs;
    }
    return kept;
  }

  private void add(XNode node, ArrayList list) {
    if (nodeTest.matches(node))
      list.add(node);
  }

  /**
   * Adds the nodes of the axis that pass the node test, in axis order.
   */
  private void collect(XNode node, ArrayList list) {
    XNode n;
    switch (axis) {
    case SELF:
      add(node, list);
      break;
    case CHILD:
      addChildren(node, list, false);
      break;
    case DESCENDANT_OR_SELF:
      add(node, list);
      // fall through
    case DESCENDANT:
      addChildren(node, list, true);
      break;
    case PARENT:
      if ((n = node.xparent()) != null)
        add(n, list);
      break;
    case ANCESTOR_OR_SELF:
      add(node, list);
      // fall through
    case ANCESTOR:
      for (n = node.xparent(); n != null; n = n.xparent())
        add(n, list);
      break;
    case FOLLOWING_SIBLING:
    case PRECEDING_SIBLING:
      XNodeIterator i = node.xsiblings(0, axis == PRECEDING_SIBLING, false);
      try {
        while ((n = i.next()) != null)
          add(n, list);
      } finally {
        i.release();
      }
      break;
    case FOLLOWING:
    case PRECEDING:
      // The nodes after, or before, the start that are not its descendants, or ancestors.
      n = node;
      if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
        n = n.xparent();
        if (axis == FOLLOWING)
          addChildren(n, list, true);
      }
      for (; n != null; n = n.xparent()) {
        XNodeIterator s = n.xsiblings(0, axis == PRECEDING, false);
        try {
          XNode sibling;
          while ((sibling = s.next()) != null) {
            if (axis == FOLLOWING) {
              add(sibling, list);
              addChildren(sibling, list, true);
            } else {
              addDescendantsReverse(sibling, list);
              add(sibling, list);
            }
          }
        } finally {
          s.release();
        }
      }
      break;
    case ATTRIBUTE:
      XNodeIterator a = node.xattributes();
      try {
        while ((n = a.next()) != null)
          if (n.xNamespaceURI() != XMLNS_NS)
            add(n, list);
      } finally {
        a.release();
      }
      break;
    case NAMESPACE:
      // The namespace declarations in scope, the nearest one for each prefix.
      ArrayList prefixes = new ArrayList();
      for (n = node; n != null && n.xIsElement(); n = n.xparent()) {
        XNodeIterator d = n.xattributes();
        try {
          XNode decl;
          while ((decl = d.next()) != null)
            if (decl.xNamespaceURI() == XMLNS_NS && !prefixes.contains(decl.xLocalName())) {
              prefixes.add(decl.xLocalName());
              if (decl.xstring().length() > 0)
                add(decl, list);
            }
        } finally {
          d.release();
        }
      }
      break;
    }
  }

  private void addChildren(XNode node, ArrayList list, boolean deep) {
    XNodeIterator i = node.xchildren();
    try {
      XNode child;
      while ((child = i.next()) != null) {
        add(child, list);
        if (deep)
          addChildren(child, list, true);
      }
    } finally {
      i.release();
    }
  }

  private void addDescendantsReverse(XNode node, ArrayList list) {
    XNodeIterator i = node.xchildren(0, true);
    try {
      XNode child;
      while ((child = i.next()) != null) {
        addDescendantsReverse(child, list);
        add(child, list);
      }
    } finally {
      i.release();
    }
  }
}
