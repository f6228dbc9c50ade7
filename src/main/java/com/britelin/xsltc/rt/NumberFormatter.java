/*
 * Parses a number format string into alternating tokens of letters or digits and separators of
 * other characters, then renders a list of integers by interleaving those pieces with text from a
 * Numberer. For "1.a)" the tokens are "1" and "a" and the separators ".", "." and ")", so
 * formatting {3,2} gives numberer(3,"1") + "." + numberer(2,"a") + ")".
 */
package com.britelin.xsltc.rt;

import java.util.ArrayList;

final class NumberFormatter {

  private final String [] formatTokens;
  private final String [] separators;
  /**
   * True only when the format begins with a separator, which is then written before the first
   * number.
   */
  private boolean leadingSeparator;

  static final NumberFormatter DEFAULT = new NumberFormatter("1");

  static String[] toStringArray(ArrayList list)
  {
    String[] array = new String[list.size()];
    list.toArray(array);
    return array;
  }

   NumberFormatter(String format) {
    ArrayList tokens;
    ArrayList seps;
    if (format == null || format.length()==0)
      format = "1";
    int length = format.length();

    int pos=0;
    int last=0;
    // True until the first token or separator has been read
    boolean atStart = true;

    char ch;

    tokens = new ArrayList();
    seps = new ArrayList();
    leadingSeparator = true;

    while (pos < length) {

      last = pos;
      ch = format.charAt(pos);
      while (Character.isLetterOrDigit(ch)) {
        pos++;
        if (pos ==  length) break;
        ch = format.charAt(pos);
      }

      if (pos > last) {
        tokens.add(format.substring(last, pos));
        if (atStart) {
          // Placeholder so that separators[i] stays the separator preceding formatTokens[i]; when
          // the format starts with a token it is never written.
          seps.add(".");
          leadingSeparator = false;
          atStart = false;
        }
      }

      if (pos ==  length) break;
      ch = format.charAt(pos);
      last = pos;
      while (!Character.isLetterOrDigit(ch)) {
        atStart = false;
        pos++;
        if (pos ==  length) break;
        ch =  format.charAt(pos);
      }

      if (pos > last) {
        seps.add(format.substring(last, pos));
      }

    }

    // Convert lists to arrays.
    formatTokens = toStringArray(tokens);
    separators = toStringArray(seps);

  } // NumberFormatter()

  String format(int[] values,int groupSize,String groupSep,String letterValue,Numberer numberer) {
    if (values.length==0)
      return "";
    int tok=0;
    int valcount = 0;
    StringBuffer result = new StringBuffer();
    // For "(1)" the separators are "(" and ")", so the value 5 renders as "(" + numberer(5,"1") +
    // ")".
    if (leadingSeparator)
      result.append(separators[tok]);
    while (valcount < values.length) {
      if (valcount > 0)
        result.append(separators[tok]);
      result.append(numberer.format(values[valcount++],formatTokens[tok],groupSize,groupSep,letterValue));
      // tok stops at the last token, so extra values reuse that token and the separator before it.
      if (tok < formatTokens.length - 1) tok++;
    }

    // A trailing separator exists only when there are more separators than tokens.
    if (separators.length > formatTokens.length)
    result.append(separators[separators.length-1]);

    return result.toString();
  } // format()



}
