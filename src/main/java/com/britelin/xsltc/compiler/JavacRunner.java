/*
 * Runs javac inside the current JVM by calling com.sun.tools.javac.Main.compile(String[]) through
 * reflection. The argument list is built from the destination, class path, debug flag and
 * javac.source/javac.target properties. The javac class and its compile method are looked up once
 * and kept in static fields shared by all calls. System.out and System.err are redirected while it
 * runs, and a nonzero exit status becomes a CompilerException carrying the captured output.
 */
package com.britelin.xsltc.compiler;

import com.britelin.env.JavaEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class JavacRunner {

   /**
    * Set by the first successful lookup and reused after that; while it stays null, each call
    * searches again.
    */
   static Class javacMainClass;
   static Method compileMethod;
   static Class stringArrayClass;

   static String joinClassPath(String cp0, String cp1) {
      // With one side null the other is returned as it is; "a.jar" and "b.jar" give "a.jar:b.jar"
      // where ':' is the path separator.
      if(cp0 == null) return cp1;
      if(cp1 == null) return cp0;

      return cp0 + File.pathSeparatorChar + cp1;
   }
   
   public static synchronized void runJavac(File f, String classPath, File destPath, boolean debug)
      throws CompilerException {
      
      URL toolsJarUrl = JavaEnvironment.getToolsJarUrl();
      List argv = new ArrayList();
      if(destPath != null) { argv.add("-d"); argv.add(destPath.getPath()); }
      // The caller's class path comes before the environment's.
      String cp = joinClassPath(classPath, JavaEnvironment.getClassPath());
      if(cp.length() > 0) { argv.add("-classpath"); argv.add(cp); }
      if(debug) { argv.add("-g"); }
      
      // javac.source and javac.target system properties are passed through as -source and -target
      // only when set.
      String javacSource = System.getProperty("javac.source");
      if(javacSource != null) {
         argv.add("-source"); argv.add(javacSource);
      }
      
      String javacTarget = System.getProperty("javac.target");
      if(javacTarget != null) {
         argv.add("-target"); argv.add(javacTarget);
      }
      
      // The source file path goes last, after all options.
      argv.add(f.getPath());
      String[] args = new String[argv.size()];
      argv.toArray(args);

      // look for javac on the class path, then in tools.jar, then in the library files
      if(javacMainClass == null) {
         // Searches in order: the current class path, then a loader over tools.jar, then a loader
         // over all library files.
         try { javacMainClass = Class.forName("com.sun.tools.javac.Main"); } catch(ClassNotFoundException cnf) { }
         if(javacMainClass == null && toolsJarUrl != null) {
            ClassLoader cl = new URLClassLoader(new URL[] { toolsJarUrl } );
            try { javacMainClass = cl.loadClass("com.sun.tools.javac.Main"); } catch(ClassNotFoundException cnf) { }
         }
         if(javacMainClass == null) {
            File[] files = JavaEnvironment.getLibraryFiles();
            URL[] codeBases = new URL[files.length];
            for (int i = 0; i < codeBases.length; i++) {
               try {
                  // A file whose URL cannot be formed leaves its slot null.
                  codeBases[i] = files[i].toURL();
               } catch(MalformedURLException mue) { }
            }
            ClassLoader cl = new URLClassLoader(codeBases);
            try { javacMainClass = cl.loadClass("com.sun.tools.javac.Main"); } catch(ClassNotFoundException cnf) { }
         }
      }

      // Reached only when all three lookups failed.
      if(javacMainClass == null) {
         throw new CompilerException
            ("Javac not found: Please add a valid 'tools.jar' to your CLASSPATH");
      }

      try {
         // compile is looked up with a single String[] parameter; that array class is cached in
         // stringArrayClass.
         Class[] parameterTypes = new Class[] {
            stringArrayClass == null ?
               (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass
         };
         // The Method is found once and then shared by all later runs.
         if(compileMethod == null)
            compileMethod = javacMainClass.getMethod("compile", parameterTypes);
      } catch(NoSuchMethodException nsme) {
         throw new CompilerException(
            "Method com.sun.tools.javac.Main.compile(String[]) not found!");
      }
      if(StylesheetCompiler2.log.logDebug()) {
         for (int i = 0; i < args.length; i++) {
            // Each javac argument is logged separately at debug level.
            StylesheetCompiler2.log.logDebug("Javac", "Param", args[i]);
         }
      }
      
      Object[] invokeArguments = new Object[] { args };
      PrintStream realOut = System.out;
      PrintStream realErr = System.err;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(baos);
      // Redirects the whole process's output and error into baos, so anything printed by other
      // threads during compilation is captured too. The finally restores both even when invoke
      // throws. Runs are synchronized, so that no run saves another's capture as the real stream.
      System.setOut(ps);
      System.setErr(ps);
      Object result;
      try {
         // Each run uses a new Main instance; the result is an Integer exit status.
         result = compileMethod.invoke(javacMainClass.newInstance(), invokeArguments);
      } catch(Exception ie) {
         // Reflection failures, or exceptions thrown by javac, become a CompilerException with
         // that exception's text; the finally below still restores both streams.
         throw new CompilerException(
            "Exception in Javac:" + ie);
      } finally {
         System.setOut(realOut);
         System.setErr(realErr);
      }
      
      int exitStatus = ((Integer) result).intValue();

      // On success the captured output is discarded.
      if(exitStatus == 0) { return; }

      // Each case assigns errMsg before throwing, so the finally logs the real message and not
      // "OK".
      String errMsg = "OK";
      String msg = "";
      // Flushes ps so baos holds every byte javac printed.
      ps.flush();
      if(baos.size() > 0) { msg = baos.toString(); }
      try {
         switch(exitStatus) {
         // For exit status 2 the message is "Javac CMDERR (exit status: 2)" followed by a newline
         // and javac's output.
         case 1: throw new CompilerException(errMsg = "Javac ERROR (exit status: 1)\n" + msg);
         case 2: throw new CompilerException(errMsg = "Javac CMDERR (exit status: 2)\n" + msg);
         case 3: throw new CompilerException(errMsg = "Javac SYSERR (exit status: 3)\n" + msg);
         case 4: throw new CompilerException(errMsg = "Javac ABNORMAL (exit status: 4)\n" + msg);
         default: throw new CompilerException(errMsg = "Javac UNKNOWN ERROR (exit status: " + exitStatus + ")\n" + msg);
         }
      } finally {
         StylesheetCompiler2.log.error("Javac", "Compilation Failed: ", errMsg);
      }
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the field initializer
    * above needs no catch.
    */
   static Class classForName(String s) {
      try {
         return Class.forName(s);
      } catch(ClassNotFoundException cnf) {
         throw new NoClassDefFoundError(cnf.getMessage());
      }
   }
}
