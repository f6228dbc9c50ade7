/*
 * Evaluates a string literal by returning one XValue built at construction, whatever the context
 * node.
 */
package com.britelin.xpath;

/**
 * A string literal (opcode 31).
 */
public class LiteralStringOperation extends Operator {
  final String value;
  private final XValue constant;

  LiteralStringOperation(String value) {
    super(31, "literal");
    this.value = value;
    // Built once, so getConstValue and getValue return the same object.
    constant = XValue.get(value);
  }

  public int getResultType() {
    return 3;
  }

  public XValue getConstValue() {
    return constant;
  }

  public XValue getValue(XNode context) {
    return constant;
  }
}
