package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

/**
 * A variable reference (opcode 49), looked up in the active context. base is the operator the
 * variable is read relative to; it is null for a plain reference.
 */
public class NameNode extends Operator {
  final ExpandedName name;
  final Operator base;

  NameNode(ExpandedName name) {
    super(49, "variable");
    this.name = name;
    base = null;
  }

  public int getResultType() {
    return 0;
  }

  public XValue getValue(XNode context) {
    XValue value = DynamicContext.get().getVariable(name);
    if (value == null)
      throw new XPathRuntimeException("Variable $" + name + " is undefined");
    return value;
  }
}
