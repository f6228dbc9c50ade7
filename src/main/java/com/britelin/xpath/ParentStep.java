package com.britelin.xpath;

/**
 * A step on the parent axis (opcode 5 without predicates).
 */
public class ParentStep extends Step {
  ParentStep(Operator input, NodeTestSpec nodeTest, Operator[] predicates) {
    super(PARENT, input, nodeTest, predicates);
  }
}
