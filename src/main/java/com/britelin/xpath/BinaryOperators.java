package com.britelin.xpath;

/**
 * Operators with two operands.
 */
public class BinaryOperators {

  /**
   * "and" (opcode 14) and "or" (15); the right operand is evaluated only when needed.
   */
  public static class BinaryOperands extends Operator {
    final Operator left, right;

    BinaryOperands(int opCode, String opName, Operator left, Operator right) {
      super(opCode, opName);
      this.left = left;
      this.right = right;
    }

    public int getResultType() {
      return 1;
    }

    public XValue getValue(XNode context) {
      return XValue.get(getBooleanValue(context));
    }

    public boolean getBooleanValue(XNode context) {
      if (opCode == 14)
        return left.getBooleanValue(context) && right.getBooleanValue(context);
      return left.getBooleanValue(context) || right.getBooleanValue(context);
    }
  }
}
