/*
 * Parses a small document through DocServer into the XNode model, then evaluates XPath expressions
 * and patterns against it with one shared XContext that starts at the root. The helpers build
 * expressions with a resolver that knows only two prefixes. names() moves the context to a node,
 * collects names or string values, and moves it back to the root. Tests cover every axis,
 * predicates and unions, the function library, comparison conversions, pattern matching and
 * priorities, generated Java source and parse errors.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.xsltc.rt.DocServer;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Expressions and patterns parsed and evaluated over a document of the object model.
 */
public class XPathTest {

  /**
   * The DTD makes id an ID attribute so that id() finds the a elements, and declares an unparsed
   * entity for unparsed-entity-uri(). The p prefix is bound on r, so namespace::p is visible on
   * every element below it.
   */
  static final String DOC = "<!DOCTYPE r [<!ATTLIST a id ID #IMPLIED><!NOTATION png SYSTEM 'image/png'>"
      + "<!ENTITY pic SYSTEM 'http://example.org/pic.png' NDATA png>]><r xmlns:p='urn:p'><a id='a1' x='1'>t1<b>b1</b><b>b2</b><!--c--><?pi d?></a>"
      + "<a id='a2' x='2'><b>b3</b><p:c p:y='y'>pc</p:c></a><d xml:lang='en-GB'>5</d></r>";

  /**
   * Only p and xsl resolve; any other prefix gives null, which is why q:a is among the parse
   * errors below.
   */
  static final PrefixResolver RESOLVER = new PrefixResolver() {
    public String getNamespaceForPrefix(String prefix) {
      return "p".equals(prefix) ? "urn:p" : "xsl".equals(prefix) ? "http://www.w3.org/1999/XSL/Transform" : null;
    }
  };

  final XPathFactory factory = new XPathFactory();
  final XContext ctx = new XContext();
  XNode root;

  @Before
  public void parse() throws Exception {
    root = (XNode) DocServer.getDocument(null, new StreamSource(new StringReader(DOC)), null, false);
    ctx.contextNode = root;
    ctx.contextPosition = ctx.contextSize = 1;
  }

  XPathExpression expr(String text) throws XPathException {
    return factory.createExpression(text, RESOLVER);
  }

  String string(String text) throws XPathException {
    return expr(text).evalString(ctx);
  }

  XNode node(String text) throws XPathException {
    return expr(text).evalNodeSet(ctx, true).xitem(0);
  }

  /**
   * The names of the selected nodes (the value for text and comments), from the given context.
   */
  String names(String context, String text) throws XPathException {
    ctx.contextNode = node(context);
    NodeSet nodes = expr(text).evalNodeSet(ctx, true);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < nodes.getLength(); i++) {
      XNode n = nodes.xitem(i);
      String name = XPath.getName(n);
      // Text and comment nodes have an empty name and show their string value instead, so a result
      // like "t1 b b1" reads as text, element, text.
      sb.append(i > 0 ? " " : "").append(name.length() > 0 ? name : n.xstring());
    }
    ctx.contextNode = root;
    return sb.toString();
  }

  @Test
  public void everyAxisInDocumentOrder() throws Exception {
    assertEquals("b p:c", names("//a[2]", "child::*"));
    // descendant lists text, elements and their text, then the comment and the processing
    // instruction, all in document order.
    assertEquals("t1 b b1 b b2 c pi", names("//a[1]", "descendant::node()"));
    assertEquals("a b p:c", names("//a[2]", "descendant-or-self::*"));
    assertEquals("a", names("(//b)[3]", "parent::*"));
    assertEquals("r a", names("(//b)[3]", "ancestor::*"));
    assertEquals("r a b", names("(//b)[3]", "ancestor-or-self::*"));
    assertEquals("b c pi", names("//b[1]", "following-sibling::node()"));
    assertEquals("t1 b", names("//b[2]", "preceding-sibling::node()"));
    // following leaves out ancestors, so from b2 the list starts at the second a and never
    // includes r or the first a.
    assertEquals("a b p:c d", names("//b[2]", "following::*"));
    assertEquals("b b", names("(//b)[3]", "preceding::b"));
    assertEquals("id x", names("//a[1]", "attribute::*"));
    assertEquals("b", names("//b[1]", "self::b"));
    assertEquals("", names("//b[1]", "self::a"));
    assertEquals("urn:p", string("//a[1]/namespace::p"));
    assertEquals("p:c", names("/", "//p:*"));
    assertEquals("p:y", names("//p:c", "@p:y"));
    // An attribute has no descendants to exclude, so following from @p:y begins with its own
    // element's text pc.
    assertEquals("pc d 5", names("//p:c/@p:y", "following::node()"));
  }

  @Test
  public void predicatesPositionsAndUnions() throws Exception {
    assertEquals("b2", string("//a[1]/b[2]"));
    assertEquals("b2 b3", string("concat(//a[1]/b[last()], ' ', //a[2]/b[last()])"));
    assertEquals("b2", string("(//b)[2]"));
    // preceding is a reverse axis, so [last()] picks the node farthest back in the document, the
    // first a; the second a is an ancestor and is excluded.
    assertEquals("a1", string("(//b)[3]/preceding::*[last()]/@id"));
    assertEquals("a2", string("//a[b='b3']/@id"));
    // Predicates apply in turn: [1] counts positions again among the nodes that passed position()
    // > 1.
    assertEquals("b2", string("//b[position() > 1][1]"));
    assertEquals("a", names("//b[1]", "ancestor::*[1]"));
    // A union is returned in document order, whatever the order of its operands.
    assertEquals("a b b a b", names("/", "//b | //a"));
    assertEquals("3", string("count(//b | //a/b)"));
    assertEquals("b3", string("//b[. = 'b3' or . = 'x'][position() = last()]"));
  }

  @Test
  public void functionLibrary() throws Exception {
    assertEquals("b1b2", string("concat(//b[1], //b[2])"));
    assertEquals("a-b c", string("normalize-space(translate('  a_b   c ', '_', '-'))"));
    // Substring arguments are rounded: start 1.5 becomes 2 and length 2.6 becomes 3, so positions
    // 2 to 4 give 234. Start 0 with length 3 covers positions below 3, giving 12. translate drops
    // c because it has no replacement.
    assertEquals("234|12|ABd|c|a", string("concat(substring('12345', 1.5, 2.6), '|', substring('12345', 0, 3), '|',"
        + " translate('abcd', 'abc', 'AB'), '|', substring-after('a/b/c', 'b/'), '|', substring-before('a b', ' '))"));
    // A surrogate pair counts as a single character.
    assertEquals("3", string("string-length('ab\ud801\udc00')"));
    assertEquals("true false true true", string("concat(starts-with('abc', 'ab'), ' ', contains('abc', 'x'), ' ',"
        + " boolean(//b), ' ', not(''))"));
    // round(1.5) rounds half up to 2 and floor(-2.5) gives -3. The x attributes sum to 1 + 2,
    // which doubled is 6.
    assertEquals("2 -3 3 NaN 0.5 6", string("concat(round(1.5), ' ', floor(-2.5), ' ', ceiling(2.1), ' ', number('x'), ' ',"
        + " 1 div 2, ' ', sum(//a/@x) * 2)"));
    assertEquals("1 -0.4 Infinity 4", string("concat(7 mod 3, ' ', -0.4 * 1, ' ', 1 div 0, ' ', -(-4))"));
    assertEquals("c c urn:p b", string("concat(local-name(//p:c), ' ', local-name(//p:c), ' ', namespace-uri(//p:c), ' ', name(//b))"));
    // id splits its argument on whitespace; x matches no ID, so only a2 comes back.
    assertEquals("a2", string("id('x a2')/@id"));
    assertEquals("http://example.org/pic.png", string("unparsed-entity-uri('pic')"));
    // current() is the context node of the whole expression, the root, and not the a that the
    // predicate is testing; so it reads x of the second a, 2.
    assertEquals("a2", string("//a[@x = current()/r/a[2]/@x]/@id"));
    assertEquals("1 britelin", string("concat(system-property('xsl:version'), ' ', system-property('xsl:vendor'))"));
    assertEquals("true false", string("concat(function-available('concat'), ' ', function-available('nothing'))"));
    assertFalse(string("generate-id(//b[1])").equals(string("generate-id(//b[2])")));
    assertEquals(string("generate-id(//b[1])"), string("generate-id(//a/b)"));
    // lang('en') matches xml:lang en-GB on d by its language part. ctxAt moves the shared context
    // to d and leaves it there.
    assertTrue(expr("lang('en')").evalBoolean(ctxAt("//d")));
    assertFalse(expr("lang('de')").evalBoolean(ctxAt("//d")));
  }

  XContext ctxAt(String text) throws XPathException {
    ctx.contextNode = node(text);
    return ctx;
  }

  @Test
  public void comparisonsFollowTheConversionRules() throws Exception {
    assertTrue(expr("//b = 'b2'").evalBoolean(ctx));
    // A node-set comparison is true if any node satisfies it, so both = and != hold for the three
    // b elements.
    assertTrue(expr("//b != 'b2'").evalBoolean(ctx));
    // Empty node-sets compare false, even with each other.
    assertFalse(expr("//none = //none").evalBoolean(ctx));
    assertTrue(expr("//a/@x > 1").evalBoolean(ctx));
    assertTrue(expr("2 >= //a/@x").evalBoolean(ctx));
    assertTrue(expr("//a/@x = //d - 3").evalBoolean(ctx));
    assertTrue(expr("//b = true()").evalBoolean(ctx));
    // A string compared with a number is converted to a number, while two strings compare as text.
    assertTrue(expr("'1' = 1.0").evalBoolean(ctx));
    assertFalse(expr("'1' = '1.0'").evalBoolean(ctx));
    assertTrue(expr("//a[@x < 2 and @id = 'a1']").evalBoolean(ctx));
  }

  boolean matches(String pattern, String node) throws XPathException {
    return factory.createPattern(pattern, RESOLVER).matches(node(node));
  }

  @Test
  public void patternsMatchAndGiveTheirPriority() throws Exception {
    assertTrue(matches("b", "//b[1]"));
    assertTrue(matches("a/b", "(//b)[3]"));
    assertTrue(matches("r//b", "(//b)[3]"));
    assertTrue(matches("//b", "(//b)[3]"));
    assertTrue(matches("a[@id='a2']/b[1]", "(//b)[3]"));
    // b[2] matches only a b that is the second b child of its parent; the third b in the document
    // is the first b in the second a.
    assertFalse(matches("b[2]", "(//b)[3]"));
    assertTrue(matches("b[2]", "(//b)[2]"));
    assertTrue(matches("@x", "//a/@x"));
    // node() in a pattern uses the child axis, so it matches neither an attribute nor the root.
    assertFalse(matches("node()", "//a/@x"));
    assertTrue(matches("/", "/"));
    assertFalse(matches("node()", "/"));
    assertTrue(matches("id('a2')", "//a[2]"));
    assertTrue(matches("text()", "//a/text()"));
    assertTrue(matches("processing-instruction('pi')", "//processing-instruction()"));

    // unionSplit gives the alternatives in written order, each with its own default priority: a
    // plain name 0, prefix:* -0.25, a step with a predicate 0.5, node() -0.5, and
    // processing-instruction with a literal 0.
    XPathPattern union = factory.createPattern("a | p:* | b[1] | node() | processing-instruction('pi')", RESOLVER);
    XPathPattern[] alternatives = union.unionSplit();
    assertEquals(5, alternatives.length);
    assertEquals("p:*", alternatives[1].getPatternString());
    assertEquals(0, alternatives[0].getPriority(), 0);
    assertEquals(-0.25, alternatives[1].getPriority(), 0);
    assertEquals(0.5, alternatives[2].getPriority(), 0);
    assertEquals(-0.5, alternatives[3].getPriority(), 0);
    assertEquals(0, alternatives[4].getPriority(), 0);
    assertEquals(ExpandedName.get(null, "a"), alternatives[0].getExpandedNameMatched());
    assertEquals("urn:p", alternatives[1].getNamespaceURIMatched());
    assertNull(alternatives[1].getLocalNameMatched());
    // A pattern without | gives null rather than a one-element array.
    assertNull(factory.createPattern("a", null).unionSplit());
    assertFalse(alternatives[0].canMatch(Node.TEXT_NODE));
    assertTrue(alternatives[3].canMatch(Node.COMMENT_NODE));
    assertFalse(alternatives[3].canMatch(Node.ATTRIBUTE_NODE));
    assertTrue(factory.createPattern("/", null).canMatch(Node.DOCUMENT_NODE));
  }

  @Test
  public void javaSourceForTheInlinedForms() throws Exception {
    XPathJavaGenerator.NameResolver vars = new XPathJavaGenerator.NameResolver() {
      public String resolve(ExpandedName name) {
        return "gvar0.getValue()";
      }
    };
    assertEquals("opEQ(xpStringAttribute(null,\"x\"),\"1\")",
        XPathJavaGenerator.generate("", expr("@x = '1'"), vars, 1));
    // The element signature is computed rather than written as a literal, so the expected text
    // follows whatever getElementSignature returns for b.
    assertEquals("((double)xpElementChildren(0l, null,\"b\").getLength())".replace("0l", ExpandedName.get(null, "b").getElementSignature() + "l"),
        XPathJavaGenerator.generate("", expr("count(b)"), vars, 2));
    assertEquals("TC.this.isLast()", XPathJavaGenerator.generate("TC.this.", expr("position() = last()"), vars, 1));
    assertEquals("(1.0 < ((double)contextPosition))", XPathJavaGenerator.generate("", expr("position() > 1"), vars, 1));
    assertEquals("gvar0.getValue().asString()", XPathJavaGenerator.generate("", expr("$v"), vars, 3));
    // null means the generator gives no source for the form, as here for a positional predicate, a
    // // path and translate.
    assertNull(XPathJavaGenerator.generate("", expr("b[1]"), vars, 5));
    assertNull(XPathJavaGenerator.generate("", expr("//b"), vars, 5));
    assertNull(XPathJavaGenerator.generate("", expr("translate(., 'a', 'b')"), vars, 3));
  }

  @Test
  public void parseErrorsNameTheExpression() throws Exception {
    String[] bad = { "a[", "1 +", "foo()", "q:a", "child::", "@", "'open", "a b" };
    for (int i = 0; i < bad.length; i++) {
      try {
        expr(bad[i]);
        fail(bad[i]);
      } catch (XPathException e) {
        // Each message must end with the expression text, which shows which input failed.
        assertTrue(e.getMessage(), e.getMessage().endsWith(bad[i]));
      }
    }
  }
}
