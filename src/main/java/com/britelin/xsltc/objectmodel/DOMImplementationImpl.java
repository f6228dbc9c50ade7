/*
 * Gives out one shared DOMImplementation that answers feature queries, while its create methods
 * always throw NOT_SUPPORTED_ERR.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The DOM implementation of the read-only object model: it reports the XML features it serves,
 * and creates nothing.
 */
public class DOMImplementationImpl implements DOMImplementation {

  private static final DOMImplementationImpl instance = new DOMImplementationImpl();

  public static DOMImplementation getInstance() {
    return instance;
  }

  public boolean hasFeature(String feature, String version) {
    // The feature name is matched case-insensitively, but the version must be null, empty, "1.0"
    // or "2.0"; for example, "core" with "2.0" is true, but "Core" with "3.0" is false.
    return ("XML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature))
        && (version == null || version.length() == 0 || "1.0".equals(version) || "2.0".equals(version));
  }

  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "The object model is read-only");
  }

  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "The object model is read-only");
  }

  public Object getFeature(String feature, String version) {
    // Null is returned for every feature, so callers get no extension object.
    return null;
  }
}
