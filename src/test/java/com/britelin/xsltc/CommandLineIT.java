/*
 * Drives the command line as separate java processes in a scratch folder. It writes a stylesheet
 * and its inputs, checks the usage message, and packages the stylesheet as a runnable jar both in
 * the distribution's lib folder and in a copied lib folder. It checks that running the jar without
 * a licence is refused. Finally it loads the packaged class from the jar in this JVM and
 * transforms with it, which shows that the document() input was embedded.
 */
package com.britelin.xsltc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The command line against the packaged distribution: a stylesheet packaged as a runnable jar,
 * and that jar run. Runs after the package phase.
 */
public class CommandLineIT {

  /**
   * The distribution built by the package phase. The base jar is read from here, and packaging
   * writes the new jar beside it.
   */
  static final File LIB = new File("target/dist/lib").getAbsoluteFile();

  /**
   * Runs java with the arguments in dir; returns the exit code, then standard output and error.
   */
  static String[] java(File dir, String[] args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    // Error output is merged into standard output, so the second element holds both streams in the
    // order they were written.
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // The output is read to the end before waitFor, so a child that fills its pipe buffer cannot
    // block.
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    return new String[] { String.valueOf(p.waitFor()), out.toString() };
  }

  @Test
  public void packageAStylesheetAndRunIt() throws Exception {
    File dir = new File("target/test-cli").getAbsoluteFile();
    Transforms.write(new File(dir, "style.xsl"), Transforms.stylesheet("<xsl:output method='text'/><xsl:template match='/'>"
        + "Hello <xsl:value-of select='name'/> from <xsl:value-of select=\"document('constant.xml')/c\"/></xsl:template>"));
    Transforms.write(new File(dir, "constant.xml"), "<c>constant</c>");
    final File in = Transforms.write(new File(dir, "in.xml"), "<name>World</name>");
    String base = new File(LIB, "com.britelin.base.jar").getPath();

    String[] usage = java(dir, new String[] { "-cp", base, "com.britelin.xsltc.StylesheetCommandLine" });
    // With no arguments the command prints its usage and exits with 1.
    assertEquals("1", usage[0]);
    assertTrue(usage[1], usage[1].startsWith("Usage: java com.britelin.xsltc.StylesheetCommandLine"));

    String[] packaged = java(dir, new String[] { "-cp", base, "com.britelin.xsltc.StylesheetCommandLine", "style.xsl", "demo.Style" });
    // The jar name is built from the class name given on the command line.
    File jar = new File(LIB, "xsltc_demo.Style.jar");
    assertTrue(packaged[1], packaged[1].indexOf("java -jar xsltc_demo.Style.jar input-document output-file") >= 0);
    assertTrue(jar.isFile());
    // a library folder without a 3rd-party folder beside it
    File alone = new File(dir, "alone/lib");
    alone.mkdirs();
    File aloneBase = new File(alone, "com.britelin.base.jar");
    Files.copy(new File(base).toPath(), aloneBase.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The jar is written to the folder of the base jar named on the classpath, here the copied
    // one.
    String[] packagedAlone = java(dir, new String[] { "-cp", aloneBase.getPath(), "com.britelin.xsltc.StylesheetCommandLine", "style.xsl", "demo.Alone" });
    assertTrue(packagedAlone[1], new File(alone, "xsltc_demo.Alone.jar").isFile());

    String[] refused = java(dir, new String[] { "-jar", jar.getPath(), "in.xml", "out.txt" });
    assertTrue(refused[1], refused[1].indexOf("No licence is installed") >= 0);
    assertTrue(java(dir, new String[] { "-jar", jar.getPath() })[1].startsWith("usage: java -jar"));

    // behind the licence check: the packaged class, with the document embedded in the jar
    new File(dir, "constant.xml").delete();
    URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
    final Templates templates = Transforms.factory().newTemplates(loader.loadClass("demo.Style"));
    final StringWriter out = new StringWriter();
    Transforms.behindLicence(new Transforms.Job() {
      public void run() throws Exception {
        templates.newTransformer().transform(new StreamSource(in), new StreamResult(out));
      }
    });
    assertEquals("Hello World from constant", out.toString());
    loader.close();
    // The jar is removed so that a later run packages it again instead of finding this one.
    jar.delete();
  }
}
