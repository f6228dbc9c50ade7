/*
 * Checks three support classes that the compiler and runtime depend on: interning and hashing of
 * ExpandedName, parsing and validity of QName text, and URI resolution in UriResolver. Each test
 * builds values from literal strings, then asserts identity, fields or resolved text, so a change
 * to any of these rules fails here.
 */
package com.britelin.util;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.dom.QName;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the support classes that the compiler and the runtime rely on.
 */
public class SupportTest {

  @Test
  public void expandedNamesAreSharedAndHashTheSameInEveryProcess() {
    // Both parts are built with new String, so the assertSame checks below show that get interns
    // them and does not keep the caller's own instances.
    ExpandedName en = ExpandedName.get(new String("urn:a"), new String("b"));
    assertSame(en, ExpandedName.iget("urn:a", "b"));
    assertSame(en, ExpandedName.get("{urn:a}b"));
    assertSame(ExpandedName.get(null, "b"), ExpandedName.get("", "b"));
    assertSame("b", en.localName);
    assertSame("urn:a", en.namespaceURI);
    // the compiler writes this number into the generated class, which computes it again
    assertEquals(((31 * "b".hashCode() + "urn:a".hashCode()) & 0x7fffffff) % 47, en.tableIndex(47));
    assertEquals("{urn:a}b", en.toString());
  }

  @Test
  public void qnamesOfAnyText() {
    QName star = QName.get("*");
    assertSame("*", star.localName);
    assertNull(star.prefix);
    assertFalse(star.isValid());
    assertSame("ns", QName.get("ns:*").prefix);
    assertFalse(QName.get("#default").isValid());
    assertTrue(QName.get("a:b-c.d").isValid());
  }

  @Test
  public void urisResolveAgainstTheirBase() {
    assertEquals("file:/a/b.xsl", UriResolver.resolve("b.xsl", "file:/a/x.xsl"));
    assertEquals("http://h/c", UriResolver.resolve("http://h/c", "file:/a/x.xsl"));
    // With a null base, a relative name resolves against the working directory and comes back as a
    // file URI.
    assertEquals(new File("c.xml").getAbsoluteFile().toURI().toString(), UriResolver.resolve("c.xml", null));
    assertFalse(UriResolver.isFilePath(null));
    assertTrue(UriResolver.isFilePath("C:\\x.xsl"));
    assertFalse(UriResolver.isFilePath("class:a.B"));
  }
}
