package com.britelin.util;

public final class ClassLoading {

  private ClassLoading() {
  }

  /**
   * Loads through the context class loader, then through the loader of this class.
   */
  public static Class loadClass(String className) throws ClassNotFoundException {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    if (context != null) {
      try {
        return context.loadClass(className);
      } catch (ClassNotFoundException e) {
      }
    }
    return Class.forName(className);
  }

  /**
   * Returns a new instance made with the no-argument constructor, or null if the class is missing
   * or cannot be instantiated.
   */
  public static Object newInstance(String className) {
    try {
      return loadClass(className).getDeclaredConstructor().newInstance();
    } catch (Throwable t) {
      return null;
    }
  }
}
