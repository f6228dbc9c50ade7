/*
 * Supplies the state and navigation shared by the leaf and child nodes of the object model: owner
 * document, parent, sibling links and a document order number. The leaf defaults answer DOM child
 * and attribute queries with null, false or a no-op instead of throwing. Sibling axes come in two
 * forms, iterators from xsiblings and visitor walks from acceptSiblingVisitor. Both first test the
 * parent's signature, so when a required element kind is absent from the parent the result is
 * empty without any walk.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;
import com.britelin.xpath.XSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SiblingNode extends UnsupportedNode {

    /**
     * The Document this node is part of.
     */
    protected DocumentRoot ownerDocument;
    
    /**
     * The parent of this node, or null.
     */
    protected ParentNode parent;


    /**
     * Links among children of the same parent; null at either end of the chain.
     */
    SiblingNode nextSibling, prevSibling;

    /**
     * Document order number; ElementNode stamps attributes from the document's counter.
     */
    int order;

    public XSource xsource() {return ownerDocument.source;}

    public XNodeIterator xchildren() {
        return XNodeIterator.EMPTY;
    }

    
    protected void setOwnerDocument(DocumentRoot doc) {
        ownerDocument = doc;        
    }
    
    public SiblingNode(DocumentRoot owner) {
        ownerDocument = owner;
    }
    
    
    protected final void setParent(ParentNode enclosingNode) {
        parent=enclosingNode;
    }
    
    public int getOrder(){return order;}
    DocumentRoot getDocument() { return ownerDocument; }
    /**
    * @return Node
    * @see org.w3c.dom.Node#getParentNode()
    */
   public Node getParentNode() {
       return parent;
   }

    public Node getFirstChild() {
        return null;
    }

    public Node getLastChild() {
       return null;
   }

    public Node getPreviousSibling() {
        return prevSibling;
    }
      
    public Node getNextSibling() {     
        return nextSibling;
    }
    public Document getOwnerDocument() {
        return ownerDocument;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }
    
    public String getPrefix() {
        return null;
    }
    
    public String getLocalName() {
        return null;
    }
    
    public String getTagName() {
        return null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }
    
    public void setAttribute(String name, String value) throws DOMException {
        // nop
    }
    
    public boolean isAttributeNode() {
        return false;
    }
    
    public void sendTo(ContentHandler consumer) throws SAXException {
        
    }
    
    public XNode xparent() { return parent; }
    
    public XNodeIterator xsiblings(final long elementSignature,
                                   final boolean reverse,
                                   final boolean checkFirstLast)
    {        
        final ParentNode par = parent;
        if ( par == null ) return XNodeIterator.EMPTY;
        // Every bit of elementSignature must be present in the parent's signature; if one is
        // missing, no sibling can match, so an empty iterator returns at once, and zero skips the
        // test.
        if (elementSignature != 0
            && (elementSignature & par.signature)!=elementSignature
        )
            return XNodeIterator.EMPTY;
 
        if ( reverse ) {
            if ( checkFirstLast ) {
                // Preceding siblings in document order: walks forward from the parent's first
                // child and stops at this node; current then stops advancing, so later calls keep
                // returning null.
                return new XNodeIterator() {
                    SiblingNode current=par.firstChild;
                    public XNode next() {
                        SiblingNode temp=current;
                        if ( temp == SiblingNode.this ) return null;
                        current=current.nextSibling;
                        return temp;
                    }
                };
            }
            else {
                // Preceding siblings nearest first, following prevSibling until the chain ends.
                return new XNodeIterator() {
                    SiblingNode current= prevSibling;
                    public XNode next() {
                        SiblingNode temp = current;
                        if ( temp!=null) current = current.prevSibling;
                        return temp;
                    }
                };
            }
        }
        else { //following
            if ( checkFirstLast ) {
                // Following siblings in reverse document order: walks back from the parent's last
                // child and stops at this node.
                return new XNodeIterator() {
                    SiblingNode current=par.lastChild;
                    public XNode next() {
                        SiblingNode temp=current;
                        if ( temp == SiblingNode.this ) return null;
                        current=current.prevSibling;
                        return temp;
                    }
                };
            }
            else {                
                // Following siblings nearest first, following nextSibling until the chain ends.
                return new XNodeIterator() {
                    SiblingNode current=nextSibling;
                    public XNode next() {
                        SiblingNode temp = current;
                        if ( temp!=null) current = current.nextSibling;
                        return temp;
                    }
                };
            }
        }
    }
    
    /**
     * Visitor form of xsiblings with the same four direction choices; returns true as soon as a
     * visit returns true, and false when the walk ends, there is no parent or the signature test
     * fails.
     */
    public boolean acceptSiblingVisitor(
         final long elementSignature, 
         XNodeVisitor visitor,
         final boolean reverse, 
         final boolean first
    ){
        final ParentNode par = parent;
        if ( par == null ) return false;
        if (elementSignature != 0 
                && (elementSignature & par.signature)!=elementSignature)
            return false;
        if ( reverse ) {
            return first?
                visitFollowing(par.firstChild, this, visitor)
                : visitPreceding(prevSibling, null, visitor);
        }
        else {
            return first?
                visitPreceding(par.lastChild, this, visitor)
                : visitFollowing(nextSibling, null, visitor);
        }
    }
    
    /**
     * @param stopBefore node at which visiting stops; it is not visited
     */
    final boolean visitFollowing(SiblingNode child, SiblingNode stopBefore, XNodeVisitor visitor) {
        // stopBefore must be null, to run to the end of the chain, or lie ahead of child; the
        // identity test comes first, so a null start with a null stopBefore visits nothing.
        while (true) {
            if (child == stopBefore) break;
            if (visitor.visit(child)) return true;
            child = child.nextSibling;
        }
        return false;
    }
    
    /**
     * @param stopBefore node at which visiting stops; it is not visited
     */
    final boolean visitPreceding(SiblingNode child, SiblingNode stopBefore, XNodeVisitor visitor) {
        // Same contract as visitFollowing, but walks backward through prevSibling.
        while (true) {
            if (child == stopBefore) break;
            if (visitor.visit(child)) return true;
            child = child.prevSibling;
        }
        return false;
    }

    /**
     * Leaf defaults: no signature bits and nothing to update; ElementNode overrides
     * updateSignature and getSignature.
     */
    long getBaseSignature(){ return 0; }
    void updateSignature(){}    
    long getSignature() { return 0; }
    public XNode xdocument(){ return ownerDocument;}
}
