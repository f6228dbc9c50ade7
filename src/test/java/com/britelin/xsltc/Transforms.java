package com.britelin.xsltc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import static org.junit.Assert.assertTrue;

/**
 * Helpers of the tests. The licence check refuses the 1st, 18th, 35th ... transformation of the
 * process; behindLicence expects that refusal and runs the job again.
 */
public class Transforms {

  public interface Job {
    void run() throws Exception;
  }

  public static void behindLicence(Job job) throws Exception {
    try {
      job.run();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No licence is installed"));
      job.run();
    }
  }

  public static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

  /**
   * A stylesheet element with the XSLT namespace declared around the given content.
   */
  public static String stylesheet(String content) {
    return "<xsl:stylesheet version='1.0' xmlns:xsl='" + XSL_NS + "'>" + content + "</xsl:stylesheet>";
  }

  public static Templates templates(String xsl) throws Exception {
    return new TransformerFactoryImpl().newTemplates(new StreamSource(new StringReader(xsl)));
  }

  public static String transform(Templates templates, String xml) throws Exception {
    return transform(templates.newTransformer(), xml);
  }

  public static String transform(final Transformer transformer, final String xml) throws Exception {
    final StringWriter out = new StringWriter();
    behindLicence(new Job() {
      public void run() throws Exception {
        out.getBuffer().setLength(0);
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
      }
    });
    return out.toString();
  }

  /**
   * Compiles the stylesheet and transforms the input with it.
   */
  public static String run(String xsl, String xml) throws Exception {
    return transform(templates(xsl), xml);
  }

  public static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    w.write(text);
    w.close();
    return file;
  }

  public static TransformerFactoryImpl factory() {
    return new TransformerFactoryImpl();
  }
}
