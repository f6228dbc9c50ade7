package com.britelin.xpath;

/**
 * An error while an expression is evaluated.
 */
public class XPathRuntimeException extends RuntimeException {
  public XPathRuntimeException(String message) {
    super(message);
  }
}
