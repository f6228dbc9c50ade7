/*
 * Keeps children in a doubly linked list with first and last pointers, plus a signature bitmask
 * formed by ORing the children's signatures. A scan with a mask goes ahead only when every mask
 * bit is present, which prunes child iteration and descendant walks. appendChild does not touch
 * the signature, so refreshSignature must run once the children are in place, as the builder does
 * when an element ends.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class ParentNode extends SiblingNode
{

  SiblingNode lastChild;

  SiblingNode firstChild;

  long signature;

  public ParentNode(DocumentRoot document) {
    super(document);
  }

  // ChildNodeList
  public boolean hasChildNodes () { return firstChild != null; }

  /**
   * Returns the child's node type, or -1 when there is no child at i.
   */
  public int childNodeType(int i) {
    SiblingNode n = childAt(i);
    return null != n ? n.getNodeType() : -1;
  }

  /**
   * Walks from the first child, so cost grows with the index; negative or past-the-end indexes
   * give null.
   */
  public SiblingNode childAt(int index) throws ArrayIndexOutOfBoundsException,NullPointerException 
  {
	    if(index<0) return null;

	    SiblingNode n = firstChild;
	    int i = 0;
	    while(null != n)
	      {
		if(i == index) return n;
		n = n.nextSibling;
		++i;
	      }
	    return null;
	  }

  // Node
  public Node getFirstChild() { return firstChild; }

  public Node getLastChild() { return lastChild; }

  /**
   * Nodes that are not a SiblingNode raise ClassCastException; a node whose order is 0 gets the
   * next document count.
   */
  public Node appendChild(Node newChild) throws DOMException {
    SiblingNode node = (SiblingNode)newChild;
    node.parent = this;

    if ( 0 == node.order )
      node.order = ++ super.ownerDocument.count;

    if(null == firstChild)
      {
	firstChild = node;
      }
    else
      {
	node.prevSibling = lastChild;
	lastChild.nextSibling = node;
      }

    lastChild = node;
    return newChild;
  }

  public final void refreshSignature ()
  {
    signature = 0;
    updateSignature ();
  }

  // XTreeSiblings---------------------------------
  public boolean xMayBeHasChildren()
  {
    return firstChild != null;
  }

  /**
   * Mask 0 means no filter. With mask 0b0110, signature 0b0111 passes because the AND equals the
   * mask, while 0b0101 gives 0b0100 and yields EMPTY.
   */
  public final XNodeIterator xchildren(final long mask, boolean reverse) {
    if(firstChild != null &&
       (mask == 0 || (mask & signature) == mask)
       )
      {
	return reverse ? new ReverseChildIterator(this) : xchildren();
      }
    else
      return XNodeIterator.EMPTY;
  }

  public XNodeIterator xchildren() {
    return firstChild==null ? XNodeIterator.EMPTY : new ChildIterator(this);
  }

  public boolean acceptDescendantVisitor(final long acceptSignature, XNodeVisitor visitor,
					 boolean inScope) {
    if(inScope)
      return visitDescendantsReverse(acceptSignature,visitor);
    else
      return visitDescendants(acceptSignature,visitor);
  }

  /**
   * Visits descendants in document order without recursion. After visiting a node, the walk
   * descends into its first child when the node's signature holds every mask bit; otherwise it
   * moves to the next sibling, climbing through parents while nestingLevel shows it is still below
   * this node. This node itself is never visited, and the walk returns true as soon as the visitor
   * does.
   */
  final boolean visitDescendants(final long acceptSignature, XNodeVisitor visitor)
  {
    final long s = this.signature;
    final boolean passThrough = acceptSignature == 0;
    if(!(passThrough || (s & acceptSignature) == acceptSignature))
      return false;

    SiblingNode c = firstChild;
    if(c==null) return false;
            
    int nestingLevel = 0;

    for(;;)
      {
	if(visitor.visit(c)) return true; 
				
	SiblingNode n = c;
	if(!(n instanceof ParentNode)
	   || null==(c = ((ParentNode)n).firstChild)
	   || (!(passThrough || (
				 (n.getBaseSignature() & acceptSignature) == acceptSignature))) )
	  {
	    c = n.nextSibling;
	    while((c == null) && (--nestingLevel >= 0))
	      {
		n = n.parent;
		c = n.nextSibling;
	      }

	    if(c == null) return false;
	  }
	else
	  ++nestingLevel;
      }
  }


  /**
   * Mirrors the forward walk from the last child, visiting each node after its descendants and
   * siblings from last to first, which gives reverse document order: with children B and C, and D
   * under C, the order is D, C, B. A pruned node is still visited; only its subtree is skipped.
   */
  final boolean visitDescendantsReverse(final long acceptSignature, XNodeVisitor visitor) {
    final long s = this.signature;
    final boolean passThrough = acceptSignature == 0;
    if(!(passThrough || (s & acceptSignature) == acceptSignature))
      return false;

    SiblingNode c = lastChild;
    if(c==null) return false;
            
    int nestingLevel = 0;

    for(;;)
      {

	SiblingNode n = c;
	if(!(n instanceof ParentNode)
	   || null==(c = ((ParentNode)n).lastChild)
	   || (!(passThrough || (
				 (n.getBaseSignature() & acceptSignature) == acceptSignature) ) ) )
	  {
	    if(visitor.visit(n)) return true;

	    c = n.prevSibling;
	    while(c == null && (--nestingLevel >= 0))
	      {
		n = n.parent;
		if(visitor.visit(n)) return true; 
		c = n.prevSibling;
	      }

	    if(c == null) return false;
	  }
	else
	  ++nestingLevel;
      }
  }

  public String xstring() {
    final SiblingNode f = firstChild;
    return f == null ? "" : ( f.nextSibling == null ? f.xstring() : XNode.xstring(this) );
  }

  long getBaseSignature()
  {
    return signature;
  }

  /**
   * ORs into the current value without clearing it; refreshSignature zeroes it first.
   */
  void updateSignature() {
        
    for(SiblingNode c = firstChild;
	c != null;
	c = c.nextSibling)
      {
	signature |= c.getSignature();
      }
  }

  long getSignature() { return signature; }
  public long xsignature()  { return signature; }
}
