package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

/**
 * A context without variables, for evaluating expressions outside a transformation.
 */
public class XContext extends DynamicContext {
  public XValue getVariable(ExpandedName name) {
    return null;
  }
}
