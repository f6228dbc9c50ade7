/*
 * Exercises the project's TransformerFactory through the standard JAXP interfaces. Most
 * transformations run inside Transforms.behindLicence jobs or through the Transforms.transform
 * helper, and results are read back as strings. DOM results are serialized by the JDK's own
 * default transformer, so the comparison does not depend on the serializer under test. Tests cover
 * the identity transformer, each kind of Source and Result, parameters and their conversion,
 * output properties, caching of compiled classes on disk and in jars, concurrent compilation, and
 * the cache of parsed inputs.
 */
package com.britelin.xsltc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static com.britelin.xsltc.Transforms.behindLicence;
import static com.britelin.xsltc.Transforms.stylesheet;
import static com.britelin.xsltc.Transforms.transform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JAXP surface: identity, sources and results, parameters, output properties, compiled
 * classes and their cache, input caching.
 */
public class JaxpTest {

  /**
   * A comment outside the root, one inside it and an attribute check that identity copies more
   * than elements.
   */
  static final String XML = "<!--top--><a x='1'><!--c--><b>t</b></a>";

  /**
   * Namespace-aware parsing gives DOM nodes with namespace URIs and local names.
   */
  static Document dom(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * The serialization by the JDK's own identity transformer, to read DOM results back.
   */
  static String serialize(Node node) throws Exception {
    // newDefaultInstance returns the JDK's built-in factory, whatever factory is configured.
    Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
    t.setOutputProperty("omit-xml-declaration", "yes");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(node), new StreamResult(w));
    return w.toString();
  }

  @Test
  public void identityCopiesTheInput() throws Exception {
    // Identity output writes its declaration with a space before ?> and quotes attributes with
    // double quotes, which the replace accounts for.
    assertEquals("<?xml version=\"1.0\" ?>\n" + XML.replace('\'', '"'), transform(Transforms.factory().newTransformer(), XML));
    // an attribute with a namespace but no prefix is copied with a declared prefix
    final Document doc = dom("<a/>");
    doc.getDocumentElement().setAttributeNS("urn:x", "b", "1");
    final StringWriter out = new StringWriter();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        out.getBuffer().setLength(0);
        Transforms.factory().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      }
    });
    assertEquals("<?xml version=\"1.0\" ?>\n<a ns0:b=\"1\" xmlns:ns0=\"urn:x\"/>", out.toString());
  }

  @Test
  public void sourcesAndResultsOfEveryKind() throws Exception {
    // é shows how encoding affects output: a byte stream in the declared ISO-8859-1 holds it as
    // one byte, while a Writer gets it as a character reference.
    final Templates t = Transforms.templates(stylesheet("<xsl:output omit-xml-declaration='yes' encoding='ISO-8859-1'/>"
        + "<xsl:template match='/'><r n='{count(//*)}'><xsl:comment>k</xsl:comment><xsl:copy-of select='a/b'/>\u00e9</r></xsl:template>"));
    final String expected = "<r n=\"2\"><!--k--><b>t</b>\u00e9</r>";
    final File in = Transforms.write(new File("target/test-inputs/sources.xml"), XML);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        bytes.reset();
        Transformer tr = t.newTransformer();
        // Properties set on the Transformer override xsl:output, so the declaration comes back
        // with standalone added.
        tr.setOutputProperty("omit-xml-declaration", "no");
        tr.setOutputProperty("standalone", "yes");
        tr.transform(new StreamSource(new ByteArrayInputStream(XML.getBytes("UTF-8"))), new StreamResult(bytes));
      }
    });
    // The bytes are decoded with the declared encoding so that é compares as the single byte the
    // output held.
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>\n" + expected, bytes.toString("ISO-8859-1"));
    assertEquals(expected.replace("\u00e9", "&#233;"), transform(t, XML));

    final StringWriter out = new StringWriter();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        Transformer tr = t.newTransformer();
        out.getBuffer().setLength(0);
        // One transformer is reused for four sources: a File, a URI string, a SAX InputSource and
        // a DOM. Each appends the same text.
        tr.transform(new StreamSource(in), new StreamResult(out));
        tr.transform(new StreamSource(in.toURI().toString()), new StreamResult(out));
        tr.transform(new SAXSource(new InputSource(new StringReader(XML))), new StreamResult(out));
        tr.transform(new DOMSource(dom(XML)), new StreamResult(out));
      }
    });
    String unicode = expected.replace("\u00e9", "&#233;");
    assertEquals(unicode + unicode + unicode + unicode, out.toString());

    final Document doc = dom("<holder/>");
    final DOMResult fresh = new DOMResult();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        // A DOMResult with a node appends the output under that node; the empty DOMResult gets a
        // new document.
        t.newTransformer().transform(new StreamSource(new StringReader(XML)), new DOMResult(doc.getDocumentElement()));
      }
    });
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        t.newTransformer().transform(new StreamSource(new StringReader(XML)), fresh);
      }
    });
    assertEquals("<holder>" + expected + "</holder>", serialize(doc));
    assertEquals(expected, serialize(fresh.getNode()));

    // The JDK's factory supplies the TransformerHandler that builds a DOM from SAX events. Setting
    // it as the lexical handler as well carries the comment through.
    final SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newDefaultInstance();
    final DOMResult viaSax = new DOMResult();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        TransformerHandler handler = stf.newTransformerHandler();
        handler.setResult(viaSax);
        SAXResult result = new SAXResult(handler);
        result.setLexicalHandler(handler);
        t.newTransformer().transform(new StreamSource(new StringReader(XML)), result);
      }
    });
    assertEquals(expected, serialize(viaSax.getNode()));
  }

  @Test
  public void identityIntoADomCopiesTheWholeDocument() throws Exception {
    final DOMResult result = new DOMResult();
    behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        Transforms.factory().newTransformer().transform(new StreamSource(new StringReader(XML)), result);
      }
    });
    // Identity into a DOM keeps the comment before the root element too.
    assertEquals(XML.replace('\'', '"'), serialize(result.getNode()));
  }

  @Test
  public void parametersReachGlobalParams() throws Exception {
    Templates t = Transforms.templates(stylesheet("<xsl:output method='text'/><xsl:param name='s' select=\"'none'\"/>"
        + "<xsl:param name='n'/><xsl:param name='b'/><xsl:param name='nodes' select='/..'/><xsl:param name='o'/>"
        + "<xsl:variable name='v' select=\"'var'\"/>"
        + "<xsl:template match='/'><xsl:value-of select=\"concat($s, ',', $n + 1, ',', $b, ',', count($nodes), ',', $nodes[2], ',', $o, ',', $v)\"/></xsl:template>"));
    Transformer tr = t.newTransformer();
    // The values have several Java types: the Integer adds as a number, the Boolean prints as
    // true, the NodeList becomes a node-set, and the StringBuffer prints as its text.
    tr.setParameter("s", "str");
    tr.setParameter("n", Integer.valueOf(41));
    tr.setParameter("b", Boolean.TRUE);
    tr.setParameter("nodes", dom("<l><i>1</i><i>2</i></l>").getDocumentElement().getChildNodes());
    tr.setParameter("o", new StringBuffer("obj"));
    // v is a global variable, not a param, so this value is ignored, as is the undeclared name.
    tr.setParameter("v", "ignored");
    tr.setParameter("undeclared", "x");
    // getParameter returns the converted XValue, not the object passed in.
    assertEquals("str", ((com.britelin.xpath.XValue) tr.getParameter("s")).asString());
    assertEquals("str,42,true,2,2,obj,var", transform(tr, "<a/>"));
    Transformer other = t.newTransformer();
    // In Clark notation, {}s names the same param as s. The params left unset give NaN for n + 1,
    // empty strings, and an empty node-set.
    other.setParameter("{}s", "clark");
    assertEquals("clark,NaN,,0,,,var", transform(other, "<a/>"));
    other.clearParameters();
    // After clearParameters, no value is returned.
    assertNull(other.getParameter("s"));
  }

  @Test
  public void aReusedTransformerComputesGlobalsAndParamsAgain() throws Exception {
    // Global variables and params are evaluated for each transformation, not once per Transformer.
    Transformer tr = Transforms.templates(stylesheet("<xsl:output omit-xml-declaration='yes'/><xsl:param name='p' select=\"'none'\"/>"
        + "<xsl:variable name='n' select='count(//i)'/><xsl:template match='/'><r n='{$n}' c='{count(//i)}' p='{$p}'/></xsl:template>")).newTransformer();
    tr.setParameter("p", "set");
    assertEquals("<r n=\"2\" c=\"2\" p=\"set\"/>", transform(tr, "<a><i/><i/></a>"));
    tr.clearParameters();
    // n and c both see the three items, and p falls back to its default once cleared.
    assertEquals("<r n=\"3\" c=\"3\" p=\"none\"/>", transform(tr, "<a><i/><i/><i/></a>"));
  }

  @Test
  public void outputProperties() throws Exception {
    Templates t = Transforms.templates(stylesheet("<xsl:output method='xml' indent='yes' doctype-public='-//P' doctype-system='s.dtd'/>"
        + "<xsl:template match='/'><r><s>t</s></r></xsl:template>"));
    Properties p = t.getOutputProperties();
    assertEquals("xml", p.getProperty("method"));
    // media-type is derived from method xml, although the stylesheet does not set it.
    assertEquals("text/xml", p.getProperty("media-type"));
    assertEquals("yes", p.getProperty("indent"));
    Transformer tr = t.newTransformer();
    assertEquals("s.dtd", tr.getOutputProperty("doctype-system"));
    Properties set = new Properties();
    set.setProperty("indent", "no");
    set.setProperty("omit-xml-declaration", "yes");
    tr.setOutputProperties(set);
    tr.setOutputProperty("doctype-public", null);
    assertEquals("no", tr.getOutputProperties().getProperty("indent"));
    // indent and omit-xml-declaration come from the properties set above, while doctype-system
    // still comes from xsl:output.
    assertEquals("<!DOCTYPE r PUBLIC \"\" \"s.dtd\">\n<r><s>t</s></r>", transform(tr, "<a/>"));
    tr.setOutputProperty("method", "text");
    // Switching the method to text at run time drops the markup and leaves only t.
    assertEquals("t", transform(tr, "<a/>"));
  }

  @Test
  public void compiledClassesAndTheirCache() throws Exception {
    TransformerFactoryImpl factory = new TransformerFactoryImpl();
    // The nanoTime suffix gives each run an empty cache folder, so the jar count below starts from
    // nothing.
    File cache = new File("target/test-cache-" + System.nanoTime());
    factory.setClassFileDestinationDirectory(cache);
    factory.setAttribute("javac.debug", Boolean.FALSE);
    factory.setAttribute("javac.classpath", new File("target/classes").getAbsolutePath());
    assertEquals(Boolean.FALSE, factory.getAttribute("javac.debug"));
    try {
      // Unknown attribute names are rejected with IllegalArgumentException.
      factory.setAttribute("other", "x");
      fail();
    } catch (IllegalArgumentException e) {
    }

    File dir = new File("target/test-stylesheets/cache-" + System.nanoTime());
    File imported = Transforms.write(new File(dir, "imported.xsl"), stylesheet("<xsl:template match='a'>one</xsl:template>"));
    File main = Transforms.write(new File(dir, "main.xsl"), stylesheet("<xsl:import href='imported.xsl'/><xsl:output method='text'/>"));
    Templates first = factory.newTemplates(new StreamSource(main));
    assertEquals("one", transform(first, "<a/>"));
    Class compiled = first.newTransformer().getClass();
    // A second newTemplates for the same unchanged file reuses the loaded class.
    assertSame(compiled, factory.newTemplates(new StreamSource(main)).newTransformer().getClass());
    java.io.FilenameFilter jars = new java.io.FilenameFilter() {
      public boolean accept(File d, String name) {
        return name.endsWith(".jar");
      }
    };
    File jar = cache.listFiles(jars)[0];

    // Clearing the in-memory class cache forces a reload: the class is a different object, but it
    // comes from the same jar on disk.
    TransformerFactoryImpl.clearTransformerClassCache();
    Templates fromDisk = factory.newTemplates(new StreamSource(main));
    assertNotSame(compiled, fromDisk.newTransformer().getClass());
    // the same jar, not compiled again
    assertEquals(1, cache.listFiles(jars).length);
    assertTrue(jar.exists());
    assertEquals("one", transform(fromDisk, "<a/>"));

    // The class: form with a jar URI, ! and a class name loads a compiled transformer, here ct.T,
    // straight from the jar.
    Templates fromJar = factory.newTemplates(new StreamSource("class:" + jar.toURI() + "!ct.T"));
    assertEquals("one", transform(fromJar, "<a/>"));
    // With only a class name, the class is loaded from the classpath; CompiledTransformer on its
    // own copies the input like identity.
    assertEquals("<?xml version=\"1.0\" ?>\n<a/>", transform(factory.newTemplates(
        new StreamSource("class:com.britelin.xsltc.rt.CompiledTransformer")), "<a/>"));
    assertEquals("one", transform(factory.newTemplates(compiled), "<a/>"));
    try {
      // A class that is not a compiled transformer is refused with
      // TransformerConfigurationException.
      factory.newTemplates(String.class);
      fail();
    } catch (TransformerConfigurationException e) {
    }

    // a jar that another compilation has only begun to write is left alone
    File writing = Transforms.write(new File(cache, jar.getName().replace(".jar", "9.jar")), "");
    Transforms.write(imported, stylesheet("<xsl:template match='a'>two</xsl:template>"));
    // The future timestamp makes the import newer than the cached jar, so main is compiled again
    // even though main.xsl did not change.
    imported.setLastModified(System.currentTimeMillis() + 5000);
    Templates changed = factory.newTemplates(new StreamSource(main));
    assertTrue(writing.exists());
    assertEquals("two", transform(changed, "<a/>"));
    // Even the Templates created before the change now give two.
    assertEquals("two", transform(first, "<a/>"));
  }

  @Test
  public void compilationsOnTwoThreadsGiveBackTheConsole() throws Exception {
    // Two factories, each with its own cache folder, compile at the same time. The test checks
    // that neither fails and that System.out is the same stream once both threads finish.
    java.io.PrintStream console = System.out;
    Thread[] threads = new Thread[2];
    final Exception[] failure = new Exception[1];
    for (int i = 0; i < threads.length; i++) {
      final TransformerFactoryImpl factory = new TransformerFactoryImpl();
      factory.setClassFileDestinationDirectory(new File("target/test-cache-thread-" + i + "-" + System.nanoTime()));
      threads[i] = new Thread() {
        public void run() {
          try {
            for (int k = 0; k < 6; k++)
              factory.newTemplates(new StreamSource(new StringReader(stylesheet("<xsl:template match='a'>" + k + "</xsl:template>"))));
          } catch (Exception e) {
            // Only the last failure is kept; any failure at all fails the test.
            failure[0] = e;
          }
        }
      };
      threads[i].start();
    }
    for (int i = 0; i < threads.length; i++)
      threads[i].join();
    java.io.PrintStream after = System.out;
    // System.out is restored before the asserts, so a failure cannot leave it changed for later
    // tests.
    System.setOut(console);
    assertNull(failure[0]);
    assertSame(console, after);
  }

  @Test
  public void inputCachingKeepsOrDropsParsedInputs() throws Exception {
    Templates t = Transforms.templates(stylesheet("<xsl:output method='text'/><xsl:template match='/'><xsl:value-of select='a'/></xsl:template>"));
    final File in = Transforms.write(new File("target/test-inputs/cached-" + System.nanoTime() + ".xml"), "<a>1</a>");
    final Transformer tr = t.newTransformer();
    final StringWriter out = new StringWriter();
    Transforms.Job job = new Transforms.Job() {
      public void run() throws Exception {
        out.getBuffer().setLength(0);
        tr.transform(new StreamSource(in), new StreamResult(out));
      }
    };
    // Input caching is on by default, so the second run uses the first parse even though the file
    // has changed.
    assertTrue(TransformerFactoryImpl.getInputCaching());
    behindLicence(job);
    Transforms.write(in, "<a>2</a>");
    behindLicence(job);
    assertEquals("1", out.toString());
    TransformerFactoryImpl.setInputCaching(false);
    try {
      behindLicence(job);
      assertEquals("2", out.toString());
      Transforms.write(in, "<a>3</a>");
      behindLicence(job);
      assertEquals("3", out.toString());
    } finally {
      // Restored in finally because the setting is static and would otherwise affect other tests.
      TransformerFactoryImpl.setInputCaching(true);
    }
  }
}
