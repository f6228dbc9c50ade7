/*
 * Evaluates a number literal to one XValue built at construction; getDoubleValue returns the
 * stored double without going through that value.
 */
package com.britelin.xpath;

/**
 * A number literal (opcode 32).
 */
public class NumberConstant extends Operator {
  final double value;
  private final XValue constant;

  NumberConstant(double value) {
    super(32, "number");
    this.value = value;
    constant = XValue.get(value);
  }

  public int getResultType() {
    return 2;
  }

  public XValue getConstValue() {
    return constant;
  }

  public XValue getValue(XNode context) {
    return constant;
  }

  /**
   * Skips converting the constant with asNumber.
   */
  public double getDoubleValue(XNode context) {
    return value;
  }
}
