package com.britelin.xpath;

/**
 * true() (opcode 17), false() (18), last() (54), position() (55), and position()=last() (56) and
 * position()!=last() (57).
 */
class SimpleOperation extends Operator {

  SimpleOperation(int opCode, String opName) {
    super(opCode, opName);
  }

  public int getResultType() {
    return opCode == 54 || opCode == 55 ? 2 : 1;
  }

  public XValue getValue(XNode context) {
    DynamicContext ctx = DynamicContext.get();
    switch (opCode) {
    case 17:
      return XValue.TRUE;
    case 18:
      return XValue.FALSE;
    case 54:
      return XValue.get(ctx.contextSize);
    case 55:
      return XValue.get(ctx.contextPosition);
    case 56:
      return XValue.get(ctx.contextPosition == ctx.contextSize);
    default:
      return XValue.get(ctx.contextPosition != ctx.contextSize);
    }
  }
}
