/*
 * Implements the functions of TABLE in one class. register adds one instance per row to the
 * factory under its name, and copy passes that row's argument bounds to argcheck before the
 * superclass copy. call picks the behaviour by the interned name and evaluates the arguments
 * against the context node. id() and unparsed-entity-uri() read the root document of the context
 * node, while current() and generate-id() go through DynamicContext.get().
 */
package com.britelin.xpath;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;

/**
 * The XPath 1.0 core functions, the XSLT functions that no transformer registers, and the
 * grouping functions. count(), last(), position(), true() and false() are parsed into operators
 * of their own; they are registered so that function-available() knows them.
 */
final class CoreFunction extends XFunction {

  /**
   * Compared with resolved namespace URIs in system-property() and element-available(); XML_NS is
   * where lang() looks for the lang attribute.
   */
  private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";
  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** name, result type, least and most number of arguments */
  private static final Object[][] TABLE = {
      { "last", 2, 0, 0 }, { "position", 2, 0, 0 }, { "count", 2, 1, 1 }, { "true", 1, 0, 0 },
      { "false", 1, 0, 0 }, { "id", 5, 1, 1 }, { "local-name", 3, 0, 1 },
      { "namespace-uri", 3, 0, 1 }, { "name", 3, 0, 1 }, { "string", 3, 0, 1 },
      { "concat", 3, 2, Integer.MAX_VALUE }, { "starts-with", 1, 2, 2 }, { "contains", 1, 2, 2 },
      { "substring-before", 3, 2, 2 }, { "substring-after", 3, 2, 2 }, { "substring", 3, 2, 3 },
      { "string-length", 2, 0, 1 }, { "normalize-space", 3, 0, 1 }, { "translate", 3, 3, 3 },
      { "boolean", 1, 1, 1 }, { "not", 1, 1, 1 }, { "lang", 1, 1, 1 }, { "number", 2, 0, 1 },
      { "sum", 2, 1, 1 }, { "floor", 2, 1, 1 }, { "ceiling", 2, 1, 1 }, { "round", 2, 1, 1 },
      { "current", 5, 0, 0 }, { "generate-id", 3, 0, 1 }, { "system-property", 0, 1, 1 },
      { "unparsed-entity-uri", 3, 1, 1 }, { "function-available", 1, 1, 1 },
      { "element-available", 1, 1, 1 }, { "current-group", 5, 0, 0 },
      { "current-grouping-key", 0, 0, 0 } };

  /**
   * Padded with spaces so element-available() can test membership with indexOf(" " + name + " ").
   * The padding stops a partial match, e.g. 'value' does not match inside ' value-of '.
   */
  private static final String INSTRUCTIONS = " apply-imports apply-templates attribute call-template choose"
      + " comment copy copy-of element for-each if message number processing-instruction text"
      + " value-of variable ";

  /**
   * Taken from a string literal in TABLE, so it is interned and call can compare it with ==.
   */
  private final String name;
  private final int resultType, min, max;

  /**
   * Reads one TABLE row, whose numbers are autoboxed Integers; Integer.MAX_VALUE as the most lets
   * concat() take any number of arguments from two up.
   */
  private CoreFunction(Object[] entry) {
    name = (String) entry[0];
    resultType = ((Integer) entry[1]).intValue();
    min = ((Integer) entry[2]).intValue();
    max = ((Integer) entry[3]).intValue();
  }

  static void register(XPathFactory factory) {
    for (int i = 0; i < TABLE.length; i++)
      factory.addFunction((String) TABLE[i][0], new CoreFunction(TABLE[i]));
  }

  public int getResultType() {
    return resultType;
  }

  /**
   * The row's bounds go to argcheck before the copy is made, e.g. 2 and 3 for substring().
   */
  protected XFunction copy(XPathQuery query, Operator[] args) {
    argcheck(min, max, args);
    return super.copy(query, args);
  }

  /**
   * The node an optional node-set argument names: its first node, or the context node when the
   * argument is left out; null for an empty node-set.
   */
  private static XNode node(XNode context, Operator[] args) {
    return args.length == 0 ? context : args[0].getNodeSetValue(context, true).xitem(0);
  }

  private static String string(XNode context, Operator[] args, int i) {
    // A left-out argument means the string value of the context node, as string() and
    // string-length() with no argument need.
    return i < args.length ? args[i].getStringValue(context) : XValue.asString(context);
  }

  /**
   * The args[0], args[1] and args[2] reads below rely on the counts checked in copy; functions
   * with an optional argument test args.length themselves.
   */
  protected XValue call(XNode context, Operator[] args) {
    if (name == "id")
      return id(context, args[0].getValue(context));
    if (name == "local-name")
      return XValue.get(XPath.getLocalName(node(context, args)));
    if (name == "namespace-uri")
      return XValue.get(XPath.getNamespaceURI(node(context, args)));
    if (name == "name")
      return XValue.get(XPath.getName(node(context, args)));
    if (name == "string")
      return XValue.get(string(context, args, 0));
    if (name == "concat") {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < args.length; i++)
        sb.append(args[i].getStringValue(context));
      return XValue.get(sb.toString());
    }
    if (name == "starts-with")
      return XValue.get(string(context, args, 0).startsWith(string(context, args, 1)));
    if (name == "contains")
      return XValue.get(string(context, args, 0).indexOf(string(context, args, 1)) >= 0);
    if (name == "substring-before")
      return XValue.get(XPath.getSubstringBefore(string(context, args, 0), string(context, args, 1)));
    if (name == "substring-after")
      return XValue.get(XPath.getSubstringAfter(string(context, args, 0), string(context, args, 1)));
    // A left-out length becomes positive infinity, so end is infinite and every character from
    // start on is kept.
    if (name == "substring")
      return XValue.get(substring(string(context, args, 0), args[1].getDoubleValue(context),
          args.length > 2 ? args[2].getDoubleValue(context) : Double.POSITIVE_INFINITY));
    if (name == "string-length")
      return XValue.get(XPath.length(string(context, args, 0)));
    if (name == "normalize-space")
      return XValue.get(XPath.getNormalizeSpace(string(context, args, 0)));
    if (name == "translate")
      return XValue.get(translate(string(context, args, 0), string(context, args, 1), string(context, args, 2)));
    if (name == "boolean")
      return XValue.get(args[0].getBooleanValue(context));
    if (name == "not")
      return XValue.get(!args[0].getBooleanValue(context));
    if (name == "lang")
      return XValue.get(lang(context, string(context, args, 0)));
    if (name == "number")
      return XValue.get(args.length == 0 ? XValue.asNumber(context) : args[0].getDoubleValue(context));
    // Adds the number value of each node; the total starts at 0, so an empty node-set gives 0.
    if (name == "sum") {
      NodeSet nodes = args[0].getNodeSetValue(context, true);
      double sum = 0;
      for (int i = 0; i < nodes.getLength(); i++)
        sum += XValue.asNumber(nodes.xitem(i));
      return XValue.get(sum);
    }
    if (name == "floor")
      return XValue.get(Math.floor(args[0].getDoubleValue(context)));
    if (name == "ceiling")
      return XValue.get(Math.ceil(args[0].getDoubleValue(context)));
    if (name == "round")
      return XValue.get(XPath.round(args[0].getDoubleValue(context)));
    if (name == "current")
      return XValue.getNodeSet(DynamicContext.get().currentNode);
    if (name == "generate-id") {
      XNode node = node(context, args);
      return XValue.get(node == null ? "" : DynamicContext.get().generateId(node));
    }
    // Only xsl:version, the number 1.0, and xsl:vendor are known. Any other name, one without a
    // prefix included, gives the empty string.
    if (name == "system-property") {
      String[] qname = qname(args[0].getStringValue(context));
      if (XSL_NS.equals(qname[0]) && "version".equals(qname[1]))
        return XValue.get(1.0);
      if (XSL_NS.equals(qname[0]) && "vendor".equals(qname[1]))
        return XValue.get("britelin");
      return XValue.get("");
    }
    if (name == "unparsed-entity-uri")
      return XValue.get(unparsedEntityUri(context, args[0].getStringValue(context)));
    if (name == "function-available") {
      String[] qname = qname(args[0].getStringValue(context));
      return XValue.get(query.factory.isAvailable(qname[0], qname[1]));
    }
    if (name == "element-available") {
      String[] qname = qname(args[0].getStringValue(context));
      // True only for an XSLT-namespace name listed in INSTRUCTIONS; a name without a prefix has a
      // null namespace and gives false.
      return XValue.get(XSL_NS.equals(qname[0]) && INSTRUCTIONS.indexOf(" " + qname[1] + " ") >= 0);
    }
    if (name == "current-group")
      return XPath.getCurrentGroup();
    if (name == "current-grouping-key")
      return XPath.getCurrentGroupingKey();
    // Any call for last, position, count, true or false ends here, as the chain above has no
    // branch for them.
    throw new XPathRuntimeException("Function " + name + "() is evaluated as an operator");
  }

  /**
   * Namespace URI and local name of a QName, the prefix resolved where the call was written.
   */
  private String[] qname(String qname) {
    // Without a colon the namespace is null, so 'version' alone never equals XSL_NS; an unbound
    // prefix throws instead of giving null.
    int colon = qname.indexOf(':');
    if (colon < 0)
      return new String[] { null, qname };
    String uri = query.getNamespaceForPrefix(qname.substring(0, colon));
    if (uri == null)
      throw new XPathRuntimeException("Undeclared namespace prefix in '" + qname + "'");
    return new String[] { uri, qname.substring(colon + 1) };
  }

  private static XValue id(XNode context, XValue value) {
    // Builds one whitespace-separated list of IDs: the string value of each node for a node-set,
    // else the value as a string. For example, id('a b') looks up 'a', then 'b'.
    StringBuffer ids = new StringBuffer();
    if (value.isNodeSet()) {
      NodeSet nodes = value.asNodeSet();
      for (int i = 0; i < nodes.getLength(); i++)
        ids.append(nodes.xitem(i).xstring()).append(' ');
    } else {
      ids.append(value.asString());
    }
    XMutableNodeSet result = XPath.createXMutableNodeSet(true);
    XNode root = NodeSetOperators.RootOperation.root(context);
    if (root.getNodeType() != Node.DOCUMENT_NODE)
      return result;
    StringTokenizer st = new StringTokenizer(ids.toString(), " \t\r\n");
    while (st.hasMoreTokens()) {
      // Which attributes count as IDs is decided by the DOM; an ID that matches nothing is
      // skipped.
      Node element = ((Document) root).getElementById(st.nextToken());
      if (element != null)
        result.add(DynamicContext.get().getXNode(element));
    }
    return result;
  }

  /**
   * The characters at positions p with round(start) <= p < round(start) + round(length).
   */
  static String substring(String s, double start, double length) {
    // Positions count from 1 in code points. For example, substring('12345', 2, 3) gives start 2
    // and end 5, so positions 2, 3 and 4 are kept and the result is '234'.
    start = XPath.round(start);
    double end = start + XPath.round(length);
    StringBuffer sb = new StringBuffer();
    int p = 0;
    for (int i = 0; i < s.length(); p++) {
      // A surrogate pair is one position and is copied whole, as n is 2 for it.
      int n = Character.charCount(s.codePointAt(i));
      if (p + 1 >= start && p + 1 < end)
        sb.append(s, i, i + n);
      i += n;
    }
    return sb.toString();
  }

  /**
   * Works per char: a char found in from becomes the char at the same index in to, or is dropped
   * when to is too short. Only its first place in from counts, so translate('--aaa--', 'abc-',
   * 'ABC') gives 'AAA'.
   */
  static String translate(String s, String from, String to) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int k = from.indexOf(c);
      if (k < 0)
        sb.append(c);
      else if (k < to.length())
        sb.append(to.charAt(k));
    }
    return sb.toString();
  }

  private static boolean lang(XNode context, String lang) {
    // Only the nearest node upward that has xml:lang decides, compared without case. For example,
    // xml:lang='en-US' matches lang('en') through the 'en-' prefix, but not lang('e').
    for (XNode n = context; n != null; n = n.xparent()) {
      XNode attribute = n.xattribute(XML_NS, "lang");
      if (attribute != null) {
        String value = attribute.xstring().toLowerCase();
        lang = lang.toLowerCase();
        return value.equals(lang) || value.startsWith(lang + "-");
      }
    }
    return false;
  }

  private static String unparsedEntityUri(XNode context, String name) {
    // Gives the empty string when the root is not a document, there is no doctype, the entity is
    // unknown or it has no system id.
    XNode root = NodeSetOperators.RootOperation.root(context);
    if (root.getNodeType() != Node.DOCUMENT_NODE || ((Document) root).getDoctype() == null)
      return "";
    Entity entity = (Entity) ((Document) root).getDoctype().getEntities().getNamedItem(name);
    return entity == null || entity.getSystemId() == null ? "" : entity.getSystemId();
  }
}
