package com.britelin.xsltc.compiler;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xsltc.WhitespaceStripChecker;
import com.britelin.xsltc.rt.DocServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class JarBuilder {

   static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
   static final ExpandedName TEXT_NAME = ExpandedName.get(XSL_NAMESPACE, "text");

   /**
    * Returns true for every name except xsl:text, so whitespace is kept only there. The comparison
    * is by identity, so it matches only an ExpandedName that is the same instance as TEXT_NAME.
    */
   static final WhitespaceStripChecker WS_CHECKER =
      new WhitespaceStripChecker() {
         public final boolean shouldStripWS(ExpandedName en) {
            return TEXT_NAME != en; 
         }
      };
   
   /**
    * Generates and compiles the stylesheet into a fresh xsltc_<n> directory under java.io.tmpdir.
    * It then packs that directory into xsltc_<className>.jar and moves the jar next to the base
    * library jar or into a class directory found on the class path.
    */
   public static void compileAndPackage(File xslFile, String className) throws Exception {
      File xslFileAbsolute = xslFile.getAbsoluteFile();
      File root = new File(System.getProperty("java.io.tmpdir"));
      // pick the first xsltc_<n> directory that does not exist yet
      File outDir = null;
      // The counter only moves forward: with xsltc_0 and xsltc_1 present, xsltc_2 is chosen.
      for(int i = 0; outDir == null;) {
         outDir = new File(root, "xsltc_" + i++);
         if(outDir.exists()) { outDir = null; continue; }
      }
      outDir.mkdirs();

      InputSource ins = new InputSource(xslFileAbsolute.getAbsolutePath());
      
      StylesheetCompiler2 sc2 = new StylesheetCompiler2(true);
      // The same URL string serves as both the system id and the stream source of the stylesheet.
      String href = xslFileAbsolute.toURL().toString();
      Node doc = DocServer.getDocument(href, new StreamSource(href), WS_CHECKER, true);
      String path = sc2.generate(outDir, href, doc, className);
      System.out.println("Generated : " + path);

      JavacRunner.runJavac(new File(path), null, outDir, true);

      System.out.println("Compiled: " + path);

      String classPath = System.getProperty("java.class.path");
      
      StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
      String bin = null;
      String lib = null;
      String binPrefix = "";
      // Scanning stops at the first entry ending in com.britelin.base.jar, so class directories
      // listed after it are not seen. Among directories holding com/britelin, the last one seen
      // becomes bin.
      while(st.hasMoreTokens()) {
         String tok = st.nextToken();
         if(tok.endsWith("com.britelin.base.jar")) { 
            lib = (new File(tok)).getParentFile().getAbsolutePath(); 
            break;
         }
         File f = new File(tok);
         if(f.isDirectory()) {
            if(new File(f, "com.britelin".replace('.', File.separatorChar)).exists()) {
               System.out.println(f);
               bin = tok;
               binPrefix = binPrefix + " " + tok;
               continue;
            }
         }
      }
      
      StringBuffer mf = new StringBuffer();
      mf.append("Manifest-Version: 1.0\n");
      // Class-Path is written only when no class directory was found. It lists every file in the
      // library directory plus every file in a sibling 3rd-party directory, if there is one,
      // relative to the library directory.
      if(bin == null && lib != null) {
         mf.append("Class-Path:");
         File[] flibs = new File(lib).listFiles();
         for (int i = 0; i < flibs.length; i++) {
            mf.append(' ' + flibs[i].getName());
         }
         flibs = new File(new File(lib).getParentFile(), "3rd-party").listFiles();
         for (int i = 0; flibs != null && i < flibs.length; i++) {
            mf.append(" ../3rd-party/" + flibs[i].getName());
         }
         mf.append("\n");
      }
      
      // The class name also serves as the Main-Class value, with dots turned into slashes.
      mf.append("Main-Class: " + className.replace('.', '/'));
      mf.append("\n");
      System.out.println("Manifest:\n" + mf.toString());
      Manifest manifest = new Manifest(new ByteArrayInputStream(mf.toString().getBytes("UTF8")));
      
      File jarFile = new File(root, "xsltc_" + className + ".jar");
      
      JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest);
      File[] cls = outDir.listFiles();
      if(cls != null) {
         for (int i = 0; i < cls.length; i++) {
            // Entry names start at outDir, so package directories become jar paths.
            addToJar(cls[i], jos, cls[i].getName());
         }
      }
      jos.close();
      System.out.println("Generated : " + jarFile);

      if(lib != null) {
         File f = new File(new File(lib), "xsltc_" + className + ".jar");
         jarFile.renameTo(f);
         jarFile = f;
         System.out.println("Moved jar file to : " + jarFile);
      }

      // The class directory target is handled after the library directory; an existing jar of the
      // same name there is deleted first.
      if(bin != null) {
         File f = new File(new File(bin), "xsltc_" + className + ".jar");
         if(f.exists()) { f.delete(); }
         jarFile.renameTo(f);
         System.out.println("Moved jar file to : " + f);
      }
      
   }
   
   /**
    * Writes f under the entry name prefix. A directory gets its own entry ending in '/' before its
    * children, and child names are joined with '/', the jar separator on every platform.
    */
   static void addToJar(File f, JarOutputStream jos, String prefix) throws Exception {
      
      if(f.isDirectory()) {
         jos.putNextEntry(new JarEntry(prefix + '/'));
         jos.closeEntry();
         File[] cls = f.listFiles();
         if(cls != null) {
            for (int i = 0; i < cls.length; i++) {
               addToJar(cls[i], jos, prefix + '/' +  cls[i].getName());
            }
         }
         return;
      }

      byte[] buf = new byte[1024];
      
      jos.putNextEntry(new JarEntry(prefix));

      InputStream is = new FileInputStream(f);
      int read = 0;
      // read returns -1 at end of stream, which ends the loop.
      while((read = is.read(buf)) > 0) { jos.write(buf, 0, read); }
      is.close();
      jos.closeEntry();
   }
   
   /**
    * Children are deleted before their directory, because File.delete does not remove a non-empty
    * directory. A null argument does nothing.
    */
   static void deleteRecursively(File f) throws Exception {
      if(f == null) return;
      if(f.isDirectory()) {
         File[] files = f.listFiles();
         if(files != null) {
            for (int i = 0; i < files.length; i++) {
               deleteRecursively(files[i]);
            }
            
         }
      }
      
      f.delete();
   }
}
