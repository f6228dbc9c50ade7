/*
 * Groups operators over node-sets: count(), union, filter expressions and the root step. Union and
 * filter read their operands in document order, then merge or filter those nodes; the root step
 * walks parent links up from the context node.
 */
package com.britelin.xpath;

import java.util.ArrayList;

/**
 * Operators on node-sets.
 */
public class NodeSetOperators {

  /**
   * count() (opcode 50).
   */
  public static class CountOperation extends Operator {
    final Operator nodeSet;

    CountOperation(Operator nodeSet) {
      super(50, "op-count");
      this.nodeSet = nodeSet;
    }

    public int getResultType() {
      return 2;
    }

    public XValue getValue(XNode context) {
      // Passes false for documentOrder because only the length is read; a node-set of three nodes
      // gives the number 3.
      return XValue.get(nodeSet.getNodeSetValue(context, false).getLength());
    }
  }

  /**
   * "a | b" (opcode 35).
   */
  static class UnionOperation extends Operator {
    final Operator left, right;

    UnionOperation(Operator left, Operator right) {
      super(35, "union");
      this.left = left;
      this.right = right;
    }

    public int getResultType() {
      return 5;
    }

    /**
     * Ignores documentOrder: both operands are read in document order and added, left first, to
     * one mutable set.
     */
    public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
      XMutableNodeSet result = XPath.createXMutableNodeSet(true);
      NodeSet a = left.getNodeSetValue(context, true), b = right.getNodeSetValue(context, true);
      for (int i = 0; i < a.getLength(); i++)
        result.add(a.xitem(i));
      for (int i = 0; i < b.getLength(); i++)
        result.add(b.xitem(i));
      return result;
    }
  }

  /**
   * A filter expression, "$v[1]" or "(a|b)[last()]" (opcode 36); positions count in document
   * order.
   */
  static class FilterOperation extends Operator {
    final Operator input;
    final Operator[] predicates;

    FilterOperation(Operator input, Operator[] predicates) {
      super(36, "filter");
      this.input = input;
      this.predicates = predicates;
    }

    public int getResultType() {
      return 5;
    }

    public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
      // Read in document order so that a predicate position such as [1] counts from the first of
      // these nodes in the document.
      NodeSet in = input.getNodeSetValue(context, true);
      ArrayList list = new ArrayList();
      for (int i = 0; i < in.getLength(); i++)
        list.add(in.xitem(i));
      return Step.filter(list, predicates, false);
    }
  }

  /**
   * "/", the root of the tree of the context node (opcode 34).
   */
  static class RootOperation extends Operator {
    RootOperation() {
      super(34, "root");
    }

    public int getResultType() {
      return 5;
    }

    public NodeSet getNodeSetValue(XNode context, boolean documentOrder) {
      return (NodeSet) XValue.getNodeSet(root(context));
    }

    static XNode root(XNode node) {
      // Climbs parents until xparent gives null; the last node reached is the root, or the node
      // itself when it has no parent.
      for (XNode parent = node.xparent(); parent != null; parent = parent.xparent())
        node = parent;
      return node;
    }
  }
}
