package com.britelin.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriResolver {

  private UriResolver() {
  }

  /**
   * Resolves uri against base. A uri that is already absolute is returned as is; with a null base
   * a relative uri is taken as a file path. Nothing is thrown: a uri that cannot be parsed is
   * returned unchanged.
   */
  public static String resolve(String uri, String base) {
    try {
      URI u = new URI(uri);
      if (u.isAbsolute())
        return uri;
      if (base == null)
        return isFilePath(uri) ? toUri(uri) : uri;
      return new URI(base).resolve(u).toString();
    } catch (URISyntaxException e) {
      return isFilePath(uri) && base == null ? toUri(uri) : uri;
    }
  }

  /**
   * True for a path without a URI scheme, such as "a/b.xml" or "C:\a.xml". Null is not a path.
   */
  public static boolean isFilePath(String s) {
    if (s == null || s.length() == 0)
      return false;
    int colon = s.indexOf(':');
    // A single letter before the colon is a drive letter, not a scheme.
    if (colon < 2 || !Character.isLetter(s.charAt(0)))
      return true;
    for (int i = 1; i < colon; i++) {
      char c = s.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
        return true;
    }
    return false;
  }

  public static String toUri(String path) {
    return new File(path).getAbsoluteFile().toURI().toString();
  }
}
