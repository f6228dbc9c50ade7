/*
 * Iterates a parent's children last to first through prevSibling; next captures the current child
 * before finally steps back, returning null past the start.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

class ReverseChildIterator extends XNodeIterator
{
  private final ParentNode owner;

  SiblingNode cursor;
    
  ReverseChildIterator(ParentNode parent) {
    owner = parent;
    cursor = owner.lastChild;
  }

  public final XNode next() { 
    try { return cursor; }
    finally { if(cursor!=null) cursor=cursor.prevSibling; }
  }
}
