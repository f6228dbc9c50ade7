package com.britelin.xsltc.rt;

/**
 * Formats one number for one format token of xsl:number: decimal ("1", "01", in any Unicode digit
 * family), alphabetic ("a", "A") and roman ("i", "I"); any other token formats as "1". The
 * sequences are the same in English and German, the two languages xsl:number lang selects.
 */
final class Numberer {

  static final Numberer EN = new Numberer(), DE = new Numberer();

  private static final String[][] ROMAN = {
      { "", "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix" },
      { "", "x", "xx", "xxx", "xl", "l", "lx", "lxx", "lxxx", "xc" },
      { "", "c", "cc", "ccc", "cd", "d", "dc", "dcc", "dccc", "cm" },
      { "", "m", "mm", "mmm" } };

  /**
   * letterValue "alphabetic" makes "i" and "I" start an alphabetic sequence, "traditional" makes
   * "a" and "A" format as decimal.
   */
  String format(int value, String token, int groupSize, String groupSep, String letterValue) {
    char c = token.charAt(token.length() - 1);
    if (value > 0 && token.length() == 1 && Character.isLetter(c)) {
      boolean roman = (c == 'i' || c == 'I') && !"alphabetic".equals(letterValue);
      if (roman && value < 4000)
        return roman(value, c == 'I');
      if (!roman && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') && !"traditional".equals(letterValue))
        return alphabetic(value + (Character.toLowerCase(c) - 'a'), Character.isUpperCase(c) ? 'A' : 'a');
    }
    // the zero of the digit family of the token, and its width
    char zero = Character.digit(c, 10) == 1 ? (char) (c - 1) : '0';
    int width = Character.digit(c, 10) == 1 ? token.length() : 1;
    StringBuffer digits = new StringBuffer();
    String s = Integer.toString(value);
    for (int i = 0; i < s.length(); i++)
      digits.append((char) (zero + (s.charAt(i) - '0')));
    while (digits.length() < width)
      digits.insert(0, zero);
    if (groupSize > 0 && groupSep.length() > 0)
      for (int i = digits.length() - groupSize; i > 0; i -= groupSize)
        digits.insert(i, groupSep);
    return digits.toString();
  }

  private static String roman(int value, boolean upper) {
    StringBuffer sb = new StringBuffer();
    for (int place = 3, div = 1000; place >= 0; place--, div /= 10)
      sb.append(ROMAN[place][value / div % 10]);
    return upper ? sb.toString().toUpperCase() : sb.toString();
  }

  /**
   * a, b, ..., z, aa, ab, ...
   */
  private static String alphabetic(int value, char first) {
    StringBuffer sb = new StringBuffer();
    for (; value > 0; value = (value - 1) / 26)
      sb.insert(0, (char) (first + (value - 1) % 26));
    return sb.toString();
  }
}
