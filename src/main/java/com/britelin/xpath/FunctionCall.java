package com.britelin.xpath;

/**
 * A function call (opcode 47). functionName is the name as written, prefix included. While the
 * function found at parse time is a placeholder for an unknown name, it is looked up again before
 * each call, so a function registered after the expression was parsed replaces it.
 */
public class FunctionCall extends Operator {
  final String functionName;
  final Operator[] args;
  private final String namespaceURI, localName;
  private final XPathFactory factory;
  private final XPathQuery query;
  private final int resultType;
  private XFunction prototype, function;
  private boolean placeholder;

  FunctionCall(String functionName, String namespaceURI, String localName, Operator[] args,
      XPathFactory factory, XPathQuery query, XFunction prototype) {
    super(47, "function");
    this.functionName = functionName;
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    this.args = args;
    this.factory = factory;
    this.query = query;
    this.prototype = prototype;
    function = prototype.copy(query, args);
    resultType = function.getResultType();
    placeholder = !factory.isAvailable(namespaceURI, localName);
  }

  public int getResultType() {
    return resultType;
  }

  public XValue getValue(XNode context) {
    XFunction f = function;
    if (placeholder) {
      XFunction registered = factory.lookup(namespaceURI, localName);
      if (registered != prototype) {
        prototype = registered;
        function = f = registered.copy(query, args);
        placeholder = !factory.isAvailable(namespaceURI, localName);
      }
    }
    return f.call(context, args);
  }
}
