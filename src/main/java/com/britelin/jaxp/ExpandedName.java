package com.britelin.jaxp;

import java.util.HashMap;

/**
 * A namespace URI and local name pair. There is one shared instance per name, so names are
 * compared with ==, and both strings are interned so they can be compared with == too.
 */
public final class ExpandedName {

  public final String namespaceURI;
  public final String localName;

  private final int hash;

  /** key "{uri}local" or "local" -> ExpandedName */
  private static final HashMap names = new HashMap();

  private ExpandedName(String namespaceURI, String localName) {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    // String.hashCode is the same in every process, so tableIndex and the signatures computed by
    // the compiler hold when the generated class computes them again.
    hash = 31 * localName.hashCode() + (namespaceURI == null ? 0 : namespaceURI.hashCode());
  }

  /**
   * An empty namespace URI means no namespace, like null.
   */
  public static ExpandedName get(String namespaceURI, String localName) {
    if (namespaceURI != null && namespaceURI.length() == 0)
      namespaceURI = null;
    String key = namespaceURI == null ? localName : "{" + namespaceURI + "}" + localName;
    synchronized (names) {
      ExpandedName en = (ExpandedName) names.get(key);
      if (en == null) {
        en = new ExpandedName(namespaceURI == null ? null : namespaceURI.intern(), localName.intern());
        names.put(key, en);
      }
      return en;
    }
  }

  /**
   * For names that are interned already; gives the same instance as get.
   */
  public static ExpandedName iget(String namespaceURI, String localName) {
    return get(namespaceURI, localName);
  }

  /**
   * Parses "{uri}local" or "local".
   */
  public static ExpandedName get(String name) {
    if (name.startsWith("{")) {
      int end = name.indexOf('}');
      if (end > 0)
        return get(name.substring(1, end), name.substring(end + 1));
    }
    return get(null, name);
  }

  /**
   * A slot in a table of the given size, the same in every process.
   */
  public int tableIndex(int size) {
    return (hash & 0x7fffffff) % size;
  }

  /**
   * One bit of 0..31 for elements of this name.
   */
  public long getElementSignature() {
    return 1L << (hash & 31);
  }

  /**
   * One bit of 32..63 for attributes of this name.
   */
  public long getAttributeSignature() {
    return 1L << (32 + (hash & 31));
  }

  public String toString() {
    return namespaceURI == null ? localName : "{" + namespaceURI + "}" + localName;
  }
}
