/*
 * Runtime context that compiled stylesheet classes extend, holding the XPath dynamic state
 * (context node, position, size), the output handler chain, variable tables, key definitions and
 * numbering state for one transformation. transform() sets the input as the initial context node,
 * builds a ResultHandler from the JAXP Result, runs startTransformation between activate and
 * deactivate, and in its finally block ends the output document and clears per-run state. Static
 * helpers give generated code typed XPath comparisons, substring, boolean conversion and node
 * tests that avoid building node sets. Globals are computed lazily against the initial context
 * node. Documents loaded for document() are cached per run in both directions, URI to document and
 * node to URI.
 */
package com.britelin.xsltc.rt;

import com.britelin.c.Checkpoint;
import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.util.UriResolver;
import com.britelin.util.dom.QName;
import com.britelin.util.io.EncodingUtil;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Operator;
import com.britelin.xpath.Var;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathException;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathPattern;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XSource;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;
import com.britelin.xsltc.ExtensionElementCall;
import com.britelin.xsltc.WhitespaceStripChecker;
import com.britelin.xsltc.output.DomResultHandler;
import com.britelin.xsltc.output.FormatSelectingHandler;
import com.britelin.xsltc.output.HtmlOutputHandler;
import com.britelin.xsltc.output.ResultHandler;
import com.britelin.xsltc.output.SaxResultHandler;
import com.britelin.xsltc.output.TextCollectingHandler;
import com.britelin.xsltc.output.WriterOutputHandler;
import com.britelin.xsltc.output.WriterResultHandler;
import com.britelin.xsltc.output.XmlResultHandler;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the stylesheet through the protected hooks that return null or do little here:
 * startTransformation, initGlobalVariable, getWSSC, getStandalone and getDecimalFormat.
 */
public class CompiledXContext extends DynamicContext {
  /**
   * Dividing 1 by 0.0D gives positive infinity under Java double arithmetic; no exception is
   * thrown.
   */
  protected static final double NaN = Double.NaN, Infinity = 1 / 0.0D;
  public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
  public static final String XMLNS = "xmlns", DESCENDING = "descending";
  public static final XValue EMPTYSTRING = XValue.get("");
  public static final XValue XV0 = XValue.get(0.0), XV1 = XValue.get(1.0);

  public String baseURI;
  /**
   * One map with mixed keys: a URI string maps to its CachedDocument, and that document's node
   * maps back to the URI string. reset() clears it, so the cache lasts one transformation.
   */
  HashMap cachedDocs = new HashMap();

  /**
   * Top of a handler chain linked through next; the push and pop methods below replace this field,
   * so output always goes to whatever handler is current.
   */
  public ResultHandler rh;

  /**
   * Initial context node of the running transformation; evalGlobalVariable switches to it so a
   * global gets the same value wherever it is first read.
   */
  public XNode icn;

  /**
   * The array gets one slot per numbering id; with a count of zero it stays null, so
   * numberingContext(id) may only be called with an id below the count given here.
   */
  public CompiledXContext(int numberingcontexts) {
    if (numberingcontexts > 0)
      numberingContexts = new NumberingContext[numberingcontexts];
  }

  /**
   * Clears all per-transformation state. VarTable.reset clears the values of locals and globals,
   * so the next transformation computes its globals again; the loop below clears the chain
   * starting at parameters.
   */
  public void reset() {
    // Clearing fnResult lets setFuncResult succeed once more in the next run, and clearing
    // exprCache drops the name-to-VarInf arrays built by pushExpressionValues.
    super.reset();
    rh = null;
    icn = null;
    fnResult = null;

    cachedDocs.clear();
    variables.reset();
    // The body is empty because each reset() call returns the next entry, which drives the walk.
    for (VarInf i = parameters; i != null; i = i.reset());
    xvars = null;
    exprCache.clear();
  }

  /**
   * Consulted by loadDocument before it falls back to opening the URI as a plain StreamSource.
   */
  URIResolver resolver;

  /**
   * Keys are ExpandedName[] arrays, which hash by identity, so a lookup hits only when the same
   * array instance is passed again.
   */
  HashMap exprCache = new HashMap();
  private NumberingContext[] numberingContexts;

  CompiledTransformer transformer;
  protected XValue fnResult;
  protected VarInf parameters;

  /**
   * Current frame number; locals store the frame they were set in (VarInf.sf) and are compared
   * against this value to decide visibility.
   */
  protected int stackframe;
  VarInf xvars[];

  /**
   * Static and shared by every context instance; incremented once per transform call.
   */
  static int transformCount;

  /**
   * One shared empty node set returned by many accessors and key lookups, so callers must not add
   * nodes to it.
   */
  static final XMutableNodeSet EMPTY_NODESET = XPath.createXMutableNodeSet(false);
  static final XValue UNINITIALIZED_GLOBAL = XValue.get("uninitialized");

  final void transform(XNode input, Result result) throws TransformerException {
    // The transformation starts with position and size 1 on the input node, and icn keeps that
    // node for later global-variable evaluation.
    contextPosition = contextSize = 1; icn = input;
    contextNode = input;
    rh = createResultHandler(result, null);

    // The post-increment makes the first call and then every seventeenth call reach
    // Checkpoint.check.
    if (((transformCount++) % 17) == 0)
      Checkpoint.check(4, 50352137);

    // The document is started before activate, and the finally block ends it after deactivate, so
    // output is closed even when the stylesheet fails.
    rh.processStartDocument();
    activate();
    try {
      startTransformation();
    } catch (TRT exc) {
      if (exc.cause instanceof TransformerException)
        throw (TransformerException) exc.cause;
      if (exc.cause instanceof RuntimeException)
        throw (RuntimeException) exc.cause;
      throw exc;
    } finally {
      deactivate();
      rh.processEndDocument();
      // After reset, each key definition's clear() is called while the definitions stay
      // registered, and numbering contexts are dropped, so the same context object can run the
      // next transformation.
      reset();
      for (KeyDefinition def = keyDefinitions; def != null; def = def.next)
        def.clear();
      if (numberingContexts != null)
        for (int i = 0; i < numberingContexts.length; i++)
          numberingContexts[i] = null;
    }
  }

  // special compile time hooks
  protected void startTransformation() throws TransformerException {
    // Default behaviour copies the input node to the output; generated subclasses override this
    // with the compiled templates.
    rh.copyNode(contextNode);
  }

  protected final void setParameter(ExpandedName name, XValue value) {
    // Only global entries are searched; an unknown name is ignored, and a name declared through
    // addGlobalVar is unaffected because GVar.setValue does nothing.
    variables.setUserParam(name, value);
  }

  /**
   * Default says no decimal formats exist, which makes format-number fail for any named format and
   * use the default symbols for unnamed calls.
   */
  protected DecimalFormatSymbols getDecimalFormat(String uri, String localName) {
    return null;
  }

  static final String intern(String s) {
    return s == null ? null : s.intern();
  }

  /**
   * Returns the first character of fc, or def when the value is absent.
   */
  private static char firstCharOrDefault(String fc, char def) {
    return (fc == null || fc == "") ? def : fc.charAt(0);
  }

  protected static void addDecimalFormat(HashMap table, String uri,
      String localName, String dss, String gs, String ps, String pms, String zs,
      String s, String pss, String infinity, String nan, String minus) {
    DecimalFormatSymbols format = new DecimalFormatSymbols();
    // The key is the local name alone when there is no namespace, otherwise local name, a space
    // and the URI, for example "money urn:x"; getDecimalFormat(HashMap, ...) must build the same
    // key to find it.
    table.put(uri == null ? localName : localName + ' ' + uri, format);
    format.setDecimalSeparator(firstCharOrDefault(dss, '.'));
    format.setGroupingSeparator(firstCharOrDefault(gs, ','));
    format.setPercent(firstCharOrDefault(ps, '%'));
    format.setPerMill(firstCharOrDefault(pms, '\u2030'));
    format.setZeroDigit(firstCharOrDefault(zs, '0'));
    format.setDigit(firstCharOrDefault(s, '#'));
    format.setPatternSeparator(firstCharOrDefault(pss, ';'));
    // Infinity and NaN take whole strings, unlike the other symbols, which use only the first
    // character.
    format.setInfinity(infinity == null ? "Infinity" : infinity);
    format.setNaN(nan == null ? "NaN" : nan);
    format.setMinusSign(firstCharOrDefault(minus, '-'));
  }

  protected static DecimalFormatSymbols getDecimalFormat(HashMap table,
      String uri, String localName) {
    return (DecimalFormatSymbols) table
        .get(uri == null ? localName : localName + ' ' + uri);
  }

  /** wraps a checked exception into a runtime exception */
  protected static RuntimeException TRT(Exception exc) {
    return new TRT(exc);
  }

  protected XValue getFuncResult() {
    // A function body that never set a result yields the empty string.
    return fnResult == null ? EMPTYSTRING : fnResult;
  }

  protected final void setFuncResult(XValue result) throws TransformerException {
    // A second assignment in the same run is an error; reset() clears the field between runs.
    if (fnResult == null)
      fnResult = result;
    else
      throw new TransformerException("Function Result must not be set twice!");
  }

  /**
   * Resolves a URI for document(): without a base node it resolves against baseURI, and an empty
   * URI means baseURI itself. With a base node it uses the URI under which that node's document
   * was cached, or the source's system id, which requires the source to be a DOMSource.
   */
  DocServer.CachedDocument loadDocument(String uri, XSource source, Node ctx)
      throws TransformerException {
    if (ctx == null) {
      String base = baseURI;
      uri = "".equals(uri) ? base : UriResolver.resolve(uri, base);
    } else {
      Document doc = ctx.getOwnerDocument();
      // A Document node has no owner document, so the node itself is used.
      if (doc == null)
        doc = (Document) ctx;
      String baseSystemId = (String) cachedDocs.get(doc);
      if (baseSystemId == null)
        baseSystemId = ((DOMSource) source).getSystemId();
      uri = UriResolver.resolve(uri, baseSystemId);
    }
    // The resolved URI is loaded without a caller Source and with comments kept.
    return loadDocument(uri, null, false);
  }

  /**
   * Lookup order is the per-run cache, the shared DocServer cache, a standalone classpath
   * resource, the user URIResolver, and finally a plain StreamSource on the URI. With a null URI
   * only src is used and nothing is cached, which is how EEC.setContext loads a caller Source.
   */
  final DocServer.CachedDocument loadDocument(String uri, Source src,
      boolean skipComments) throws TransformerException {
    WhitespaceStripChecker wssc = getWSSC();
    // The key carries the whitespace strip checker as well as the URI.
    DocServer.DocumentKey key = new DocServer.DocumentKey(wssc, uri);
    String standalone = null;
    DocServer.CachedDocument doc = null;
    if (uri != null) {
      // look for in internally cached documents
      DocServer.CachedDocument cdoc = (DocServer.CachedDocument) cachedDocs
          .get(uri);
      // Hits in the per-run cache return before the shared cache is asked.
      if (cdoc != null)
        return cdoc;

      // look for in server cache
      DocServer.CachedDocument sdoc = DocServer.getDocument(key);
      if (sdoc != null)
        return sdoc;

      // check for standalone
      if ((standalone = getStandalone(uri)) != null)
        src = new StreamSource(new BufferedInputStream(getClass()
            .getResourceAsStream(standalone)));
    }

    // allow user resolution
    if (src == null && uri != null) {
      if (resolver != null)
        src = resolver.resolve(uri, null);
      if (src == null)
        src = new StreamSource(uri);
    }
    if (src != null) {
      try {
        // now load the document from input source
        doc = new DocServer.CachedDocument(key);
        // The parsed document is turned into an XNode and stored on a new cache entry built from
        // the same key.
        doc.node = getXNode(DocServer.getDocument(uri, src, getWSSC(), skipComments));
      } catch (FileNotFoundException e) {
        logger.logError("CompiledTransformer",
            "loadDocument Failed, File not found: " + e.getMessage(), null);
        throw new TransformerException(e);
      } catch (Exception e) {
        logger.logError("CompiledTransformer", "loadDocument Failed", e);
        throw new TransformerException(e);
      }
    }

    // Reached only when there was neither a URI nor a Source to read from.
    if (doc == null)
      return null;

    // cache
    if (uri != null) {
      // Both directions are stored: uri to document, and document node back to uri. The reverse
      // entry is what the context-relative loadDocument(String, XSource, Node) reads as the base
      // URI.
      cachedDocs.put(uri, doc);
      cachedDocs.put(doc.node, uri);
      // Registering in the shared cache lets later transformations find this document at the
      // server-cache step.
      DocServer.registerDocument(doc);
    }

    return doc;
  }

  /**
   * Hook for the stylesheet's strip-space rules; null here.
   */
  protected WhitespaceStripChecker getWSSC() {
    return null;
  }

  /**
   * Hook mapping URIs to bundled resources; null here means every URI is read normally.
   */
  protected String getStandalone(String uri) {
    return null;
  }

  protected static final XPathExpression compile(XPathFactory pf, String expr) {
    return compile(pf, expr, null);
  }

  protected static void addUnresolvedFun(String key, String fun) {
  }

  /**
   * Compiles and optimizes an expression; a syntax error prints its stack trace and then surfaces
   * as an unchecked RuntimeException carrying only the message text.
   */
  protected static XPathExpression compile(XPathFactory pf, String expr,
      PrefixResolver resolver) {
    try {
      return pf.createExpression(expr, resolver).optimize();
    } catch (XPathException exc) {
      exc.printStackTrace();
      throw new RuntimeException(exc.toString());
    }
  }

  protected static final XPathPattern compilePattern(XPathFactory pf,
      String expr) {
    return compilePattern(pf, expr, null);
  }

  protected static final XPathPattern compilePattern(XPathFactory pf,
      String expr, PrefixResolver resolver) {
    try {
      return pf.createPattern(expr, resolver);
    } catch (XPathException exc) {
      throw new RuntimeException(exc.toString());
    }
  }

  protected static final XPathPattern[] compilePatterns(XPathFactory pf,
      String expr) {
    return compilePatterns(pf, expr, null);
  }

  protected static final XPathPattern[] compilePatterns(XPathFactory pf,
      String expr, PrefixResolver resolver) {
    try {
      // unionSplit breaks a union pattern such as "a|b" into one pattern per branch.
      return pf.createPattern(expr, resolver).unionSplit();
    } catch (XPathException exc) {
      throw new RuntimeException(exc.toString());
    }
  }

  /**
   * Hashes the local name, or the node name when there is no local name, and masks off the sign
   * bit so the result is never negative; a hash of -5 becomes 2147483643.
   */
  protected static final int nameHash(Node node) {
    int namehash;
    String localName = node.getLocalName();
    if (localName == null) {
      String nodeName = node.getNodeName();
      namehash = nodeName.hashCode();
    } else
      namehash = localName.hashCode();
    return namehash & 0x7fffffff;
  }

  // support for compiled/unsupported constructs

  protected final ExpandedName expandedName() {
    Node node = contextNode;
    if (node instanceof XNode) {
      String localName = node.getLocalName();
      if (localName != null)
        return ExpandedName.iget(node.getNamespaceURI(), localName);
    } else {
      String localName = node.getLocalName();
      if (localName != null)
        return ExpandedName.get(node.getNamespaceURI(), localName);
    }
    return ExpandedName.get(null, node.getNodeName());
  }

  /**
   * XNode strings are returned unchanged while DOM strings are interned, so callers receive
   * strings that can be compared with ==.
   */
  protected final String internedLocalName() {
    Node node = contextNode;
    if (node instanceof XNode) {
      String localName = node.getLocalName();
      return localName != null ? localName : node.getNodeName().intern();
    } else {
      String localName = node.getLocalName();
      return localName != null ? localName.intern() : node.getNodeName()
          .intern();
    }
  }

  protected final String internedNamespaceURI() {
    Node node = contextNode;
    String namespace = node.getNamespaceURI();
    if (node instanceof XNode) {
      return namespace;
    } else {
      return namespace == null ? null : namespace.intern();
    }
  }

  // compiler optimized node test functions (optimized for speed)

  public final boolean xpHasExpandedElementName(String namespace, String name) {
    return contextNode.xIsElementWithExpandedName(namespace, name);
  }

  /**
   * True only when the context node is element namespace:name and its parent is element
   * parNamespace:parName; a missing or non-element parent gives false.
   */
  public final boolean xpHasExpandedElementName(String namespace, String name,
      String parNamespace, String parName) {
    Node node = contextNode;
    if (node instanceof XNode) {
      if (((XNode) node).xIsElementWithExpandedName(namespace, name)) {
        XNode par = (XNode) node.getParentNode();
        return par != null
            && par.xIsElementWithExpandedName(parNamespace, parName);
      }
    } else if (matchesExpandedName(node, namespace, name)) {
      Node par = node.getParentNode();
      return (par != null && par.getNodeType() == Node.ELEMENT_NODE && matchesExpandedName(
          par, parNamespace, parName));
    }
    return false;
  }

  public final boolean xpHasParentExpandedElementName(String namespace,
      String name) {
    Node node = contextNode;
    if (node instanceof XNode) {
      XNode par;
      return ((par = (XNode) node.getParentNode()) != null && par
          .xIsElementWithExpandedName(namespace, name));
    } else {
      Node par;
      return ((par = node.getParentNode()) != null
          && par.getNodeType() == Node.ELEMENT_NODE && matchesExpandedName(par,
            namespace, name));
    }
  }

  /**
   * Name test for plain DOM nodes: a node without a local name matches only a null namespace with
   * equal node name; a null namespace demands a node with no namespace URI; otherwise both
   * namespace and local name must be equal.
   */
  private static boolean matchesExpandedName(Node node, String namespace,
      String name) {
    String localName = node.getLocalName();
    if (localName == null) {
      return ((namespace == null) && node.getNodeName().equals(name));
    } else if (namespace == null) {
      return node.getNamespaceURI() == null && name.equals(localName);
    }
    return (namespace.equals(node.getNamespaceURI()) && name.equals(localName));
  }

  public final boolean xpHasExpandedAttributeName(String namespace, String name) {
    Node node = contextNode;
    return node instanceof XNode ? ((XNode) node).xIsAttributeWithExpandedName(
        namespace, name) : matchesExpandedName(node, namespace, name);
  }

  /**
   * The xpBool overloads apply XPath boolean() to the static type generated code already knows: a
   * node or object counts when non-null, a node set or string when non-empty, numbers and XValues
   * by XValue's rules.
   */
  public static boolean xpBool(Node value) {
    return value != null;
  }

  public static boolean xpBool(boolean value) {
    return value;
  }

  public static boolean xpBool(NodeSet value) {
    return value.getLength() > 0;
  }

  public static boolean xpBool(double value) {
    return XValue.asBoolean(value);
  }

  public static boolean xpBool(Object value) {
    return value != null;
  }

  public static boolean xpBool(String value) {
    return value.length() > 0;
  }

  public static boolean xpBool(XValue value) {
    return value.asBoolean();
  }

  /**
   * Node sets that are already XValues pass through; an empty one becomes the shared
   * EMPTY_NODESET; otherwise the items are copied one by one into a new mutable set.
   */
  public static XValue xpXvalue(NodeSet nodeset) {
    if (nodeset instanceof XValue)
      return (XValue) nodeset;
    int sz = nodeset.getLength();
    if (sz == 0)
      return EMPTY_NODESET;
    XMutableNodeSet set = XPath.createXMutableNodeSet(false);
    for (int i = 0; i < sz; i++)
      set.add(nodeset.xitem(i));
    return set;
  }

  // =,!=
  // value types: 1 boolean, 2 number, 5 node set

  public static boolean opEQ(double left, double right) {
    return left == right;
  }

  public static boolean opEQ(double left, String right) {
    return left == XValue.asNumber(right);
  }

  public static boolean opEQ(String left, double right) {
    return opEQ(right, left);
  }

  /**
   * Number against a node set is true as soon as any node's numeric value equals left, so 2 =
   * {"1", "2.0"} is true at the second node; against a boolean both sides become booleans;
   * otherwise numbers are compared, and NaN never equals anything.
   */
  public static boolean opEQ(double left, XValue right) {
    int rightType = right.getValueType();
    if (rightType == 5) {
      NodeList rightnl = right.asNodeSet();
      int rsz = rightnl.getLength();
      for (int r = 0; r < rsz; r++) {
        if (left == XValue.asNumber(rightnl.item(r)))
          return true;
      }
      return false;
    } else if (rightType == 1) {
      return XValue.asBoolean(left) == right.asBoolean();
    } else
      return left == right.asNumber();
  }

  public static boolean opEQ(XValue left, double right) {
    return opEQ(right, left);
  }

  public static boolean opEQ(String left, String right) {
    return left.equals(right);
  }

  /**
   * Same dispatch for a string: a node set matches if any node's string value equals it, a number
   * converts the string to a number, a boolean converts the string to a boolean, and other values
   * compare as strings.
   */
  public static boolean opEQ(String left, XValue right) {
    int rightType = right.getValueType();
    if (rightType == 5) {
      NodeSet rightns = right.asNodeSet();
      int rsz = rightns.getLength();
      for (int r = 0; r < rsz; r++) {
        if (left.equals(XValue.asString(rightns.xitem(r))))
          return true;
      }
      return false;
    } else if (rightType == 2)
      return opEQ(left, right.asNumber());
    else if (rightType == 1) {
      return XValue.asBoolean(left) == right.asBoolean();
    } else
      return left.equals(right.asString());
  }

  public static boolean opEQ(XValue left, String right) {
    return opEQ(right, left);
  }

  public static boolean opNEQ(double left, double right) {
    return left != right;
  }

  public static boolean opNEQ(double left, String right) {
    return left != XValue.asNumber(right);
  }

  public static boolean opNEQ(String left, double right) {
    return opNEQ(right, left);
  }

  /**
   * For a node set this is true when any node differs, so 1 != {1, 2} and 1 = {1, 2} are both
   * true, as XPath existential comparison gives.
   */
  public static boolean opNEQ(double left, XValue right) {
    int rightType = right.getValueType();
    if (rightType == 5) {
      NodeList rightnl = right.asNodeSet();
      int rsz = rightnl.getLength();
      for (int r = 0; r < rsz; r++) {
        if (left != XValue.asNumber(rightnl.item(r)))
          return true;
      }
      return false;
    } else if (rightType == 1) {
      return XValue.asBoolean(left) != right.asBoolean();
    } else
      return left != right.asNumber();
  }

  public static boolean opNEQ(XValue left, double right) {
    return opNEQ(right, left);
  }

  public static boolean opNEQ(String left, String right) {
    return !left.equals(right);
  }

  public static boolean opNEQ(String left, XValue right) {
    int rightType = right.getValueType();
    if (rightType == 5) {
      NodeSet rightns = right.asNodeSet();
      int rsz = rightns.getLength();
      for (int r = 0; r < rsz; r++) {
        if (!left.equals(XValue.asString(rightns.xitem(r))))
          return true;
      }
      return false;
    } else if (rightType == 2)
      return opNEQ(left, right.asNumber());
    else if (rightType == 1) {
      return XValue.asBoolean(left) != right.asBoolean();
    } else
      return !left.equals(right.asString());
  }

  public static boolean opNEQ(XValue left, String right) {
    return opNEQ(right, left);
  }

  // substring functions:

  public static String substring(String value, int start) {
    if (start > value.length())
      return "";
    return value.substring(start - 1);
  }

  public static String xpSubstring(String value, double start) {
    // An infinite length makes the end clamp to the string length, so the rest of the string is
    // returned.
    return xpSubstring(value, start, Double.POSITIVE_INFINITY);
  }

  /**
   * Integer form: start is lifted to at least 1 and made 0-based, the end is start+length-1
   * clamped to the string; "12345", 2, 3 gives indices 1 to 4, "234", and start 0, length 3 gives
   * "12".
   */
  public static String xpSubstring(String value, int start, int length) {
    int vSize = value.length();
    int s = Math.max(1, start) - 1;
    if (s >= vSize)
      return "";
    int e = (start + length) - 1;
    e = e > vSize ? vSize : e < 0 ? 0 : e;
    return value.substring(s, e);
  }

  public static String xpSubstring(String value, double start, int length) {
    return xpSubstring(value, start, (double) length);
  }

  public static String xpSubstring(String value, int start, double length) {
    return xpSubstring(value, (double) start, length);
  }

  /**
   * The characters at positions p with round(start) <= p < round(start) + round(length); a NaN
   * start or end selects none.
   */
  public static String xpSubstring(String value, double start, double length) {
    // Example "12345", 1.5, 2.6: s = 2, e = 5, from = 1, to = min(5, max(1, 4)) = 4, giving "234";
    // a start of negative infinity with infinite length makes e NaN and returns "".
    double s = XPath.round(start);
    double e = s + XPath.round(length);
    if (Double.isNaN(e))
      return "";
    int vSize = value.length();
    int from = (int) Math.min(vSize, Math.max(0, s - 1));
    return value.substring(from, (int) Math.min(vSize, Math.max(from, e - 1)));
  }

  // optimized node set accessors for no predicate:

  public final NodeSet xpChildren() {
    // Fills a fresh set by letting the child iterator visit it.
    XMutableNodeSet target = XPath.createXMutableNodeSet(false);
    contextNode.xchildren().accept(target);
    return target;
  }

  public final boolean xpHasChildren() {
    // XPath gives attributes no children, so an attribute is excluded even when its DOM node has
    // text children.
    return contextNode.getNodeType() != Node.ATTRIBUTE_NODE
        && contextNode.hasChildNodes();
  }

  public final String xpStringChildren() {
    // string() of a node set takes the first node, so only the first child is converted;
    // attributes yield "".
    return contextNode.getNodeType() == Node.ATTRIBUTE_NODE ? "" : XValue
        .asString((XNode) contextNode.getFirstChild());
  }

  public final NodeSet xpElementChildren() {
    XMutableNodeSet target = XPath.createXMutableNodeSet(false);
    XNodeIterator i = contextNode.xchildren();
    try {
      XNode child;
      while ((child = i.next()) != null)
        if (child.xIsElement())
          target.add(child);
    } finally {
      i.release();
    }
    return target;
  }

  /**
   * The empty loop skips non-element children; the finally releases the iterator even on the
   * return path.
   */
  private final XNode firstElementChild() {
    XNodeIterator i = contextNode.xchildren();
    try {
      XNode child;
      while ((child = i.next()) != null && !child.xIsElement())
        ;
      return child;
    } finally {
      i.release();
    }
  }

  public final NodeSet xpElementChildren(long mask, String namespace,
      String name) {
    XMutableNodeSet target = XPath.createXMutableNodeSet(false);
    XNodeIterator i = contextNode.xchildren();
    try {
      XNode child;
      while ((child = i.next()) != null)
        if (child.xIsElementWithExpandedName(namespace, name))
          target.add(child);
    } finally {
      i.release();
    }
    return target;
  }

  private final XNode firstChildWithExpandedName(long mask, String namespace,
      String name) {
    // The mask goes to the iterator, and each child is still checked by expanded name before it is
    // accepted.
    XNodeIterator i = contextNode.xchildren(mask, false);
    try {
      XNode child;
      while ((child = i.next()) != null
          && !child.xIsElementWithExpandedName(namespace, name))
        ;
      return child;
    } finally {
      i.release();
    }
  }

  public final boolean xpHasElementChildren() {
    return firstElementChild() != null;
  }

  public final String xpStringElementChildren() {
    return XValue.asString(firstElementChild());
  }

  public final boolean xpHasElementChildren(long mask, String namespace,
      String name) {
    return firstChildWithExpandedName(mask, namespace, name) != null;
  }

  public final String xpStringElementChildren(long mask, String namespace,
      String name) {
    return XValue.asString(firstChildWithExpandedName(mask, namespace, name));
  }

  final boolean xpHasRealAttribute(Node n) {
    // Namespace declarations sit in the xmlns namespace and are not attributes in XPath, so they
    // are filtered out.
    return !XMLNS_NS.equals(n.getNamespaceURI());
  }

  public final boolean xpHasRealAttribute(XNode n) {
    return n.xIsAttribute();
  }

  public final NodeSet xpAttributes() {
    XMutableNodeSet target = XPath.createXMutableNodeSet(false);
    XNodeIterator i = contextNode.xattributes();
    try {
      XNode attr;
      while ((attr = i.next()) != null)
        if (attr.xNamespaceURI() != XMLNS_NS)
          target.add(attr);
    } finally {
      i.release();
    }
    return target;
  }

  public final boolean xpHasAttributes() {
    XNodeIterator i = contextNode.xattributes();
    try {
      XNode attr;
      while ((attr = i.next()) != null
          && attr.xNamespaceURI() == XMLNS_NS)
        ;
      return attr != null;
    } finally {
      i.release();
    }
  }

  /**
   * string() of the first attribute that is not a namespace declaration, or "" when there is none.
   */
  public final String xpStringAttributes() {
    XNodeIterator i = contextNode.xattributes();
    try {
      XNode attr;
      while ((attr = i.next()) != null
          && attr.xNamespaceURI() == XMLNS_NS)
        ;
      return attr == null ? "" : attr.xstring();
    } finally {
      i.release();
    }
  }

  protected final XNode xpAttributeNode(String namespace, String name) {
    return contextNode.xattribute(namespace, name);
  }

  public final NodeSet xpAttribute(String namespace, String name) {
    return xpXValueAttribute(namespace, name).asNodeSet();
  }

  /**
   * Wraps the context node in a one-node set for the self-axis accessors.
   */
  private final NodeSet contextNodeSet() {
    return XValue.getNodeSet(contextNode).asNodeSet();
  }

  /** returns the self::text() node, if exists, otherwise empty node set */
  public final NodeSet xpSelfText() {
    return xpHasSelfText() ? contextNodeSet() : EMPTY_NODESET;
  }

  /** returns true if self::text() exists */
  public final boolean xpHasSelfText() {
    short nt = contextNode.getNodeType();
    return (nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE);
  }

  public final String xpStringSelfText() {
    return xpHasSelfText() ? contextNode.getNodeValue() : "";
  }

  public final NodeSet xpSelfElement() {
    return xpHasSelfElement() ? contextNodeSet() : EMPTY_NODESET;
  }

  public final boolean xpHasSelfElement() {
    return contextNode.getNodeType() == Node.ELEMENT_NODE;
  }

  public final String xpStringSelfElement() {
    return xpHasSelfElement() ? XValue.asString(contextNode) : "";
  }

  public final NodeSet xpSelfElement(String namespace, String name) {
    return xpHasSelfElement(namespace, name) ? contextNodeSet() : EMPTY_NODESET;
  }

  public final boolean xpHasSelfElement(String namespace, String name) {
    return contextNode.getNodeType() == Node.ELEMENT_NODE
        && xpHasExpandedElementName(namespace, name);
  }

  public final String xpStringSelfElement(String namespace, String name) {
    return xpHasSelfElement(namespace, name) ? XValue.asString(contextNode)
        : "";
  }

  public final NodeSet xpParent() {
    return xpXValueParent().asNodeSet();
  }

  /**
   * Without a parent, as at a document node, the shared empty set is returned.
   */
  public final XValue xpXValueParent() {
    XNode par = contextNode.xparent();
    return par == null ? EMPTY_NODESET : XValue.getNodeSet(par);
  }

  public final boolean xpHasParent() {
    return contextNode.xparent() != null;
  }

  public final String xpStringParent() {
    return XValue.asString(contextNode.xparent());
  }

  public final XValue xpXValueAttribute(String namespace, String name) {
    XNode node = xpAttributeNode(namespace, name);
    return node == null ? EMPTY_NODESET : XValue.getNodeSet(node);
  }

  public final boolean xpHasAttribute(String namespace, String name) {
    return xpAttributeNode(namespace, name) != null;
  }

  public final String xpStringAttribute(String namespace, String name) {
    Node n = xpAttributeNode(namespace, name);
    return n == null ? "" : n.getNodeValue();
  }

  /**
   * Splits at the first colon: "xsl:template" gives {"xsl", "template"}, a name without a colon
   * gives {null, name}; both parts are interned.
   */
  public static String[] splitQName(String name) {
    int colon = name.indexOf(':');
    String[] qname = new String[2];
    if (colon >= 0) {
      qname[0] = intern(name.substring(0, colon));
      qname[1] = intern(name.substring(colon + 1));
    } else {
      qname[0] = null;
      qname[1] = intern(name);
    }
    return qname;
  }

  //
  // key mgmt
  //

  protected final void addKeyDefinition(ExpandedName name,
      XPathPattern matcher, XPathExpression value) {
    // New definitions are prepended, so findKeyDefinition finds the newest one with a given name
    // first.
    keyDefinitions = new KeyDefinition(keyDefinitions, name, matcher, value);
  }

  private final KeyDefinition findKeyDefinition(ExpandedName name) {
    for (KeyDefinition def = keyDefinitions; def != null; def = def.next) {
      // Names are compared by reference, so only the identical ExpandedName instance finds a
      // definition.
      if (def.name == name)
        return def;
    }
    return null;
  }

  protected final NodeSet getKeyNodes(String namespaceprefix, String keyname,
      XValue value) {
    return getKeyNodes(ExpandedName.get(namespaceprefix, keyname), value);
  }

  /**
   * An undeclared key yields an empty node set rather than an error. A non-node-set value is
   * looked up once by its string; a node set is looked up once per node string value and the
   * results are gathered into one target set.
   */
  protected final NodeSet getKeyNodes(ExpandedName name, XValue value) {
    KeyDefinition def = findKeyDefinition(name);
    if (def == null)
      return EMPTY_NODESET;
    if (!value.isNodeSet())
      return def.getKeyNodes(value.asString(), this);

    XMutableNodeSet target = XPath.createXMutableNodeSet(true);
    NodeSet ns = value.asNodeSet();
    for (int i = 0; i < ns.getLength(); i++) {
      NodeSet nodes = def.getKeyNodes(ns.xitem(i).xstring(), this); // inefficient
      for (int j = 0; j < nodes.getLength(); j++)
        target.add(nodes.xitem(j));
    }
    return target;
  }

  protected final NodeSet getKeyNodes(String namespaceprefix, String keyname,
      String keyvalue) {
    KeyDefinition def = findKeyDefinition(ExpandedName.get(namespaceprefix,
        keyname));
    if (def == null)
      return EMPTY_NODESET;
    return def.getKeyNodes(keyvalue, this);
  }

  private KeyDefinition keyDefinitions;

  // numbering

  final NumberingContext numberingContext(int id) {
    // Contexts are created lazily per id and discarded at the end of transform, so no numbering
    // state carries over between runs.
    if (numberingContexts[id] == null)
      numberingContexts[id] = new NumberingContext();
    return numberingContexts[id];
  }

  /**
   * Writes xsl:number output. An explicit value is rounded, while values below 0.5, NaN, infinite
   * or above Integer.MAX_VALUE are written as their plain XPath string. Otherwise the level picks
   * the counting method; the level is compared with ==, so it must be the interned literal.
   */
  public final void formatNumber(int nId, Double nValue, String nFormat,
      String nLevel, XPathPattern nCount, XPathPattern nFrom, String nLang,
      String nLetterValue, String nGroupingSeparator, Double nGroupingSize)
      throws TransformerException {
    XNode context = contextNode;
    NumberingContext nc = numberingContext(nId);
    int[] result = nc.singleValue;
    if (nValue != null) {
      double dval = nValue.doubleValue();
      if (dval < 0.5 || Double.isNaN(dval) || Double.isInfinite(dval)
          || dval > (double) Integer.MAX_VALUE) {
        rh.characters(XValue.asString(dval));
        return;
      }
      // XPath rounding maps 2.5 to 3 and 0.5 to 1, the smallest number that reaches formatting.
      result[0] = (int) XPath.round(dval);
    } else if (nLevel == "simple") {
      result[0] = nc.getNumberSimple(context);
      // A count of 0 for simple or single level writes nothing; level any continues and formats
      // the 0.
      if (result[0] == 0)
        return;
    } else if (nLevel == "single") {
      result[0] = nc.getNumberSingle(context, nCount, nFrom);
      if (result[0] == 0)
        return;
    } else if (nLevel == "any") {
      result[0] = nc.getNumberAny(context, nCount, nFrom);
    } else if (nLevel == "multiple") {
      // Only "multiple" replaces result with a fresh array, which is why the check result ==
      // nc.singleValue below detects a single number.
      result = nc.getNumberMulti(context, nCount, nFrom);
    }
    int gsize = 0;
    String gseparator = "";
    if (nGroupingSize != null)
      gsize = (int) nGroupingSize.doubleValue();
    if (nGroupingSeparator != null)
      gseparator = nGroupingSeparator;

    // single number without format, grouping or language: plain output
    if ((result == nc.singleValue) && (nFormat == null) && (gsize == 0)
        && (nLang == null)) {
      rh.characters(String.valueOf(result[0]));
      return;
    }
    Numberer numberer;
    // Only the language "DE", in any case, selects the German numberer; every other language,
    // including none, uses English.
    if ("DE".equalsIgnoreCase(nLang))
      numberer = Numberer.DE;
    else
      numberer = Numberer.EN;

    if (nLetterValue == null)
      nLetterValue = "";

    NumberFormatter nf;
    if (nFormat == null) {
      nf = NumberFormatter.DEFAULT;
    } else {
      nf = nc.getFormatter(nFormat);
    }
    rh.characters(nf.format(result, gsize, gseparator, nLetterValue,
        numberer));
  }

  //
  // result handling
  //
  static final Properties EP = new Properties();

  /**
   * Builds the output handler for a JAXP Result; properties override the stylesheet's output
   * settings taken from transformer. A StreamResult gets a writer-based handler chosen by output
   * method, a DOMResult a DOM builder, a SAXResult a SAX forwarder; other Result classes are
   * rejected.
   */
  final ResultHandler createResultHandler(Result result, Properties properties)
      throws TransformerException {
    if (properties == null)
      properties = EP;
    if (result instanceof StreamResult) {
      StreamResult sres = (StreamResult) result;
      Writer writer = null;
      // Defaults for an output stream: UTF-8 with mask 0xffff. A caller-supplied Writer declares
      // no encoding and narrows the mask to 0x7f.
      int asciimask = 0xffFF;
      String oEncoding = "UTF8";
      String encoding = "utf-8";
      if (sres.getWriter() != null) {
        writer = sres.getWriter();
        encoding = oEncoding = null;
        asciimask = 0x7f;
      }
      if (writer == null) {
        if (sres.getOutputStream() == null)
          throw new TransformerException("No result stream defined");
        String provEncoding = properties.getProperty("encoding",
            transformer.oEncoding);
        if (provEncoding != null) {
          // An encoding the normalizer cannot map leaves the UTF-8 defaults; ISO-8859-1 widens the
          // mask to 0xff. The stream uses the mapped name, while the declared encoding keeps the
          // name as given.
          String mapped = EncodingUtil.normalizeEncoding(provEncoding);
          if (mapped != null) {
            oEncoding = mapped;
            EncodingUtil.validate(mapped);
            if ("ISO_8859_1".equals(mapped) || "ISO-8859-1".equals(mapped))
              asciimask = 0xff;
            encoding = provEncoding;
          }
        }
        try {
          writer = new OutputStreamWriter(sres.getOutputStream(),
              oEncoding);
        } catch (UnsupportedEncodingException e) {
          throw new TransformerException(e);
        }
      }

      ResultHandler retval;
      WriterOutputHandler writerOutput;
      String method = properties.getProperty("method");
      // A property value is interned so the == tests below work; the stylesheet default is used as
      // stored. Any other method, including none, gets FormatSelectingHandler.
      if (method == null)
        method = transformer.oMethod;
      else
        method = method.intern();
      if ("html" == method) {
        writerOutput = new HtmlOutputHandler(null, writer, (char) asciimask);
        retval = writerOutput;
      } else if ("xml" == method) {
        writerOutput = new WriterOutputHandler(null, writer, (char) asciimask);
        // For xml the returned handler wraps writerOutput, and the settings below are applied to
        // writerOutput, not to the wrapper.
        retval = new XmlResultHandler(this, writerOutput);
      } else if ("text" == method) {
        retval = writerOutput = new WriterResultHandler(null, writer,
            (char) asciimask);
      } else {
        retval = writerOutput = new FormatSelectingHandler(this, null, writer,
            (char) asciimask);
      }
      writerOutput.version = properties.getProperty("version",
          transformer.oVersion);
      writerOutput.indent = "yes".equals(properties.getProperty("indent",
          transformer.oIndent));
      writerOutput.encoding = encoding;
      writerOutput.publicId = properties.getProperty("doctype-public",
          transformer.oDoctypePublic);
      writerOutput.systemId = properties.getProperty("doctype-system",
          transformer.oDoctypeSystem);
      writerOutput.omitXmlDecl = "yes".equals(properties.getProperty(
          "omit-xml-declaration", transformer.oOmitXmlDeclaration));
      writerOutput.standalone = properties.getProperty("standalone",
          transformer.oStandalone);
      return retval;
    }
    if (result instanceof DOMResult) {
      DOMResult dres = (DOMResult) result;
      Document doc;
      Node node = dres.getNode();
      // Without a target node a new Document is built and written back to the result, so the
      // caller can read it after the transformation.
      if (node == null) {
        try {
          node = doc = getDocumentBuilderFactory().newDocumentBuilder()
              .newDocument();
        } catch (Exception exc) {
          throw TRT(exc);
        }
      } else {
        doc = node.getOwnerDocument();
        if (doc == null)
          doc = (Document) node;
      }

      dres.setNode(node);

      return new DomResultHandler(null, doc, node);
    }
    if (result instanceof SAXResult) {
      SAXResult sres = (SAXResult) result;
      return new SaxResultHandler(null, sres
          .getHandler(), sres.getLexicalHandler());
    }

    throw new TransformerException("Unsupported Result class:"
        + result.getClass());
  }

  public final void pushResultTreeFragmentHandler() throws TransformerException {
    // The new handler chains to the previous one through next, so pops must match pushes in
    // reverse order.
    Document doc = getNodeFactory();
    rh = new DomResultHandler(rh, doc, doc
        .createDocumentFragment());
  }

  public final void pushStringHandler() throws TransformerException {
    rh = new TextCollectingHandler(rh);
  }

  public final XValue popResultTreeFragmentHandler()
      throws TransformerException {
    // Assumes the current handler is the DomResultHandler pushed by pushResultTreeFragmentHandler;
    // its fragment is returned as a node set and output goes back to the previous handler.
    rh.processEndDocument();
    DomResultHandler drh = (DomResultHandler) rh;
    rh = rh.next;
    return XValue.getNodeSet(getXNode(drh.currentNode));
  }

  public final String popStringHandler() throws TransformerException {
    // The collected text comes from the handler's toString.
    String retval = rh.toString();
    rh = rh.next;
    return retval;
  }

  // result handler pass throughs:
  public final void rhStartCopy() throws TransformerException {
    // Shallow copy for xsl:copy: an element is only started and rhEndCopy closes it, other kinds
    // are written whole, and node types without a case, such as the document node, produce
    // nothing.
    XNode node = contextNode;
    String localName = node.xLocalName();
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
      rh.startElement(node.xNamespaceURI(), node.xPrefix(), localName);
      break;
    case Node.ATTRIBUTE_NODE:
      rh.addAttribute(node.xNamespaceURI(), node.xPrefix(), localName,
          node.getNodeValue());
      break;
    case Node.TEXT_NODE:
      rh.characters(node.getNodeValue());
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      rh.pi(node.getNodeName(), node.getNodeValue());
      break;
    case Node.CDATA_SECTION_NODE:
      rh.cdata(node.getNodeValue());
      break;
    case Node.COMMENT_NODE:
      rh.comment(node.getNodeValue());
      break;
    }
  }

  public final void rhEndCopy() throws TransformerException {
    if (contextNode.xIsElement())
      rh.endElement();
  }

  protected final void rhStartElement(String ns, String prefix, String name)
      throws TransformerException {
    rh.startElement(ns, prefix, name);
  }

  protected final void rhStartElement(String name) throws TransformerException {
    rh.startElement(null, null, name);
  }

  protected final void rhEndElement() throws TransformerException {
    rh.endElement();
  }

  protected final void rhAddAttribute(String name, String value)
      throws TransformerException {
    rh.addAttribute(name, value);
  }

  protected final void rhAddAttribute(String ns, String prefix, String name,
      String value) throws TransformerException {
    rh.addAttribute(ns, prefix, name, value);
  }

  protected final void rhCharacters(String value) throws TransformerException {
    rh.characters(value);
  }

  protected final void rhCharacters(String value, char disabledescapes)
      throws TransformerException {
    rh.characters(value, disabledescapes);
  }

  protected final void rhRawCharacters(String value)
      throws TransformerException {
    rh.rawCharacters(value);
  }

  protected final void rhPI(String name, String value)
      throws TransformerException {
    rh.pi(name, value);
  }

  protected final void rhComment(String value) throws TransformerException {
    rh.comment(value);
  }

  protected final void rhCopyNode() throws TransformerException {
    rh.copyNode(contextNode);
  }

  protected final void rhCopyNode(NodeSet ns) throws TransformerException {
    int sz = ns.getLength();
    for (int i = 0; i < sz; i++)
      rh.copyNode(ns.xitem(i));
  }

  /**
   * Node sets (type 5) are copied node by node; every other value is written as its string.
   */
  protected final void rhCopyValue(XValue value) throws TransformerException {
    if (value.getValueType() == 5)
      rhCopyNode(value.asNodeSet());
    else
      rhCharacters(value.asString());
  }

  protected final void rhCopyNodeValue() throws TransformerException {
    rh.characters(contextNode.getNodeValue());
  }

  protected final void rhCopyStringValue() throws TransformerException {
    rh.characters(contextNode.xstring());
  }

  protected final void rhCopyStringValueRaw() throws TransformerException {
    rh.rawCharacters(contextNode.xstring());
  }

  protected final void rhPush(ResultHandler rh) throws TransformerException {
    // Replaces the handler without linking it to the previous one; rhPop returns to whatever the
    // current handler's pop() returns.
    this.rh = rh;
  }

  protected final void rhPop() throws TransformerException {
    rh = rh.pop();
  }

  // support functions

  protected static XPathFactory createXPathFactory() {
    // Unknown functions do not fail compilation: a message is printed and a placeholder is
    // registered whose call throws, so the error shows only when the function is actually called.
    XPathFactory retval = new XPathFactory() {
      public XFunction getFunction(String name) {
        XFunction f = super.getFunction(name);
        if (f == null) {
          System.out.println("Adding dummy for: " + name);
          addFunction(name, f = new XFunction() {
            public int getResultType() {
              return 0;
            }

            protected XValue call(XNode ctx, Operator[] args) {
              throw new RuntimeException("Unknown XPath Function Called: "
                  + name);
            }
          });
        }
        return f;
      }

      public XFunction getFunction(String namespace, String name) {
        XFunction f = super.getFunction(namespace, name);
        if (f == null) {
          System.out.println("Adding dummy for: " + namespace + ":" + name);
          addFunction(namespace, name, f = new XFunction() {
            public int getResultType() {
              return 0;
            }

            protected XValue call(XNode ctx, Operator[] args) {
              throw new RuntimeException("Unknown XPath Function Called: "
                  + namespace + ':' + name);
            }
          });
        }
        return f;
      }
    };
    // document, key and format-number are added because they need the transformation context.
    retval.addFunction("document", new DocumentFunction());
    retval.addFunction("key", new KeyFunction());
    retval.addFunction("format-number", new FormatNumberFunction());
    retval.setCreateDocumentOrderIndices(false);
    retval.setSupportSignatures(false);
    return retval;
  }

  private final VarTable variables = new VarTable();

  public XValue getVariable(ExpandedName name) {
    // Locals are visible only in the current frame; otherwise the global entry answers.
    return variables.getValue(name, stackframe);
  }

  public ArrayList getVariablesInScope() {
    return variables.getVariablesInScope(stackframe);
  }

  public void setVariable(ExpandedName name, XValue value) {
    // Variables are immutable during a transformation, so every call is rejected.
    throw new XPathRuntimeException("Setting of variables not allowed!");
  }

  protected final XValue getVar(ExpandedName name) throws TransformerException {
    XValue value = getVariable(name);
    if (value == null)
      throw new TransformerException("Variable " + name + " is undefined!");
    else
      return value;
  }

  protected final void templateUndefined(String name)
      throws TransformerException {
    throw new TransformerException("Template '" + name
        + "' called - but never defined!");
  }

  protected final VarInf addGlobalVar(ExpandedName name) {
    return variables.addGlobalVar(name);
  }

  protected final VarInf addGlobalParam(ExpandedName name) {
    return variables.addGlobalParam(name);
  }

  protected final VarInf addLocal(ExpandedName name) {
    return variables.addLocal(name);
  }

  protected final VarInf addLocal(ExpandedName name, VarInf cur) {
    return variables.addLocal(name, cur);
  }

  /**
   * Globals are evaluated with the initial context node at position 1 of 1, and the caller's
   * context is restored in the finally block even when evaluation throws. A null from
   * initGlobalVariable means the name has no definition.
   */
  private final XValue evalGlobalVariable(ExpandedName name)
      throws TransformerException {
    XNode ocn = contextNode;
    int ocp = contextPosition;
    int ocs = contextSize;

    contextNode = icn;
    contextSize = contextPosition = 1;

    try {
      XValue value = initGlobalVariable(name);
      if (value == null)
        throw new TransformerException("Global Variable " + name
            + " is undefined!");
      else
        return value;
    } finally {
      contextNode = ocn;
      contextPosition = ocp;
      contextSize = ocs;
    }
  }

  protected XValue initGlobalVariable(ExpandedName name)
      throws TransformerException {
    return null;
  }

  // var maps:

  protected void pushExpressionValues(ExpandedName[] names) {
    // Name arrays are resolved to entries once and cached; the previous xvars is pushed on the
    // context stack, so nested pushes restore correctly when popExpressionValues runs.
    VarInf[] current = (VarInf[]) exprCache.get(names);
    if (current == null) {
      current = new VarInf[names.length];
      for (int i = current.length; i-- > 0;)
        current[i] = variables.getVar(names[i]);
      exprCache.put(names, current);
    }
    push(xvars);
    xvars = current;
  }

  protected void popExpressionValues() {
    xvars = (VarInf[]) pop();
  }

  protected XValue getExpressionValue(int vidx) {
    try {
      // vidx indexes the names array given to the matching pushExpressionValues; checked
      // exceptions are rethrown unchecked because XPath evaluation cannot declare them.
      return xvars[vidx].getValue(stackframe);
    } catch (TransformerException exc) {
      throw new XPathRuntimeException(exc.toString());
    }
  }

  /**
   * Shared entry returned for names that are neither local nor global; its value is null.
   */
  private static final VarInf undefinedVar = new VarInf(null, null);

  /**
   * Two 47-bucket hash tables, one for locals and one for globals, each bucket a chain with the
   * newest entry first so it shadows older ones of the same name. Names are compared by reference.
   */
  private class VarTable {
    static final int TABLE_SIZE = 47;

    int size;
    VarInf[] lvars = new VarInf[TABLE_SIZE], gvars = new VarInf[TABLE_SIZE];

    VarInf addGlobalVar(ExpandedName name) {
      int hsh = name.tableIndex(TABLE_SIZE);
      return gvars[hsh] = new GVar(CompiledXContext.this, gvars[hsh], name);
    }

    VarInf addGlobalParam(ExpandedName name) {
      int hsh = name.tableIndex(TABLE_SIZE);
      return gvars[hsh] = new GPar(CompiledXContext.this, gvars[hsh], name);
    }

    VarInf addLocal(ExpandedName name) {
      int hsh = name.tableIndex(TABLE_SIZE);
      return lvars[hsh] = new VarInf(lvars[hsh], name);
    }

    VarInf addLocal(ExpandedName name, VarInf cur) {
      int hsh = name.tableIndex(TABLE_SIZE);
      return lvars[hsh] = new SVar(lvars[hsh], name, cur);
    }

    VarInf getVar(ExpandedName name) {
      int hsh = name.tableIndex(TABLE_SIZE);
      for (Var f = lvars[hsh]; f != null; f = f.next)
        if (f.name == name)
          return (VarInf) f;
      for (Var f = gvars[hsh]; f != null; f = f.next)
        if (f.name == name)
          return (VarInf) f;
      return undefinedVar;
    }

    /**
     * Collects locals set in exactly the given frame, followed by every global.
     */
    ArrayList getVariablesInScope(int stackframe) {
      Var f;
      ArrayList<VarInf> v = new ArrayList<VarInf>();
      for (int i = TABLE_SIZE; i-- > 0;) {
        for (f = lvars[i]; f != null; f = f.next) {
          if (((VarInf) f).sf != stackframe)
            continue;
          v.add((VarInf) f);
        }
      }
      for (int i = TABLE_SIZE; i-- > 0;) {
        for (f = gvars[i]; f != null; f = f.next) {
          v.add((VarInf) f);
        }
      }
      return v;
    }

    /**
     * A local matches only if it was set in exactly the given stack frame; otherwise the global
     * entry's value is returned, computed on first use. Returns null when the name is unknown.
     */
    XValue getValue(ExpandedName name, int stackframe) {
      int hsh = name.tableIndex(TABLE_SIZE);
      for (Var f = lvars[hsh]; f != null; f = f.next)
        if (f.name == name && ((VarInf) f).sf == stackframe)
          return f.value;
      for (Var f = gvars[hsh]; f != null; f = f.next)
        if (f.name == name)
          return f.getValue();
      return null;
    }

    /**
     * Uses the same lookup as getValue and assigns the value; a name that is found nowhere is
     * silently ignored.
     */
    void setValue(ExpandedName name, int stackframe, XValue value) {
      int hsh = name.tableIndex(TABLE_SIZE);
      for (Var f = lvars[hsh]; f != null; f = f.next)
        if (f.name == name && ((VarInf) f).sf == stackframe) {
          f.value = value;
          return;
        }

      for (Var f = gvars[hsh]; f != null; f = f.next) {
        if (f.name == name) {
          f.value = value;
          return;
        }
      }
    }

    /**
     * Clears the values of locals and globals; the entries keep their chain position.
     */
    void reset() {
      for (int i = TABLE_SIZE; i-- > 0;) {
        // Empty bodies again: reset() clears an entry and returns the next one.
        for (VarInf f = lvars[i]; f != null; f = f.reset())
          ;
        for (VarInf f = gvars[i]; f != null; f = f.reset())
          ;
      }
    }

    void setUserParam(ExpandedName name, XValue value) {
      int hsh = name.tableIndex(TABLE_SIZE);
      for (Var f = gvars[hsh]; f != null; f = f.next)
        if (f.name == name) {
          ((VarInf) f).setValue(value);
          return;
        }
    }
  }

  /**
   * Global variable: its value is computed once on first read and kept until reset; the frame
   * number is ignored.
   */
  static class GVar extends VarInf {
    private final CompiledXContext outer;

    GVar(CompiledXContext outer, VarInf next, ExpandedName name) {
      super(next, name);
      this.outer = outer;
    }

    /**
     * Empty on purpose of the rules shown: a user value never replaces a stylesheet global
     * variable.
     */
    void setValue(XValue value) {
    }

    public XValue getValue() {
      if (value == null) {
        try {
          value = outer.evalGlobalVariable(name);
        } catch (TransformerException e) {
          throw new XPathRuntimeException(e.toString());
        }
      }
      return value;
    }

    public XValue getValue(int stackframe) throws TransformerException {
      return getValue();
    }

  }

  /**
   * Global parameter: unlike GVar it inherits VarInf.setValue, so a value supplied through
   * setParameter is returned and the default expression is never evaluated.
   */
  static class GPar extends VarInf {
    private final CompiledXContext outer;

    GPar(CompiledXContext outer, VarInf next, ExpandedName name) {
      super(next, name);
      this.outer = outer;
    }

    public XValue getValue() {
      if (value == null) {
        try {
          value = outer.evalGlobalVariable(name);
        } catch (TransformerException e) {
          throw new XPathRuntimeException(e.toString());
        }
      }
      return value;
    }

    public XValue getValue(int stackframe) throws TransformerException {
      return getValue();
    }
  }

  /**
   * Local bound to a global entry: when the local was set in a lower frame than the one reading
   * it, the global's value is used instead.
   */
  static class SVar extends VarInf {
    VarInf gvar;

    SVar(VarInf next, ExpandedName name, VarInf gvar) {
      super(next, name);
      this.gvar = gvar;
    }

    public XValue getValue(int stackframe) throws TransformerException {
      if (sf < stackframe)
        return gvar.getValue();
      else
        return value;
    }
  }

  /**
   * Variable entry that remembers the frame it was set in.
   */
  protected static class VarInf extends Var {
    public int sf;

    public VarInf(VarInf next, ExpandedName name) {
      super(next, name);
    }

    void setValue(XValue value) {
      this.value = value;
    }

    public XValue getValue(int stackframe) throws TransformerException {
      // An entry set in a lower frame than the reader is invisible; set in frame 2, it yields null
      // from frame 3 and its value from frames 1 and 2.
      if (sf < stackframe)
        return null;
      else
        return value;
    }

    public final void set(int stackframe, XValue newValue) {
      sf = stackframe;
      value = newValue;
    }

    /**
     * Changes the value but keeps the recorded frame, unlike set.
     */
    public void assign(XValue value) {
      this.value = value;
    }

    VarInf reset() {
      sf = 0;
      value = null;
      // Clears the entry and returns the next one so chains can be walked in one loop.
      return (VarInf) next;
    }

  }

  //
  // COMPILER EXTENSIONS COME HERE:
  //

  public abstract static class FuncFunction extends XFunction {
    public FuncFunction(XPathFactory pf, String ns, String localname) {
      // Registering in the constructor makes the function known to the factory as soon as it is
      // created.
      pf.addFunction(ns, localname, this);
    }

    public boolean requiresXContext() {
      return true;
    }

  }

  static class DocumentFunction extends XFunction {
    public final int getResultType() {
      return 5;
    }

    public boolean requiresXContext() {
      return true;
    }

    /**
     * The second argument supplies the base node and source for resolving relative URIs. A
     * node-set first argument loads one document per node string value and stops when the visitor
     * asks to; load errors are logged and give false, so document() yields nothing instead of
     * failing.
     */
    protected boolean call(XNode context, Operator[] args, Operator next,
        XVisitor visitor) {
      XSource source = null;
      Node baseNode = null;
      if (args.length > 1) {
        NodeSet ns = args[1].getNodeSetValue(context, true);
        if (ns.getLength() > 0) {
          source = ns.source(0);
          baseNode = ns.item(0);
        }
      }
      CompiledXContext xc = (CompiledXContext) DynamicContext.get();
      XValue value = args[0].getValue(context);
      try {
        if (value.isNodeSet()) {
          NodeSet ns = value.asNodeSet();
          for (int i = 0; i < ns.getLength(); i++) {
            DocServer.CachedDocument doc = xc.loadDocument(
                XValue.asString(ns.xitem(i)), source,
                baseNode);
            if (doc == null)
              continue;
            if (next.evalXVisitor(doc.node, visitor, true))
              return true;
          }
          return false;
        } else {
          DocServer.CachedDocument doc = xc.loadDocument(value.asString(), source,
              baseNode);
          return doc == null ? false : next
              .evalXVisitor(doc.node, visitor, true);
        }
      } catch (TransformerException exc) {
        DynamicContext.getLogger().error("document()", exc.getMessageAndLocation(), null); //$NON-NLS-1$
      }
      return false;
    }
  }

  static class KeyFunction extends XFunction {
    public final int getResultType() {
      return 5;
    }

    public boolean requiresXContext() {
      return true;
    }

    String cachedQName;
    ExpandedName cachedXName;

    protected boolean call(XNode context, Operator[] args, Operator next,
        XVisitor visitor) {
      String qname = args[0].getStringValue(context);
      if (qname != cachedQName) {
        int colon = qname.indexOf(':');
        if (colon < 0) {
          cachedXName = ExpandedName.get(null, qname);
        } else {
          String prefix = qname.substring(0, colon);
          // A prefix is resolved through the query's namespace mapping; a name without a prefix
          // has no namespace.
          cachedXName = ExpandedName.get(query.getNamespaceForPrefix(prefix),
              qname.substring(colon + 1));
        }
      }

      CompiledXContext dc = (CompiledXContext) DynamicContext.get();
      // The whole second argument is passed, so a node set returns the union of the lookups for
      // each node's string value.
      NodeSet ns = dc.getKeyNodes(cachedXName, args[1].getValue(context));
      for (int i = 0; i < ns.getLength(); i++)
        if (next.evalXVisitor(ns.xitem(i), visitor, true))
          return true;
      return false;
    }

  }

  static class FormatNumberFunction extends XFunction {

    public int getResultType() {
      return 3;
    }

    public boolean requiresXContext() {
      return true;
    }

    /**
     * The format name comes from the constant resolved in copy, or from the third argument at run
     * time; a prefix there is resolved through the query.
     */
    protected XValue call(XNode ctx, Operator[] args) {
      String fname = localName;
      String uri = this.uri;

      if (args.length == 3 && fname == null) {
        String fullname = args[2].getStringValue(ctx);
        int pos = fullname.indexOf(':');
        if (pos > 0) {
          String prefix = fullname.substring(0, pos).intern();
          uri = query.getNamespaceForPrefix(prefix);
          fname = fullname.substring(pos + 1).intern();
        } else {
          fname = fullname.intern();
          uri = null;
        }
      }

      DecimalFormatSymbols dfs = defaultSymbols;
      String format = args[1].getStringValue(ctx);

      CompiledXContext xc = (CompiledXContext) DynamicContext.get();
      if (fname != null) {
        // A named format that is not declared is an error.
        if ((dfs = xc.getDecimalFormat(uri, fname)) == null) {
          throw new XPathRuntimeException("Unknown Decimal Format: " + uri
              + ':' + fname);
        }
      } else if ((dfs = xc.getDecimalFormat(null, "#default")) == null) {
        // Without a name the unnamed xsl:decimal-format applies, else the default symbols.
        dfs = defaultSymbols;
      }

      try {
        // The DecimalFormat is reconfigured only when the symbols or the pattern change.
        // applyLocalizedPattern reads the pattern with the chosen symbols, so with decimal
        // separator ',' and grouping '.', "#.##0,00" formats 1234.5 as "1.234,50".
        if (dfs != previousDFS || !format.equals(previousFormat)) {
          dformat.setDecimalFormatSymbols(dfs);
          dformat.applyLocalizedPattern(format);
          previousDFS = dfs;
          previousFormat = format;
        }
      } catch (IllegalArgumentException exc) {
        // an invalid pattern yields a marker string instead of an error
        return XValue.get("#ILLEGAL-NUMBER-PATTERN#");
      }

      double value = args[0].getDoubleValue(ctx);
      return XValue.get(dformat.format(value));
    }

    static final DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols();

    String uri, localName; // for format name (XSLT)
    String previousFormat;
    DecimalFormatSymbols previousDFS;
    DecimalFormat dformat = new DecimalFormat();

    /**
     * A constant third argument is resolved to uri and local name once, here. Otherwise it is
     * resolved on every call.
     */
    protected XFunction copy(XPathQuery query, Operator[] args) {
      argcheck(2, 3, args);
      FormatNumberFunction retval = (FormatNumberFunction) super.copy(query,
          args);
      // Each call site formats with its own DecimalFormat, since the copy shares this one.
      retval.dformat = new DecimalFormat();
      if (args.length == 3) {
        XValue constvalue = args[2].getConstValue();
        if (constvalue != null) {
          QName qname = QName.get(constvalue.asString());
          if (qname.prefix != null) {
            retval.uri = query.getNamespaceForPrefix(qname.prefix);
          }
          retval.localName = qname.localName;
        }
      }
      return retval;
    }
  }

  /** base class for compiled extension element calls */
  public abstract class EEC extends ExtensionElementCall {

    /**
     * The context fields are restored in finally, so an extension element may move the context
     * with setContext without affecting the template that called it.
     */
    public final void execute(DynamicContext context)
        throws TransformerException {
      XNode node = context.contextNode;
      int cp = context.contextPosition;
      int cs = context.contextSize;
      try {
        _execute();
      } finally {
        context.contextNode = node;
        context.contextPosition = cp;
        context.contextSize = cs;
      }
    }

    /** returns the current context node */
    public final XNode getContextNode() {
      return owner.contextNode;
    }

    /** returns the current context position */
    public final int getContextPosition() {
      return owner.contextPosition;
    }

    /** returns the current context size */
    public final int getContextSize() {
      return owner.contextSize;
    }

    /** sets the current xpath context */
    public void setContext(XNode node, int position, int size) {
      owner.contextNode = node;
      owner.contextPosition = position;
      owner.contextSize = size;
    }

    protected abstract void _execute() throws TransformerException;

    /** returns the value of an attribut for interpretation */
    public String getAttribute(ExpandedName name) {
      return null;
    }

    /** returns the value of an attribut for interpretation as AVT */
    public String getAttributeAVT(ExpandedName name)
        throws TransformerException {
      return null;
    }

    /**
     * Expressions are compiled with this element's prefix resolver and cached by text per element
     * instance; the method is synchronized on the element.
     */
    private synchronized XPathExpression compileExpression(String expression)
        throws TransformerException {
      if (cachedExpressions == null)
        cachedExpressions = new HashMap(4);
      XPathExpression retval = (XPathExpression) cachedExpressions.get(expression);
      if (retval != null)
        return retval;
      try {
        retval = owner.getXPathFactory().createExpression(expression,
            getPrefixResolver());
      } catch (XPathException exc) {
        throw new TransformerException("Compilation of XPath Expression: "
            + expression + " failed!");
      }
      cachedExpressions.put(expression, retval);
      return retval;
    }

    HashMap cachedExpressions;

    final CompiledXContext owner = CompiledXContext.this;

    /** returns the current value of the given attribute name, if present */
    public final XValue evalAttribute(ExpandedName name)
        throws TransformerException {
      String exprStr = getAttribute(name);
      if (exprStr == null)
        return null;
      // Evaluated against the owner context, so the result depends on the current context node,
      // position and size.
      return compileExpression(exprStr).eval(owner);
    }

    /** returns the current value of the given attribute name, if present */
    public final XValue evalAttribute(Node contextNode, ExpandedName name)
        throws TransformerException {
      String exprStr = getAttribute(name);
      if (exprStr == null)
        return null;
      return compileExpression(exprStr).eval(owner, (XNode) contextNode);
    }

    /**
     * Evaluates XPath as visitor
     * 
     * @return 0 attributue is not present, 1 filter match, 2 filter did not
     *         match.
     */
    public final int evalAttribute(ExpandedName name, XVisitor visitor,
        boolean boolEval) throws TransformerException {
      String exprStr = getAttribute(name);
      if (exprStr == null)
        return 0;
      return compileExpression(exprStr).evalVisitor(owner, visitor, boolEval) ? 1
          : 2;
    }

    /**
     * Changes the context to the given source and initial context, return true
     * if source present and resolvable.
     */
    public boolean setContext(Source source) throws TransformerException {
      // Passing a null URI loads the Source directly and keeps it out of every cache; false means
      // there was no document to load.
      DocServer.CachedDocument doc = loadDocument(null, source, false);
      if (doc == null)
        return false;
      owner.contextNode = doc.node;
      owner.contextPosition = 1;
      owner.contextSize = 1;
      return true;
    }

    /** directly writes the value to the current document */
    public final void write(String value) throws TransformerException {
      owner.rh.characters(value);
    }

    /** directly writes the value to the current document */
    public final void writeRaw(String value) throws TransformerException {
      owner.rh.rawCharacters(value);
    }

    /** directly writes a character content to the current document */
    public final void write(char[] ch, int start, int len)
        throws TransformerException {
      owner.rh.characters(ch, start, len);
    }

    /** starts an element in the current document */
    public void startElement(String namespace, String prefix, String localName)
        throws TransformerException {
      owner.rh.startElement(namespace, prefix, localName);
    }

    /** ends the current element in current document */
    public void endElement() throws TransformerException {
      owner.rh.endElement();
    }

    /** sets a transformation wide value for key */
    public final Object setContextAttribute(Object key, Object value) {
      return owner.setAttribute(key, value);
    }

    /** returns current transformation wide value for key */
    public final Object getContextAttribute(Object key) {
      return owner.getAttribute(key);
    }

    /** evaluates the tempate children */
    public final void evalChildTemplates(Result result, Properties properties)
        throws TransformerException {
      // Output of the child templates is redirected to a handler built from result and properties,
      // and the previous handler is restored even when evaluation fails.
      ResultHandler old = rh;
      rh = createResultHandler(result, properties);
      try {
        rh.processStartDocument();
        evalChildTemplates();
      } finally {
        rh.processEndDocument();
        rh = old;
      }
    }
  }

  /**
   * Carries a checked exception through code that cannot declare it; transform reads the cause
   * field to rethrow the original.
   */
  public static class TRT extends RuntimeException {
    Exception cause;

    public TRT(Exception cause) {
      this.cause = cause;
    }

    public void printStackTrace(PrintStream s) {
      // The wrapper's trace is printed first, then a separator line, then the cause's trace.
      super.printStackTrace(s);
      s.println("-----");
      cause.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
      super.printStackTrace(s);
      s.println("-----");
      cause.printStackTrace(s);
    }
  }

}
