package com.britelin.jaxp;

/**
 * Maps a namespace prefix to the namespace URI bound to it.
 */
public interface PrefixResolver {
  /**
   * Returns the bound URI, or null if the prefix is not bound.
   */
  public String getNamespaceForPrefix(String prefix);
}
