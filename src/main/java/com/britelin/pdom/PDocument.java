package com.britelin.pdom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A persistent DOM document, handed in by callers. Such a document frees a node that was removed
 * from it when told so.
 */
public interface PDocument extends Document {
  public void deleteNode(Node node);
}
