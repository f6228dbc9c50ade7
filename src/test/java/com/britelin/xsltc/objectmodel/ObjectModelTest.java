/*
 * Parses XML through DocServer into an object model whose nodes can be read both as W3C DOM nodes
 * and as XNode, and checks that both views agree. The test document covers a DTD with an ID
 * attribute and an unparsed entity, namespaces, CDATA, comments, processing instructions and
 * xml:space. walk lists nodes as XPath document order has them, with attributes before children,
 * and the first test checks that compareDocOrder gives the same order. The other tests cover
 * parsing with comments and processing instructions skipped, and a foreign DOM document wrapped by
 * an XContext whose view writes through to it.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xpath.XContext;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xsltc.WhitespaceStripChecker;
import com.britelin.xsltc.rt.DocServer;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Documents parsed into the object model and read back through the DOM and XNode views.
 */
public class ObjectModelTest {

  /**
   * The ATTLIST makes key an ID, which getElementById relies on. The NDATA entity gives the
   * doctype an unparsed entity with a notation name. The whitespace-only text nodes test the strip
   * checker.
   */
  static final String DOC = "<?xml version='1.0'?><!DOCTYPE d [<!ATTLIST e key ID #IMPLIED>"
      + "<!NOTATION n SYSTEM 'x'><!ENTITY u SYSTEM 'u.bin' NDATA n>]>"
      + "<!--top--><d xmlns='urn:d' xmlns:q='urn:q'>\n <e key='k1' q:a='1' b='2'>text<![CDATA[<c>]]></e>\n"
      + " <?p data?><q:f xml:space='preserve'> <g/> </q:f><!--in--></d>";

  /** strips whitespace-only text everywhere, xml:space aside */
  static final WhitespaceStripChecker STRIP = new WhitespaceStripChecker() {
    // Returns true for every name, so only xml:space='preserve' can keep whitespace-only text.
    public boolean shouldStripWS(ExpandedName name) {
      return true;
    }
  };

  static XNode parse(String xml, WhitespaceStripChecker checker, boolean skipComments) throws Exception {
    // The last two arguments decide which whitespace text is stripped and whether comments and
    // processing instructions are dropped while parsing.
    return (XNode) DocServer.getDocument(null, new StreamSource(new StringReader(xml)), checker, skipComments);
  }

  /**
   * Every node in document order by the DOM view: nodes, then attributes, then children.
   */
  static void walk(Node node, ArrayList list) {
    list.add(node);
    if (node.getNodeType() == Node.ELEMENT_NODE)
      for (int i = 0; i < node.getAttributes().getLength(); i++)
        list.add(node.getAttributes().item(i));
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      walk(c, list);
  }

  @Test
  public void domAndXNodeViewsReadTheSameTreeInDocumentOrder() throws Exception {
    // With STRIP the "\n " text before e is gone, so e is d's first child.
    XNode root = parse(DOC, STRIP, false);
    Document doc = (Document) root;
    assertEquals(Node.DOCUMENT_NODE, doc.getNodeType());
    assertNull(doc.getOwnerDocument());
    Element d = doc.getDocumentElement();
    assertEquals("urn:d", d.getNamespaceURI());
    // The comment is the first child, and the element follows it directly.
    assertSame(d, doc.getFirstChild().getNextSibling());
    assertEquals("top", doc.getFirstChild().getNodeValue());

    Element e = (Element) ((XNode) d).xchildren().next();
    assertEquals("e", e.getLocalName());
    // The lookup works only because the internal subset declared key as an ID.
    assertSame(e, doc.getElementById("k1"));
    assertEquals("1", e.getAttributeNS("urn:q", "a"));
    // Attributes keep their source order here: key, q:a, b.
    assertEquals("q:a", e.getAttributes().item(1).getNodeName());
    // The string value joins the plain text and the CDATA content without any markers.
    assertEquals("text<c>", ((XNode) e).xstring());
    assertEquals("1", ((XNode) e).xattribute("urn:q", "a").xstring());
    assertTrue(((XNode) e).xIsElementWithExpandedName("urn:d", "e"));
    assertSame(d, ((XNode) e).xparent());
    assertSame(e, ((XNode) e.getAttributes().item(0)).xparent());

    // The stripped whitespace never appears among the siblings after e: the processing
    // instruction, then f, then the comment, then null.
    XNodeIterator siblings = ((XNode) e).xsiblings(0, false, false);
    assertEquals(Node.PROCESSING_INSTRUCTION_NODE, siblings.next().getNodeType());
    assertEquals("f", siblings.next().getLocalName());
    assertEquals("in", siblings.next().getNodeValue());
    assertNull(siblings.next());

    Node f = e.getNextSibling().getNextSibling();
    // Inside f xml:space='preserve' overrides STRIP, so both single spaces survive around g, and f
    // has three children.
    assertEquals("  ", ((XNode) f).xstring());
    assertEquals(3, countChildren(f));

    Entity u = (Entity) doc.getDoctype().getEntities().getNamedItem("u");
    assertEquals("n", u.getNotationName());

    ArrayList nodes = new ArrayList();
    walk(doc, nodes);
    // Every adjacent pair in walk order must compare as before, and the reversed pair as after.
    for (int i = 1; i < nodes.size(); i++) {
      XNode a = (XNode) nodes.get(i - 1), b = (XNode) nodes.get(i);
      assertEquals(-1, a.xsource().compareDocOrder(a, b));
      assertEquals(1, a.xsource().compareDocOrder(b, a));
    }
  }

  static int countChildren(Node n) {
    int count = 0;
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      count++;
    return count;
  }

  @Test
  public void stylesheetParsesSkipCommentsAndProcessingInstructions() throws Exception {
    // skipComments is true, so no comment or processing instruction is built anywhere, the prolog
    // comment included.
    XNode root = parse(DOC, STRIP, true);
    ArrayList nodes = new ArrayList();
    walk((Node) root, nodes);
    for (int i = 0; i < nodes.size(); i++) {
      short type = ((Node) nodes.get(i)).getNodeType();
      assertTrue(type != Node.COMMENT_NODE && type != Node.PROCESSING_INSTRUCTION_NODE);
    }
    // A SAX source with no strip checker keeps whitespace text, so d's first child is the "\n "
    // that STRIP removed before.
    XNode kept = (XNode) DocServer.getDocument(null, new SAXSource(new InputSource(new StringReader(DOC))), null, false);
    assertEquals("\n ", ((Node) kept).getFirstChild().getNextSibling().getFirstChild().getNodeValue());
  }

  @Test
  public void foreignDomIsSeenThroughAViewThatChangesIt() throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document dom = dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<a xmlns:p='urn:p'><b p:x='1'>t</b></a>")));
    XContext ctx = new XContext();
    XNode view = ctx.getXNode(dom);
    // Asking twice for the same DOM document returns the same view object.
    assertSame(view, ctx.getXNode(dom));
    XNode b = (XNode) ((Document) view).getDocumentElement().getFirstChild();
    assertTrue(b.xIsElementWithExpandedName(null, "b"));
    assertEquals("1", b.xattribute("urn:p", "x").xstring());
    assertSame(view, b.xparent().xparent());
    assertEquals("t", b.xstring());
    // The new element is created and appended through the view.
    Node added = b.appendChild(((Document) view).createElement("c"));
    // The change reaches the underlying DOM, and mapping the new DOM node back through the context
    // gives the same node that appendChild returned.
    assertSame(added, ctx.getXNode(dom.getDocumentElement().getFirstChild().getLastChild()));
    assertEquals("c", dom.getDocumentElement().getFirstChild().getLastChild().getNodeName());
    // The appended child comes after its parent b in document order.
    assertEquals(-1, b.xsource().compareDocOrder(b, (XNode) added));
  }
}
