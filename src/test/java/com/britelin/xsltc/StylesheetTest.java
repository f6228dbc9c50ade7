/*
 * Compiles small XSLT 1.0 stylesheets in memory and checks the exact text each one writes, one
 * test per group of instructions. Most tests build the stylesheet with stylesheet() and let run()
 * compile it and transform an input string in one call. The import test instead writes files under
 * target and compiles from a File, and the error test only compiles. Each expected string is
 * worked out by hand from the XSLT rules, so its order and separators show which template or rule
 * produced each piece.
 */
package com.britelin.xsltc;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import static com.britelin.xsltc.Transforms.run;
import static com.britelin.xsltc.Transforms.stylesheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Stylesheets of each kind compiled and run through JAXP.
 */
public class StylesheetTest {

  /**
   * Prepended to stylesheets whose expected output starts directly with the result element, so the
   * default XML declaration does not show up in the compared string.
   */
  static final String NO_DECL = "<xsl:output omit-xml-declaration='yes'/>";

  @Test
  public void templatesPrioritiesModesAndBuiltInRules() throws Exception {
    String xsl = stylesheet(NO_DECL
        + "<xsl:template match='/'><r><xsl:apply-templates/>|<xsl:apply-templates select='doc/note' mode='m'/></r></xsl:template>"
        + "<xsl:template match='item'><i><xsl:value-of select='@n'/></i></xsl:template>"
        + "<xsl:template match=\"item[@n='2']\"><two/></xsl:template>"
        + "<xsl:template match='item[@n=3]|extra' priority='-1'><low/></xsl:template>"
        + "<xsl:template match='doc/*' priority='-2'><any/></xsl:template>"
        + "<xsl:template match='note' mode='m'><m><xsl:apply-templates/></m></xsl:template>");
    assertEquals("<r><i>1</i><two/><i>3</i>text<any/><any/>|<m>x</m></r>",
        run(xsl, "<doc><item n='1'/><item n='2'/><item n='3'/>text<other/><note>x</note></doc>"));
    // without any template of the default mode only the built-in rules apply
    assertEquals("xy", run(stylesheet("<xsl:output method='text'/><xsl:template name='n'/>"), "<a>x<b>y</b></a>"));
    // an empty template for some text nodes leaves the others to the built-in rule
    assertEquals("y", run(stylesheet("<xsl:output method='text'/><xsl:template match='/'><xsl:apply-templates mode='m'/></xsl:template>"
        + "<xsl:template match='a/text()' mode='m'/>"), "<r><a>x</a><b>y</b></r>"));
  }

  @Test
  public void applyTemplatesWithSortAndParamsAndCallTemplate() throws Exception {
    // The with-param on apply-templates overrides the default ',' of the matched template's sep,
    // and the second call-template passes nothing, so hello falls back to 'world'.
    String xsl = stylesheet("<xsl:output method='text'/>"
        + "<xsl:template match='/'>"
        + "<xsl:apply-templates select='//p'><xsl:sort select='@age' data-type='number' order='descending'/>"
        + "<xsl:with-param name='sep' select=\"';'\"/></xsl:apply-templates>"
        + "<xsl:call-template name='hello'><xsl:with-param name='who'>you</xsl:with-param></xsl:call-template>"
        + "<xsl:call-template name='hello'/></xsl:template>"
        + "<xsl:template match='p'><xsl:param name='sep' select=\"','\"/><xsl:value-of select='concat(@name, $sep)'/></xsl:template>"
        + "<xsl:template name='hello'><xsl:param name='who' select=\"'world'\"/>[hello <xsl:value-of select='$who'/>]</xsl:template>");
    // The numeric descending sort orders ages 30, 4, 3, which gives names b, c, a, each followed
    // by ';'.
    assertEquals("b;c;a;[hello you][hello world]",
        run(xsl, "<ps><p name='a' age='3'/><p name='b' age='30'/><p name='c' age='4'/></ps>"));
  }

  @Test
  public void sortKeysAfterTheFirstAndDataTypeTemplates() throws Exception {
    // Both data-type values come from attribute value templates over global variables, so the sort
    // type is known only when the template runs.
    String xsl = stylesheet("<xsl:output method='text'/><xsl:variable name='num' select=\"'number'\"/><xsl:variable name='txt' select=\"'text'\"/>"
        + "<xsl:template match='/'><xsl:for-each select='//i'><xsl:sort select='@c'/><xsl:sort select='.'/><xsl:value-of select='.'/>,</xsl:for-each>;"
        + "<xsl:for-each select='//n'><xsl:sort select='@n' data-type='{$num}'/><xsl:value-of select='@n'/>,</xsl:for-each>;"
        + "<xsl:for-each select='//n'><xsl:sort select='@n' data-type='{$txt}'/><xsl:value-of select='@n'/>,</xsl:for-each></xsl:template>");
    // The second key breaks the tie on c='b', giving y, x, z. As numbers 9 < 10 < 100, but as text
    // "10" < "100" < "9".
    assertEquals("y,x,z,;9,10,100,;10,100,9,",
        run(xsl, "<a><i c='b'>z</i><i c='a'>y</i><i c='b'>x</i><n n='10'/><n n='9'/><n n='100'/></a>"));
  }

  @Test
  public void forEachIfChooseAndVariables() throws Exception {
    // The sort has no data-type, so it compares text; for single digits that matches numeric
    // order.
    String xsl = stylesheet("<xsl:output method='text'/><xsl:variable name='limit' select='2'/>"
        + "<xsl:template match='/'><xsl:variable name='all' select='//n'/>"
        + "<xsl:for-each select='$all'><xsl:sort select='.' order='descending'/>"
        + "<xsl:value-of select='position()'/>:<xsl:value-of select='.'/>"
        + "<xsl:if test='position() != last()'>,</xsl:if></xsl:for-each>;"
        + "<xsl:for-each select='//n'><xsl:choose><xsl:when test='. &gt; $limit'>big</xsl:when>"
        + "<xsl:when test='. = $limit'>same</xsl:when><xsl:otherwise>small</xsl:otherwise></xsl:choose>"
        + "</xsl:for-each>;<xsl:value-of select='count($all[. &lt; 3])'/></xsl:template>");
    // position() counts in the sorted order, so 3 comes first as 1:3. With limit 2 the values 1,
    // 2, 3 map to small, same, big. Only 1 and 2 in $all are below 3, so the count is 2.
    assertEquals("1:3,2:2,3:1;smallsamebig;2", run(xsl, "<ns><n>1</n><n>2</n><n>3</n></ns>"));
  }

  @Test
  public void globalsSeeTheNamespacePrefixesInScope() throws Exception {
    // The prefix e is declared on the xsl:param itself, which checks that a global's select sees
    // declarations on its own element and not only those on the stylesheet.
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='" + Transforms.XSL_NS + "' xmlns:d='urn:d'><xsl:output method='text'/>"
        + "<xsl:variable name='n' select='count(//d:x)'/><xsl:param name='e' xmlns:e='urn:d' select='count(//e:x/..)'/>"
        + "<xsl:template match='/'><xsl:value-of select='concat($n, $e)'/></xsl:template></xsl:stylesheet>";
    // $n counts the two d:x elements and skips the unqualified x. Both d:x share the parent a, so
    // //e:x/.. is one node and $e is 1.
    assertEquals("21", run(xsl, "<a xmlns:d='urn:d'><d:x/><x/><d:x/></a>"));
  }

  @Test
  public void substringRoundsStartAndLengthAndCountsPositionsBelowOne() throws Exception {
    // Global variables hold start values such as 0 and -1, so they are not written as literals in
    // the substring calls.
    String xsl = stylesheet("<xsl:output method='text'/><xsl:variable name='z' select='0'/><xsl:variable name='m' select='-1'/>"
        + "<xsl:template match='/'><xsl:value-of select=\"concat(substring('12345', $z, 3), ',', substring('12345', $m, 3), ',',"
        + " substring('12345', 0 div 0, 3), ',', substring('12345', 2, 1 div 0), ',', substring('12345', 1.5, 2.6), ',',"
        + " substring('12345', $m), ',', substring('12345', 0 div 0))\"/></xsl:template>");
    // A character at position p is kept when round(start) <= p < round(start)+round(length). Start
    // 0, length 3 keeps 1 and 2. Start -1, length 3 keeps only 1. A NaN start keeps nothing. Start
    // 2 with an infinite length keeps 2345. Start 1.5, length 2.6 rounds to 2 and 3, which keeps
    // 234. Start -1 with no length keeps everything.
    assertEquals("12,1,,2345,234,12345,", run(xsl, "<a/>"));
  }

  @Test
  public void copyCopyOfAndResultTreeFragments() throws Exception {
    // The variable body builds a result tree fragment that mixes literal text, a literal element
    // and a copy of an input element.
    String xsl = stylesheet(NO_DECL
        + "<xsl:template match='/'><r><xsl:variable name='frag'>a<b x='1'>c</b><xsl:copy-of select='doc/e'/>d</xsl:variable>"
        + "<xsl:copy-of select='$frag'/>|<xsl:value-of select='$frag'/>|<xsl:apply-templates/></r></xsl:template>"
        + "<xsl:template match='*'><xsl:copy><xsl:copy-of select='@*'/><xsl:apply-templates/></xsl:copy></xsl:template>"
        + "<xsl:template match='keep'><xsl:copy-of select='.'/></xsl:template>");
    // The string value of the fragment joins its text nodes as a, c, t, d. In the input, keep
    // matches both 'keep' (priority 0) and '*' (-0.5), so it is deep-copied whole while doc and e
    // are copied level by level.
    assertEquals("<r>a<b x=\"1\">c</b><e>t</e>d|actd|<doc y=\"2\"><e>t</e><keep k=\"v\"><z/></keep></doc></r>",
        run(xsl, "<doc y='2'><e>t</e><keep k='v'><z/></keep></doc>"));
  }

  @Test
  public void createdNodesLiteralElementsAvtsAndAttributeSets() throws Exception {
    // The attribute set and the literal id attribute both land on <out>. The xsl:element name and
    // the id value come from AVTs that read the input.
    String xsl = stylesheet(NO_DECL
        + "<xsl:attribute-set name='common'><xsl:attribute name='class'>c</xsl:attribute></xsl:attribute-set>"
        + "<xsl:template match='/'><out id='{doc/@id}-x' xsl:use-attribute-sets='common'>"
        + "<xsl:element name='{doc/@tag}'><xsl:attribute name='n'>v</xsl:attribute>e</xsl:element>"
        + "<xsl:text> t </xsl:text><xsl:comment>c</xsl:comment><xsl:processing-instruction name='pi'>d</xsl:processing-instruction>"
        + "<xsl:element name='p:q' namespace='urn:q'/>"
        + "</out></xsl:template>");
    // The class attribute from the set is written before the literal id. The namespaced element
    // carries its own xmlns:p declaration.
    assertEquals("<out class=\"c\" id=\"7-x\"><made n=\"v\">e</made> t <!--c--><?pi d?><p:q xmlns:p=\"urn:q\"/></out>",
        run(xsl, "<doc id='7' tag='made'/>"));
  }

  @Test
  public void literalResultElementAsStylesheet() throws Exception {
    // The root element is in the XSLT namespace only through xsl:version, so the whole document is
    // the template for '/'. trim() drops whitespace the serializer writes around it.
    assertEquals("<html><p>v</p></html>",
        run("<html xsl:version='1.0' xmlns:xsl='" + Transforms.XSL_NS + "'><p><xsl:value-of select='/a'/></p></html>",
            "<a>v</a>").trim());
  }

  @Test
  public void transformSynonymWithTopLevelVariableAndParam() throws Exception {
    // The template refers to globals that are declared after it, so top-level declaration order
    // must not matter.
    String xsl = "<xsl:transform version='1.0' xmlns:xsl='" + Transforms.XSL_NS + "'><xsl:output method='text'/>"
        + "<xsl:template match='/'><xsl:value-of select='concat($v, $p, $later)'/></xsl:template>"
        + "<xsl:variable name='v' select=\"'v'\"/><xsl:param name='p' select=\"'p'\"/>"
        + "<xsl:variable name='later' select=\"'l'\"/></xsl:transform>";
    assertEquals("vpl", run(xsl, "<a/>"));
  }

  @Test
  public void numbering() throws Exception {
    // level='multiple' with count='c|s' numbers each s by its c ancestor and then by itself.
    // level='any' with no count counts earlier s elements anywhere. An explicit value skips node
    // counting and only formats.
    String xsl = stylesheet("<xsl:output method='text'/><xsl:template match='/'>"
        + "<xsl:for-each select='//s'><xsl:number level='multiple' count='c|s' format='1.a '/></xsl:for-each>"
        + "<xsl:for-each select='//s'><xsl:number level='any' format='(i)'/></xsl:for-each>"
        + "<xsl:number value='12345' grouping-separator=',' grouping-size='3'/><xsl:text> </xsl:text>"
        + "<xsl:number value='28' format='A'/><xsl:text> </xsl:text><xsl:number value='7' format='001'/></xsl:template>");
    // Formatting traces: 12345 grouped by 3 gives 12,345; with format 'A', 26 is Z and 28 is AB;
    // format '001' pads 7 to 007.
    assertEquals("1.a 1.b 2.a (i)(ii)(iii)12,345 AB 007",
        run(xsl, "<d><c><s/><s/></c><c><s/></c></d>"));
    // single with count and from above a node that count does not match; multiple without count,
    // and multiple with from
    xsl = stylesheet("<xsl:output method='text'/><xsl:template match='/'>"
        + "<xsl:for-each select='//t'><xsl:number count='c' from='d'/></xsl:for-each>;"
        + "<xsl:for-each select='//s'><xsl:number level='multiple' format='1 '/></xsl:for-each>;"
        + "<xsl:for-each select='//s'><xsl:number level='multiple' count='c|s' from='d' format='1 '/></xsl:for-each></xsl:template>");
    // Each t is numbered by its nearest c ancestor among its siblings under d, giving 1 then 2.
    // Without count, multiple counts only ancestors named s, giving 1 2 1. With from='d' the outer
    // c is left out, giving 1.1 1.2 2.1.
    assertEquals("12;1 2 1 ;1.1 1.2 2.1 ", run(xsl, "<c><d><c><s><t/></s><s/></c><c><s><t/></s></c></d></c>"));
  }

  @Test
  public void keysAndDecimalFormats() throws Exception {
    // The unnamed decimal-format swaps the separators, so ',' is the decimal point in the default
    // format. The named 'pct' format keeps the standard separators and changes only percent and
    // NaN.
    String xsl = stylesheet("<xsl:output method='text'/>"
        + "<xsl:key name='byType' match='item' use='@type'/>"
        + "<xsl:decimal-format decimal-separator=',' grouping-separator='.'/>"
        + "<xsl:decimal-format name='pct' percent='%' NaN='none'/>"
        + "<xsl:template match='/'><xsl:for-each select=\"key('byType', 'b')\"><xsl:value-of select='@id'/></xsl:for-each>;"
        + "<xsl:value-of select=\"count(key('byType', //type))\"/>;"
        + "<xsl:value-of select=\"format-number(1234.5, '#.##0,00')\"/>;"
        + "<xsl:value-of select=\"format-number(0.25, '#%', 'pct')\"/>;"
        + "<xsl:value-of select=\"format-number('x', '#', 'pct')\"/>;"
        + "<xsl:for-each select='//item[@type=\"a\"]'><xsl:value-of select=\"format-number(@id, '0,0')\"/>/"
        + "<xsl:value-of select=\"format-number(@id, '#%', 'pct')\"/>/</xsl:for-each></xsl:template>");
    // key with the node-set //type looks up "b" and "c", but only b has items, so the count is 2.
    // format-number('x', ...) is NaN and prints 'none'. With the default format, '0,0' means one
    // integer and one fraction digit, so id 1 prints as 1,0.
    assertEquals("24;2;1.234,50;25%;none;1,0/100%/3,0/300%/", run(xsl,
        "<d><item id='1' type='a'/><item id='2' type='b'/><item id='3' type='a'/><item id='4' type='b'/><type>b</type><type>c</type></d>"));
  }

  @Test
  public void whitespaceStripping() throws Exception {
    // strip-space on '*' removes whitespace-only text under every element, and preserve-space then
    // exempts pre.
    String xsl = stylesheet(NO_DECL + "<xsl:strip-space elements='*'/><xsl:preserve-space elements='pre'/>"
        + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>");
    // The newlines and spaces between d's children go, pre keeps its single space, and " y " stays
    // because it is not whitespace-only.
    assertEquals("<d><a>x</a><pre> </pre><b> y </b></d>", run(xsl, "<d>\n <a>x</a> <pre> </pre><b> y </b>\n</d>"));
  }

  @Test
  public void messagesGoToTheTransformerLogger() throws Exception {
    // Raw list, filled from the logging handler and read only after the transformation has
    // finished.
    final ArrayList messages = new ArrayList();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    // The logger is shared by the whole process, so the handler is removed in finally; otherwise
    // it would keep gathering messages from later tests.
    Logger logger = Logger.getLogger("com.britelin.xsltc.transformer");
    logger.addHandler(handler);
    try {
      // The message body is a template, so its text is "seen " plus the value of a, which is 1.
      run(stylesheet("<xsl:template match='/'><xsl:message>seen <xsl:value-of select='a'/></xsl:message></xsl:template>"), "<a>1</a>");
    } finally {
      logger.removeHandler(handler);
    }
    // The list is printed in the failure text to show what was logged.
    assertTrue(messages.toString(), messages.contains("seen 1"));
  }

  @Test
  public void outputMethods() throws Exception {
    String body = "<xsl:template match='/'><html><head/><body><br/><p a='&lt;'>x &amp; &lt;</p></body></html></xsl:template>";
    // No xsl:output is given and the result root is an unnamespaced html, so the HTML method
    // applies: br gets no end tag, '<' stays raw inside an attribute, and a newline follows.
    assertEquals("<html><head></head><body><br><p a=\"<\">x &amp; &lt;</p></body></html>\n",
        run(stylesheet(body), "<a/>"));
    // The text method writes character data unescaped and drops all markup.
    assertEquals("x & <", run(stylesheet("<xsl:output method='text'/>" + body), "<a/>"));
    assertEquals("<?xml version=\"1.0\" standalone=\"yes\" ?>\n<!DOCTYPE r SYSTEM \"r.dtd\">\n<r>\n\t<s>t</s>\n</r>",
        run(stylesheet("<xsl:output method='xml' indent='yes' standalone='yes' doctype-system='r.dtd'/>"
            + "<xsl:template match='/'><r><s>t</s></r></xsl:template>"), "<a/>"));
    // after an empty script element text is escaped again
    assertEquals("<html><script></script>a &lt; b</html>\n",
        run(stylesheet("<xsl:output method='html'/><xsl:template match='/'><html><script/>a &lt; b</html></xsl:template>"), "<a/>"));
    // a character beyond the encoding and outside the BMP is one reference
    assertEquals("<r a=\"&#128512;\">&#128512;</r>", run(stylesheet("<xsl:output encoding='ISO-8859-1' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/'><r a='\uD83D\uDE00'>\uD83D\uDE00</r></xsl:template>"), "<a/>"));
  }

  @Test
  public void importIncludeApplyImportsAndDocument() throws Exception {
    // Written as files because import, include and document() use relative hrefs, which resolve
    // against the location of the stylesheet compiled from the File source.
    File dir = new File("target/test-stylesheets/import");
    Transforms.write(new File(dir, "base.xsl"), stylesheet("<xsl:template match='a'>base<xsl:call-template name='hello'/></xsl:template>"
        + "<xsl:template match='b'>b-base</xsl:template><xsl:template match='r/c'>[base]</xsl:template>"
        + "<xsl:template name='hello'>imported</xsl:template>"));
    Transforms.write(new File(dir, "inc.xsl"), stylesheet("<xsl:template name='inc'>inc:<xsl:value-of select=\"document('data.xml')/d\"/></xsl:template>"));
    Transforms.write(new File(dir, "data.xml"), "<d>data</d>");
    File main = Transforms.write(new File(dir, "main.xsl"), stylesheet("<xsl:import href='base.xsl'/><xsl:include href='inc.xsl'/>"
        + "<xsl:output method='text'/>"
        + "<xsl:template match='/'><xsl:apply-templates select='r/*'/>;<xsl:call-template name='inc'/>;<xsl:call-template name='hello'/></xsl:template>"
        + "<xsl:template match='b'>[<xsl:apply-imports/>]</xsl:template><xsl:template match='c'>[main]</xsl:template>"
        + "<xsl:template name='hello'>main</xsl:template>"));
    Templates t = Transforms.factory().newTemplates(new StreamSource(main));
    // The a template exists only in base, yet its call to hello reaches main's version.
    // apply-imports on b runs base's rule. For c, main's 'c' beats base's more specific 'r/c'
    // because import precedence outranks priority. document('data.xml') from the included file
    // reads "data".
    assertEquals("basemain[b-base][main];inc:data;main", Transforms.transform(t, "<r><a/><b/><c/></r>"));
  }

  @Test
  public void errorsNameTheFaultyExpression() throws Exception {
    try {
      Transforms.templates(stylesheet("<xsl:template match='/'><xsl:value-of select='a[['/></xsl:template>"));
      fail();
    } catch (TransformerConfigurationException e) {
      // The syntax error arrives as the cause of the configuration exception, and its text must
      // contain the malformed select.
      assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).indexOf("a[[") >= 0);
    }
    try {
      Transforms.templates(stylesheet("<xsl:template match='/'><xsl:value-of select='p:a'/></xsl:template>"));
      fail();
    } catch (TransformerConfigurationException e) {
      // An undeclared prefix has to be reported by its quoted name.
      assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).indexOf("'p'") >= 0);
    }
  }
}
