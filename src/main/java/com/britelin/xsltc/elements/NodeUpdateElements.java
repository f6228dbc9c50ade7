/*
 * Extension elements that change an existing DOM tree in place: inserting the output of the
 * element's child templates at a chosen spot, replacing a node with that output, setting an
 * attribute or a node value, and deleting a node. Each one targets the context node unless a node
 * attribute is given, in which case its first node is used and a non-node-set value makes the call
 * do nothing. When the document is a PDocument, removed nodes are also passed to its deleteNode
 * after being detached, and any exception from the DOM work is wrapped in a TransformerException.
 */
package com.britelin.xsltc.elements;

import com.britelin.jaxp.ExpandedName;
import com.britelin.pdom.PDocument;
import com.britelin.xpath.XValue;
import com.britelin.xsltc.ExtensionElementCall;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeUpdateElements {
  
  private static final ExpandedName nodeName = ExpandedName.get(null, "node");

  /**
   * Location values arrive as literals or interned strings, which is why they are compared with
   * ==. For as-last the templates write straight into the target; otherwise they write into a
   * fragment of the target's document, which is then moved into place.
   */
  private static void insertAt(ExtensionElementCall call, String location) throws TransformerException {			
    Node n = call.getContextNode();

    XValue enode=call.evalAttribute(nodeName);
    try{
      if (enode != null) {
        if (!enode.isNodeSet()) return;
        n = enode.asNodeSet().xitem(0);                  
      }
      if (n == null) return;
      DocumentFragment frag = null;
      Document targetDoc = n.getOwnerDocument();
      // A Document has no owner document, so when the target is itself a document it serves as the
      // factory for the fragment.
      if (targetDoc == null) targetDoc = (Document) n;                

      DOMResult res;
      if (location == "as-last") {
        res = new DOMResult(n);
      }else {
        frag = targetDoc.createDocumentFragment();
        res = new DOMResult(frag);
      }
      call.evalChildTemplates(res, null);               
      
      if (location == "as-first") {
        // With no first child, insertBefore with a null reference appends, so the fragment becomes
        // the only content.
        n.insertBefore(frag, n.getFirstChild());
      }else {
        Node parent = n.getParentNode();
        // A parentless target returns here after the templates ran, so their output is dropped.
        if (parent == null) return;
        if (location == "before") {
          parent.insertBefore(frag, n);
        }else if (location == "after") {
          // For the last sibling the reference is null and the fragment is appended at the end of
          // the parent.
          parent.insertBefore(frag, n.getNextSibling());
        }else if(location == "replace") {
          // The next sibling is taken before removal, since afterwards n no longer has siblings.
          Node next = n.getNextSibling();
          parent.removeChild(n);
          parent.insertBefore(frag, next);     
          if (targetDoc instanceof PDocument)
            ((PDocument) targetDoc).deleteNode(n);
        }            
      }
    }catch(Exception e) {
      throw new TransformerException(e);
    }

  };

  public static void insert(ExtensionElementCall call) throws TransformerException {
    // The location is an attribute value template, lowercased and interned so that, for example,
    // 'Before' becomes the same instance as the literal 'before'; when absent it defaults to
    // as-last.
    String  locationAttribute=call.getAttributeAVT(ExpandedName.get(null, "location"));
    String location;
    if ( locationAttribute==null) location= "as-last";
    else location=locationAttribute.toLowerCase().intern();

    // 'replace' is not accepted here; any rejected value is reported on standard error and the
    // call returns without running the child templates.
    if ( location == "as-last" 
    || location == "as-first"
      || location == "before"
      || location == "after") {
    } else {
      System.err.println("Illegal location value:" + location);
      return;
    }

    insertAt(call,location);
  }

  public static void replace(ExtensionElementCall call) throws TransformerException {
    insertAt(call,"replace");
  }

	/**
	 * Both name and value are required; a missing one returns before the target is looked at. A
	 * prefixed name like p:x has its prefix resolved through the call's prefix resolver and is set
	 * as a namespaced attribute; only element targets are changed.
	 */
	public static void setAttribute(ExtensionElementCall call)
			throws TransformerException {
		Node n = call.getContextNode();

		XValue enode = call.evalAttribute(nodeName);

		String names = call.getAttributeAVT(ExpandedName.get(null, "name"));
		if (names == null) {
			return;
		}
		String values = call.getAttributeAVT(ExpandedName.get(null, "value"));
		if (values == null) {
			return;
		}

		try {
			if (enode != null) {
				if (!enode.isNodeSet())
					return;
				n = enode.asNodeSet().item(0);
			}
			if (n == null)
				return;
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				int colon = names.indexOf(':');
				if (colon >= 0) {
					String prefix = names.substring(0, colon);
					String namespaceURI = call.getPrefixResolver()
							.getNamespaceForPrefix(prefix);
					e.setAttributeNS(namespaceURI, names, values);
				} else {
					e.setAttribute(names, values);
				}
			}
		}
        catch (Exception e) {
			throw new TransformerException(e);
		}

	}

  public static void setValue(ExtensionElementCall call) throws TransformerException {			
               Node n = call.getContextNode();

               XValue enode=call.evalAttribute(nodeName);
               
	String value=call.getAttributeAVT(ExpandedName.get(null, "value"));
               if (value == null) return;
              
    try {
		if (enode != null) {
                  if (!enode.isNodeSet()) return;
                  n = enode.asNodeSet().item(0);                  
		}
		if (n == null)
			return;
                     
                     // Per DOM, setting the value of a node whose nodeValue is defined as null,
                     // such as an element, has no effect.
                     n.setNodeValue(value);
	    }

       catch (Exception e) {
			throw new TransformerException(e);
		}

	}

	 public static void delete(ExtensionElementCall call)
			throws TransformerException {
		Node n = call.getContextNode();

		XValue enode = call.evalAttribute(nodeName);

		try {
			if (enode != null) {
				if (!enode.isNodeSet())
					return;
				n = enode.asNodeSet().item(0);
			}
			if (n == null)
				return;
			Node parent;
			// Attributes have no parent node in DOM, so they are detached through their owner
			// element instead.
			if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
				Element e = ((Attr) n).getOwnerElement();
				if (e != null) {

					{
						Node removed = e.removeAttributeNode((Attr) n);
						if (removed != null) {
							if (removed.getOwnerDocument() instanceof PDocument) {
								((PDocument) removed.getOwnerDocument())
										.deleteNode(n);
							}
						}
					}
				}

			} else {
				parent = n.getParentNode();
				// A node without a parent, such as a document root, is left in place.
				if (parent == null)
					return;
				parent.removeChild(n);
				if (n != null) {
					if (n.getOwnerDocument() instanceof PDocument) {
						((PDocument) n.getOwnerDocument()).deleteNode(n);
					}
				}
			}
		}

		catch (Exception e) {
			throw new TransformerException(e);
		}

	}
}
