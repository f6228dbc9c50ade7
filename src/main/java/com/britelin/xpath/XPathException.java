package com.britelin.xpath;

/**
 * An XPath expression or pattern that cannot be parsed.
 */
public class XPathException extends Exception {
  public XPathException(String message) {
    super(message);
  }
}
