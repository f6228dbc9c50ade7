package com.britelin.util;

public final class StringUtil {

  private StringUtil() {
  }

  /**
   * Joins a and b with sep; a null or empty side is left out together with the separator.
   */
  public static String join(String a, String b, char sep) {
    if (a == null || a.length() == 0)
      return b;
    if (b == null || b.length() == 0)
      return a;
    return a + sep + b;
  }
}
