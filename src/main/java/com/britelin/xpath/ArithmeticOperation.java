/*
 * Evaluates XPath arithmetic in doubles. The operands are operator trees evaluated against the
 * same context node; getDoubleValue computes the number and getValue wraps it as an XValue.
 */
package com.britelin.xpath;

/**
 * + (opcode 26), - (27), * (28), div (29), mod (30), and unary minus (25, without a left
 * operand).
 */
public class ArithmeticOperation extends Operator {
  final Operator leftOperand, rightOperand;

  ArithmeticOperation(int opCode, String opName, Operator leftOperand, Operator rightOperand) {
    super(opCode, opName);
    this.leftOperand = leftOperand;
    this.rightOperand = rightOperand;
  }

  public int getResultType() {
    return 2;
  }

  public XValue getValue(XNode context) {
    return XValue.get(getDoubleValue(context));
  }

  public double getDoubleValue(XNode context) {
    double b = rightOperand.getDoubleValue(context);
    // Unary minus reads only the right operand, so leftOperand may be null for opcode 25.
    if (opCode == 25)
      return -b;
    double a = leftOperand.getDoubleValue(context);
    switch (opCode) {
    case 26:
      return a + b;
    case 27:
      return a - b;
    case 28:
      return a * b;
    case 29:
      return a / b;
    default:
      return a % b;
    }
  }
}
