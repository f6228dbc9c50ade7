/*
 * Builds, for one key definition, an index from string key values to the nodes that carry them,
 * and answers lookups from it. getKeyNodes finds the root of the context node's tree and, on the
 * first lookup for that root, walks the whole tree through visit, which tests each node and each
 * of its attributes against the match pattern and files matching nodes under every string the use
 * expression yields. The walk writes into currentEntries and evaluates through the shared dc,
 * whose position and size are pinned to 1 during indexing and restored afterwards. clear discards
 * every cached index.
 */
package com.britelin.xsltc.rt;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathPattern;
import com.britelin.xpath.XValue;

import java.util.Hashtable;

import org.w3c.dom.Document;

public class KeyDefinition extends XNodeVisitor {

	KeyDefinition next;
	ExpandedName  name;
	XPathPattern  match;
	XPathExpression use;

	/**
	 * Maps a tree root to its Hashtable of key string to node set; a root is indexed only once
	 * until clear is called.
	 */
	Hashtable roots  = new Hashtable(13);

    /**
     * The table being filled by the current walk; it is null outside getKeyNodes.
     */
    Hashtable	currentEntries;
	DynamicContext dc;

	public KeyDefinition(KeyDefinition next,ExpandedName name,XPathPattern match,XPathExpression use)
	{
		this.next = next;
		this.name = name;
		this.match = match;
		this.use = use;
	}

	private static Document getDocument(XNode x)
	{
	  Document doc = x.getOwnerDocument();
	  // A node with no owner document is taken to be the document itself and cast to it.
	  return (doc != null) ? doc : (Document)x;
	}

	private static XNode getRoot(XNode x)
	{
		// Climbs parents to the topmost node, which serves as the root for trees not attached to a
		// document.
		for(XNode t = x.xparent();t != null;t = t.xparent()) x = t;
		return x;
	}

  final void clear()
  {
	  roots = new Hashtable(13);
	  currentEntries = null;
  }

  final NodeSet getKeyNodes(String key,DynamicContext dc)
  {
	this.dc = dc;
	XNode docRoot = (XNode)getDocument(dc.contextNode);
	Hashtable ht = (Hashtable)roots.get(docRoot);
	// If cache miss for the document root try query start node
	if(ht == null)
	{
		docRoot = getRoot(dc.contextNode);
	    ht = (Hashtable)roots.get(docRoot);
	}
    if(ht == null)
	{
      // The table is registered before the walk, so a root with no matching nodes still has an
      // entry and is not walked again.
      roots.put(docRoot,currentEntries = ht = new Hashtable());
	  XNode contextNode = dc.contextNode;
      int contextPosition = dc.contextPosition;
      int contextSize = dc.contextSize;
      // Patterns and use expressions are evaluated with a context of exactly one node.
      dc.contextSize = 1;
      dc.contextPosition = 1;
	  visit(docRoot);
	  currentEntries = null;
      dc.contextNode = contextNode;
      dc.contextPosition = contextPosition;
      dc.contextSize = contextSize;
	}

	NodeSet result = (NodeSet)ht.get(key);

    if(result != null)
    {
      return result;
	}
    else
    {
	  // An unknown key yields the shared empty node set rather than null.
	  return CompiledXContext.EMPTY_NODESET;
	}
  }

  private void indexNode(XNode contextNode)
  {
  	dc.contextNode = contextNode;
	if(match.matches(dc))
	{
		XValue xv = use.eval(dc);
		// A node-set value files the node once under the string value of each item, so one node
		// can appear under several keys.
		if(xv.isNodeSet())
		{
			NodeSet ns = xv.asNodeSet();
		    for(int i = 0;i < ns.getLength();i++)
			{
			    addEntry(XValue.asString(ns.xitem(i)));
		    }
		}
		else
		{
		    addEntry(xv.asString());
		}
	}
  }

  private void indexAttributes(XNode contextNode)
  {
	XNodeIterator attrs = contextNode.xattributes();
    try
    {
      XNode attr;
      while((attr = attrs.next()) != null)
        indexNode(attr);
    }
    finally
    {
      attrs.release();
    }
  }

  public boolean visit(XNode node)
  {
    indexNode(node);
    indexAttributes(node);
    // Children are walked only after the node itself and its attributes.
    node.acceptChildVisitor(0,this,false);
    return false;
  }

  private void addEntry(String key)
  {
    XMutableNodeSet ns = (XMutableNodeSet) currentEntries.get(key);
    if(ns == null)
    {
      ns = XPath.createXMutableNodeSet(false);
	  currentEntries.put(key,ns);
    }
    // dc.contextNode is the node indexNode set before evaluating, so that node is the one filed
    // under the key.
    ns.add(dc.contextNode);
  }

}
