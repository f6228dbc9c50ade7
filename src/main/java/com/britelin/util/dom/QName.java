package com.britelin.util.dom;

/**
 * A qualified name split at its first colon. Both parts are interned, and the prefix is null when
 * there is no colon. Any string is accepted, "*", "ns:*" and "#default" included; isValid tells
 * whether it is a proper qualified name.
 */
public final class QName {

  public final String prefix;
  public final String localName;

  private QName(String prefix, String localName) {
    this.prefix = prefix;
    this.localName = localName;
  }

  public static QName get(String qname) {
    int colon = qname.indexOf(':');
    if (colon < 0)
      return new QName(null, qname.intern());
    return new QName(qname.substring(0, colon).intern(), qname.substring(colon + 1).intern());
  }

  public boolean isValid() {
    return XmlNames.isNCName(localName) && (prefix == null || XmlNames.isNCName(prefix));
  }
}
