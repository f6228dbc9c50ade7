/*
 * Wraps documents of this object model as XSource instances and gives them document-order
 * comparison and node signatures. create accepts only a DocumentRoot and returns null for any
 * other Document. compareDocOrder ranks parentless nodes first, then namespace nodes ahead of
 * their siblings, and otherwise compares SiblingNode order numbers.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomSourceFactory extends XSource.Factory {

  static class DomSource extends XSource {
    DomSource(DocumentRoot root, boolean namespaceAware, boolean validating) {
      super(root);
    }

    DomSource(DocumentRoot root) {
      super(root);
    }

    public int compareDocOrder(XNode a, XNode b) {
      XNode pa = a.xparent();
      XNode pb = b.xparent();
      if (pa == null) return pb == null ? 0 : -1;
      if (pb == null) return 1;
      boolean aa = a.xIsNamespace();
      boolean ab = b.xIsNamespace();
      if (pa == pb) {
        // namespace nodes come before the other children and are ordered by name
        if (aa) {
          if (ab) {
            int c = a.getNodeName().compareTo(b.getNodeName());
            if (c < 0) return -1;
            if (c > 0) return 1;
            return 0;
          }
          return -1;
        }
        if (ab) return 1;
      } else {
        // a namespace node is ordered by its parent
        if (aa) a = pa;
        if (ab) b = pb;
      }
      // These order numbers are compared even across different parents, so the comparison relies
      // on them being comparable over the whole document.
      int ia = ((SiblingNode) a).getOrder();
      int ib = ((SiblingNode) b).getOrder();
      if (ia < ib) return -1;
      else if (ia > ib) return 1;
      return 0;
    }

    protected long getSignature(Node node) {
      System.out.println(node.getClass());
      return ((XNode) node).xsignature();
    }
  }

  protected XSource create(Document doc, boolean namespaceAware, boolean validating) {
    if (doc instanceof DocumentRoot) {
      return new DomSource((DocumentRoot) doc, namespaceAware, validating);
    } else {
      return null;
    }
  }

}
