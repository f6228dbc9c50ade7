/*
 * Answers whitespace-stripping queries; every element name yields false, so nothing is stripped.
 */
package com.britelin.xsltc;

import com.britelin.jaxp.ExpandedName;

public class WhitespaceStripChecker {
  public boolean shouldStripWS(ExpandedName name) {
    return false;
  }
}
