package com.britelin.xpath;

/**
 * A step on the child axis (opcode 2 without predicates). nodeIndex is the element name
 * signature of the node test, or 0 where signatures are not used.
 */
public class ChildStep extends Step {
  final long nodeIndex;

  ChildStep(Operator input, NodeTestSpec nodeTest, Operator[] predicates, long nodeIndex) {
    super(CHILD, input, nodeTest, predicates);
    this.nodeIndex = nodeIndex;
  }
}
