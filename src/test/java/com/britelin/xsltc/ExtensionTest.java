/*
 * Runs stylesheets that bind namespaces to Java classes through the x:pxsltc declaration and
 * checks their output. stylesheet() wraps content in a stylesheet that declares the x prefix and
 * marks the given prefixes as extension-element prefixes; run() from Transforms compiles and
 * applies it. Tests cover a sample element class, file redirection, grouping, updates to a
 * caller's DOM, EXSLT user functions, and a plugin compiled during the test.
 */
package com.britelin.xsltc;

import com.britelin.plugin.PluginRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static com.britelin.xsltc.Transforms.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Extension elements bound to Java classes, the shipped elements, EXSLT functions and plugins.
 */
public class ExtensionTest {

  static final String EXT = "tag:britelin.com,2006:xslt/extensions";

  /**
   * prefixes goes into extension-element-prefixes, so declarations must bind each of them.
   */
  static String stylesheet(String prefixes, String declarations, String content) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='" + Transforms.XSL_NS + "' xmlns:x='" + EXT + "' " + declarations
        + " extension-element-prefixes='" + prefixes + "'><xsl:output omit-xml-declaration='yes'/>" + content + "</xsl:stylesheet>";
  }

  /**
   * Only the first line is read, which is enough for the single-line outputs written here.
   */
  static String read(File file) throws Exception {
    BufferedReader r = new BufferedReader(new FileReader(file));
    try {
      return r.readLine();
    } finally {
      r.close();
    }
  }

  @Test
  public void elementsCallTheBoundClass() throws Exception {
    String xsl = stylesheet("s", "xmlns:s='urn:s'", "<x:pxsltc namespace='urn:s' class='com.britelin.xsltc.SampleElements'/>"
        + "<xsl:template match='/'><r><xsl:for-each select='//b'><s:echo text='{@n}-x' select='concat(., 1)'><c/></s:echo></xsl:for-each></r></xsl:template>");
    // Each b produces one echo built from its own n attribute and its own text, and the literal
    // child c is copied into every echo.
    assertEquals("<r><echo>1-x|t1|1|<c/></echo><echo>2-x|u1|2|<c/></echo></r>", run(xsl, "<a><b n='1'>t</b><b n='2'>u</b></a>"));
  }

  @Test
  public void redirectWritesTheChildrenToAFile() throws Exception {
    File one = new File("target/test-redirect/one.xml").getAbsoluteFile(), two = new File("target/test-redirect/sub/two.xml").getAbsoluteFile();
    // The redirect is reached in two ways: urn:r through the pxsltc declaration, and the redirect
    // prefix through the Xalan namespace name alone.
    String xsl = stylesheet("r redirect", "xmlns:r='urn:r' xmlns:redirect='org.apache.xalan.xslt.extensions.Redirect'",
        "<x:pxsltc namespace='urn:r' class='com.britelin.xsltc.elements.RedirectElement'/>"
        + "<xsl:template match='/'><main/><r:redirectOutput select=\"'" + one + "'\"><x><xsl:value-of select='a'/></x></r:redirectOutput>"
        + "<redirect:write select=\"'" + two + "'\"><y/></redirect:write></xsl:template>");
    // Only main stays in the main result; the redirected children go to the two files, one of them
    // in a sub folder.
    assertEquals("<main/>", run(xsl, "<a>v</a>"));
    assertEquals("<x>v</x>", read(one));
    assertEquals("<y/>", read(two));
    // a file that cannot be created, below a file, fails the transformation
    try {
      // The new target lies under one.xml, which is a file, so its folder cannot be created.
      run(xsl.replace(two.getPath(), new File(one, "no.xml").getPath()), "<a>v</a>");
      fail();
    } catch (TransformerException e) {
    }
  }

  @Test
  public void groupByKeyAndAdjacent() throws Exception {
    String xsl = stylesheet("g", "xmlns:g='urn:g'", "<x:pxsltc namespace='urn:g' class='com.britelin.xsltc.elements.GroupByElement'/>"
        + "<xsl:template match='/'><r><g:group select='//item' group-by='@type' sort='descending'>"
        + "<k n='{current-grouping-key()}'><xsl:for-each select='current-group()'><xsl:value-of select='@id'/></xsl:for-each></k></g:group>"
        + "<g:group select='//item' group-adjacent='@type'><xsl:value-of select=\"concat(current-grouping-key(), count(current-group()))\"/></g:group>"
        + "</r></xsl:template>");
    // group-by with sort='descending' orders the groups by key c, b, a, and each group keeps
    // document order, giving 134 for a. group-adjacent starts a new group at each change of key,
    // so the two runs of a give a1 and a2.
    assertEquals("<r><k n=\"c\">5</k><k n=\"b\">2</k><k n=\"a\">134</k>a1b1a2c1</r>", run(xsl,
        "<l><item id='1' type='a'/><item id='2' type='b'/><item id='3' type='a'/><item id='4' type='a'/><item id='5' type='c'/></l>"));
  }

  @Test
  public void nodeUpdatesChangeTheCallersDom() throws Exception {
    // The stylesheet changes the input DOM and writes only done to the result.
    final Templates t = Transforms.templates(stylesheet("u", "xmlns:u='urn:u'",
        "<x:pxsltc namespace='urn:u' class='com.britelin.xsltc.elements.NodeUpdateElements'/>"
        + "<xsl:template match='/'><u:insert node='doc/a'><new/></u:insert><u:insert node='doc/a' location='before'><pre/></u:insert>"
        + "<u:setAttribute node='doc/b' name='y' value='{doc/b}'/><u:setValue node='doc/b/@x' value='9'/>"
        + "<u:delete node='doc/c'/><u:replace node='doc/b/text()'>3</u:replace><done/></xsl:template>"));
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // The test keeps this Document as the source, so the changes can be read back from it after
    // the transformation.
    final Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<doc><a>1</a><b x='0'>2</b><c/></doc>")));
    final StringWriter out = new StringWriter();
    Transforms.behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        t.newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      }
    });
    assertEquals("<done/>", out.toString());
    // new is appended inside a and pre goes before it. y takes the text of b as read before
    // replace runs, x becomes 9, c is removed and b's text becomes 3.
    assertEquals("<doc><pre/><a>1<new/></a><b x=\"9\" y=\"2\">3</b></doc>", JaxpTest.serialize(doc));
  }

  @Test
  public void exsltFunctions() throws Exception {
    String xsl = stylesheet("func", "xmlns:func='http://exslt.org/functions' xmlns:my='urn:my'",
        "<func:function name='my:fact'><xsl:param name='n'/><xsl:choose><xsl:when test='$n &lt;= 1'><func:result select='1'/></xsl:when>"
        + "<xsl:otherwise><func:result select='$n * my:fact($n - 1)'/></xsl:otherwise></xsl:choose></func:function>"
        + "<func:function name='my:greet'><xsl:param name='who' select=\"'world'\"/><func:result select=\"concat('hi ', $who)\"/></func:function>"
        + "<func:function name='my:three'><func:result select='3'/></func:function>"
        + "<xsl:variable name='global' select='my:fact(3)'/><xsl:template match='/'><xsl:variable name='x' select='4'/>"
        + "<xsl:value-of select=\"concat(my:fact($x), ',', my:greet(), ',', my:greet(a), ',', my:three(), ',', $global)\"/></xsl:template>");
    // my:fact recurses through func:result: fact(4) is 24 and the global fact(3) is 6. my:greet
    // uses its param default when called with no argument, and the string value of a otherwise.
    assertEquals("24,hi world,hi v,3,6", run(xsl, "<a>v</a>"));
  }

  @Test
  public void pluginClassesAreCompiledAgainstAndLoaded() throws Exception {
    File plugins = new File("target/test-plugins").getAbsoluteFile();
    File source = Transforms.write(new File(plugins, "src/plug/Hello.java"), "package plug;\n"
        + "public class Hello { public static void hello(com.britelin.xsltc.ExtensionElementCall call) throws javax.xml.transform.TransformerException {"
        + " call.write(\"from plugin\"); } }");
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    // Compiled against target/classes so the plugin can use ExtensionElementCall. The class goes
    // into the hello subfolder, which the plugin attribute names.
    assertEquals(0, javac.run(null, null, null, "-d", new File(plugins, "hello").getPath(), "-cp",
        new File("target/classes").getAbsolutePath(), source.getPath()));
    // This system property stays set for the rest of the JVM run.
    System.setProperty(PluginRegistry.PLUGIN_DIR_PROPERTY, plugins.getPath());
    String xsl = stylesheet("h", "xmlns:h='urn:h'", "<x:pxsltc namespace='urn:h' class='plug.Hello' plugin='hello'/>"
        + "<xsl:template match='/'><r><h:hello/></r></xsl:template>");
    assertEquals("<r>from plugin</r>", run(xsl, "<a/>"));
  }
}
