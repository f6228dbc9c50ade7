package com.britelin.xpath;

/**
 * A table of XPath functions by namespace URI and local name; a null URI means no namespace.
 */
public interface XFunctionLibrary {
  public void addFunction(String name, XFunction function);

  public void addFunction(String namespaceURI, String name, XFunction function);
}
