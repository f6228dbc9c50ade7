package com.britelin.xpath;

/**
 * A step on the self axis (opcode 1 without predicates).
 */
public class SelfStep extends Step {
  SelfStep(Operator input, NodeTestSpec nodeTest, Operator[] predicates) {
    super(SELF, input, nodeTest, predicates);
  }
}
