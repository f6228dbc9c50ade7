package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

/**
 * A parsed XSLT pattern.
 */
public interface XPathPattern {
  public boolean matches(DynamicContext ctx);

  public boolean matches(XNode node);

  /**
   * The alternatives of a union pattern, left to right, or null if this is not a union.
   */
  public XPathPattern[] unionSplit();

  /**
   * The XSLT default priority.
   */
  public double getPriority();

  public String getPatternString();

  /**
   * False only if no node of this DOM node type can match.
   */
  public boolean canMatch(short nodeType);

  /**
   * The name if the pattern matches only elements of that name, else null.
   */
  public ExpandedName getExpandedNameMatched();

  /**
   * The local name of the elements matched, or null for any.
   */
  public String getLocalNameMatched();

  public String getNamespaceURIMatched();
}
