package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Parses XPath 1.0 expressions and XSLT patterns. The factory is also the library of the
 * functions they may call; a new factory holds the XPath core functions and the XSLT functions
 * current(), generate-id(), system-property(), unparsed-entity-uri(), function-available() and
 * element-available(), and current-group() and current-grouping-key() for grouping.
 */
public class XPathFactory implements XFunctionLibrary {

  private final HashMap functions = new HashMap();
  /** keys of functions that a getFunction override added while looking up an unknown name */
  private final HashSet placeholders = new HashSet();
  private boolean inLookup;
  boolean supportSignatures = true;

  public XPathFactory() {
    CoreFunction.register(this);
  }

  private static Object key(String namespaceURI, String name) {
    return namespaceURI == null ? name : "{" + namespaceURI + "}" + name;
  }

  /**
   * The resolver may be null when the expression uses no prefix.
   */
  public XPathExpression createExpression(String expression, PrefixResolver resolver)
      throws XPathException {
    XPathQuery query = new XPathQuery(expression, resolver, this);
    query.rootOperator = new XPathParser(this, query).parse();
    return query;
  }

  public XPathPattern createPattern(String pattern, PrefixResolver resolver)
      throws XPathException {
    String[] parts = XPathParser.splitUnion(pattern);
    if (parts.length == 1)
      return (XPathPattern) createExpression(pattern.trim(), resolver);
    XPathQuery union = new XPathQuery(pattern, resolver, this);
    union.alternatives = new XPathQuery[parts.length];
    for (int i = 0; i < parts.length; i++) {
      XPathQuery alternative = (XPathQuery) createExpression(parts[i], resolver);
      union.alternatives[i] = alternative;
      union.usesResolver |= alternative.usesResolver;
      union.usesContext |= alternative.usesContext;
    }
    return union;
  }

  public synchronized XFunction getFunction(String name) {
    return (XFunction) functions.get(name);
  }

  /**
   * A null namespace URI looks the name up through getFunction(name).
   */
  public synchronized XFunction getFunction(String namespaceURI, String name) {
    if (namespaceURI == null)
      return getFunction(name);
    return (XFunction) functions.get(key(namespaceURI, name));
  }

  public void addFunction(String name, XFunction function) {
    addFunction(null, name, function);
  }

  public synchronized void addFunction(String namespaceURI, String name, XFunction function) {
    Object key = key(namespaceURI, name);
    functions.put(key, function);
    if (inLookup)
      placeholders.add(key);
    else
      placeholders.remove(key);
  }

  /**
   * Looks a function up for a call being parsed; a function that a getFunction override adds for
   * an unknown name is marked as a placeholder.
   */
  synchronized XFunction resolve(String namespaceURI, String name) {
    inLookup = true;
    try {
      return getFunction(namespaceURI, name);
    } finally {
      inLookup = false;
    }
  }

  /**
   * The function registered now, without the lookup of getFunction overrides.
   */
  synchronized XFunction lookup(String namespaceURI, String name) {
    return (XFunction) functions.get(key(namespaceURI, name));
  }

  /**
   * function-available(): registered and not a placeholder.
   */
  synchronized boolean isAvailable(String namespaceURI, String name) {
    Object key = key(namespaceURI, name);
    return functions.containsKey(key) && !placeholders.contains(key);
  }

  /**
   * Document order comes from the XSource of each document, so there is no separate index to
   * build.
   */
  public void setCreateDocumentOrderIndices(boolean create) {
  }

  /**
   * With signatures, child steps carry the name signature of their test, which lets the object
   * model skip subtrees.
   */
  public void setSupportSignatures(boolean support) {
    supportSignatures = support;
  }
}
