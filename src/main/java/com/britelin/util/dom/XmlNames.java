package com.britelin.util.dom;

/**
 * Syntax checks for XML names.
 */
public final class XmlNames {

  private XmlNames() {
  }

  /**
   * True for a name without a colon, such as "a-b.c".
   */
  public static boolean isNCName(String s) {
    if (s == null || s.length() == 0)
      return false;
    char c = s.charAt(0);
    if (!Character.isLetter(c) && c != '_')
      return false;
    for (int i = 1; i < s.length(); i++) {
      c = s.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_'
          && Character.getType(c) != Character.NON_SPACING_MARK
          && Character.getType(c) != Character.COMBINING_SPACING_MARK)
        return false;
    }
    return true;
  }

  /**
   * True for "name" or "prefix:name"; false for null, "@a", "a/b", "text()" and the like.
   */
  public static boolean isQualifiedName(String s) {
    if (s == null)
      return false;
    int colon = s.indexOf(':');
    if (colon < 0)
      return isNCName(s);
    return isNCName(s.substring(0, colon)) && isNCName(s.substring(colon + 1));
  }
}
