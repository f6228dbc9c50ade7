package com.britelin.util.io;

import java.nio.charset.Charset;

import javax.xml.transform.TransformerException;

public final class EncodingUtil {

  private EncodingUtil() {
  }

  /**
   * Maps an XML encoding name to the canonical Java charset name, or null if Java does not know
   * it. "latin1" and "ISO-8859-1" both give "ISO-8859-1".
   */
  public static String normalizeEncoding(String xmlEncodingName) {
    try {
      return Charset.forName(xmlEncodingName.trim()).name();
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static void validate(String javaEncoding) throws TransformerException {
    try {
      if (Charset.isSupported(javaEncoding) && Charset.forName(javaEncoding).canEncode())
        return;
    } catch (IllegalArgumentException e) {
    }
    throw new TransformerException("Unsupported output encoding: " + javaEncoding);
  }
}
