package com.britelin.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A named set of jar files and class directories that compiled stylesheets may use.
 */
public class Plugin {

  final String name;
  final File[] classPath;
  private ClassLoader loader;

  Plugin(String name, File[] classPath) {
    this.name = name;
    this.classPath = classPath;
  }

  /**
   * The class path entries joined with the platform path separator, as javac takes them.
   */
  public String getLocalClassPath() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < classPath.length; i++) {
      if (i > 0)
        sb.append(File.pathSeparatorChar);
      sb.append(classPath[i].getPath());
    }
    return sb.toString();
  }

  public synchronized Class loadClass(String className) throws ClassNotFoundException {
    if (loader == null) {
      URL[] urls = new URL[classPath.length];
      for (int i = 0; i < urls.length; i++) {
        try {
          urls[i] = classPath[i].toURI().toURL();
        } catch (MalformedURLException e) {
          throw new ClassNotFoundException(className, e);
        }
      }
      loader = new URLClassLoader(urls, Plugin.class.getClassLoader());
    }
    return loader.loadClass(className);
  }
}
