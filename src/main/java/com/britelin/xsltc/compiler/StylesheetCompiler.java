/*
 * Compiles a stylesheet into Java classes in two timed steps. First the source is parsed into a
 * DOM, stripping whitespace everywhere but xsl:text, and StylesheetCompiler2 writes a Java source
 * file while collecting dependency URIs and plugin names. Then javac compiles that file into the
 * output directory, on a class path extended by each used plugin's local class path. Failures in
 * either step are thrown as TransformerConfigurationException.
 */
package com.britelin.xsltc.compiler;

import com.britelin.jaxp.ExpandedName;
import com.britelin.plugin.Plugin;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.StringUtil;
import com.britelin.xsltc.WhitespaceStripChecker;
import com.britelin.xsltc.rt.DocServer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class StylesheetCompiler {

   static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
   static final ExpandedName TEXT_NAME = ExpandedName.get(XSL_NAMESPACE, "text");

   static final WhitespaceStripChecker WS_CHECKER =
      new WhitespaceStripChecker() {
         public final boolean shouldStripWS(ExpandedName en) {
            // Compares by reference with TEXT_NAME, so whitespace is stripped in every element
            // except xsl:text.
            return TEXT_NAME != en; 
         }
      };

   /**
    * Null until compile has finished generating the source.
    */
   String[] dependencyUris;
   String[] pluginNames;

   public String[] getDependencyUris() { return dependencyUris; }
   public String[] getPluginNames() { return pluginNames; }
   
   /**
    * compileTimeMillis covers parsing and source generation; javacTimeMillis covers only the javac
    * run.
    */
   public long compileTimeMillis;
   public long javacTimeMillis;
   
   /**
    * Returns the className argument unchanged. debug is passed on as javac's debug flag, which adds
    * -g.
    */
   public String compile(String className, Source stylesheetSource, File out, String classPath, boolean debug)
      throws TransformerConfigurationException {
      
      long startTime = System.currentTimeMillis();

      Node doc;
      try {
         doc = DocServer.getDocument(null, stylesheetSource, WS_CHECKER, true);
      } catch(SAXException ex) {
         // Each of the three parse failures is wrapped with the original as its cause.
         throw new TransformerConfigurationException(ex);
      } catch(ParserConfigurationException ex) {
         throw new TransformerConfigurationException(ex);
      } catch(IOException ex) {
         throw new TransformerConfigurationException(ex);
      }

      StylesheetCompiler2 sc2 = new StylesheetCompiler2(false);
      
      String path;
      try {
         // The source's system id serves as the stylesheet href, and the returned path names the
         // generated Java file that javac compiles below.
         path = sc2.generate(out, stylesheetSource.getSystemId(), doc, className);
      
         dependencyUris = sc2.dependencyArray();
         pluginNames = sc2.pluginNameArray();
         compileTimeMillis = System.currentTimeMillis() - startTime;
      } catch(Exception ex) {
         throw new TransformerConfigurationException("XSLT Compiler Failed: ", ex);
      }
      
      startTime = System.currentTimeMillis();

      try {
         // A null classPath starts as an empty string so the joins below always have a string to
         // work on.
         String s = classPath == null ? "" : classPath;
         // add the local class path of each plugin the stylesheet uses
         for (int i = 0; i < pluginNames.length; i++) {
            Plugin plugin = PluginRegistry.getPlugin(pluginNames[i]);
            // Names with no registered plugin are skipped.
            if(plugin == null) continue;
            // Each plugin's local class path is joined with the path built so far, using the
            // platform path separator.
            s = StringUtil.join(plugin.getLocalClassPath(), s, File.pathSeparatorChar);
         }
         // The classes go into out, the directory that also holds the generated source.
         JavacRunner.runJavac(new File(path), s, out, debug);
      } catch(CompilerException ce) {
         throw new TransformerConfigurationException("Javac failed: ", ce);
      }

      // Set only when javac succeeds, because a failure throws first.
      javacTimeMillis = System.currentTimeMillis() - startTime;

      return className;
   }
}
