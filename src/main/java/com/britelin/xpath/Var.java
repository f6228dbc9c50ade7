package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

/**
 * A variable binding in a chain of bindings.
 */
public class Var {
  public final Var next;
  public final ExpandedName name;
  public XValue value;

  public Var(Var next, ExpandedName name) {
    this.next = next;
    this.name = name;
  }

  public XValue getValue() {
    return value;
  }
}
