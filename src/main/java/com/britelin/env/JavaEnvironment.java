package com.britelin.env;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Facts about the running Java installation and the location of this library, as needed to run
 * javac on generated transformers.
 */
public final class JavaEnvironment {

  private JavaEnvironment() {
  }

  /**
   * The tools.jar of a Java 8 or older JDK, or null if there is none (as on Java 9 and later,
   * where javac is part of the runtime).
   */
  public static URL getToolsJarUrl() {
    File tools = new File(System.getProperty("java.home"), "../lib/tools.jar");
    try {
      return tools.isFile() ? tools.toURI().toURL() : null;
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * The jar file or class directory that holds this library, or null if it cannot be told.
   */
  static File getLibraryLocation() {
    CodeSource cs = JavaEnvironment.class.getProtectionDomain().getCodeSource();
    try {
      return cs == null ? null : new File(cs.getLocation().toURI());
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * The class path for compiling transformers: the location of this library, then
   * java.class.path.
   */
  public static String getClassPath() {
    File lib = getLibraryLocation();
    String cp = System.getProperty("java.class.path", "");
    if (lib == null)
      return cp;
    return cp.length() == 0 ? lib.getPath() : lib.getPath() + File.pathSeparator + cp;
  }

  /**
   * The jar files beside the library jar, where javac may be found as a last resort; never null.
   */
  public static File[] getLibraryFiles() {
    File lib = getLibraryLocation();
    File[] files = (lib == null || lib.isDirectory()) ? null : lib.getParentFile().listFiles();
    return files == null ? new File[0] : files;
  }
}
