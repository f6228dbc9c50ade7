package com.britelin.xpath;

/**
 * Comparisons: = (opcode 19), != (20), < (23) and <= (24). "a > b" and "a >= b" are parsed as
 * "b < a" and "b <= a" inside an OpRelEval.
 */
public class OpCmp extends BinaryOperators.BinaryOperands {

  OpCmp(int opCode, String opName, Operator left, Operator right) {
    super(opCode, opName, left, right);
  }

  public boolean getBooleanValue(XNode context) {
    return XPath.compare(opCode, left.getValue(context), right.getValue(context));
  }

  /**
   * Stands for a relation written with > or >= (opcode 21 or 22); expression holds it with the
   * operands swapped.
   */
  public static class OpRelEval extends Operator {
    final Operator expression;

    OpRelEval(int opCode, Operator expression) {
      super(opCode, "rel-eval");
      this.expression = expression;
    }

    public int getResultType() {
      return 1;
    }

    public XValue getValue(XNode context) {
      return expression.getValue(context);
    }
  }
}
