/*
 * Iterates a parent's children first to last through nextSibling; next captures the current child
 * before finally advances, returning null past the end.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

class ChildIterator extends XNodeIterator
{
  private final ParentNode owner;

  SiblingNode cursor;
    
  ChildIterator(ParentNode parent) {
    owner = parent;
    cursor = owner.firstChild;
  }

  public final XNode next() { 
    try { return cursor; }
    finally { if(cursor!=null) cursor=cursor.nextSibling; }
  }
}
