package com.britelin.xpath;

/**
 * A step on the attribute axis (opcode 12 without predicates). attributeName is the local name
 * when the test names one attribute, else null.
 */
public class AttributeStep extends Step {
  final String attributeName;

  AttributeStep(Operator input, NodeTestSpec nodeTest, Operator[] predicates) {
    super(ATTRIBUTE, input, nodeTest, predicates);
    attributeName = nodeTest instanceof NodeTestSpec.AttributeNameTest
        ? ((NodeTestSpec.AttributeNameTest) nodeTest).name
        : nodeTest instanceof NodeTestSpec.AttributeQNameTest
            ? ((NodeTestSpec.AttributeQNameTest) nodeTest).localName : null;
  }
}
