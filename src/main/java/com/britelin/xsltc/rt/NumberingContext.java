/*
 * Computes the sequence numbers that numbering needs for a node, at one level, at any level or at
 * multiple levels, and caches them. The class itself is the cache: getNumber and setNumber map a
 * node to its Integer, and the searches stop early at a node already numbered, adding to its
 * stored value. Without a count pattern, a NodeTest built from the node's own kind decides what
 * counts. Multi-level results go into the shared numbers field, which each call replaces.
 */
package com.britelin.xsltc.rt;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XPathPattern;

import java.util.Hashtable;

import org.w3c.dom.Node;

/*
 * Context for Number processing.
 */
final class NumberingContext extends Hashtable {

  String  cachedFormat;
  NumberFormatter formatter;
  /**
   * One-slot array reused when a multi-level result has a single entry.
   */
  int singleValue[] = new int[1];
  int numbers[];

  NumberFormatter getFormatter(String format)
  {
    // Only the last format string is kept, so alternating formats rebuild the formatter each time.
    if(format.equals(cachedFormat)) return formatter;
    cachedFormat = format;
    return formatter = new NumberFormatter(format);
  }

  static class NodeTest {
    boolean matches(XNode xnode)
    {
      return false;
    }
  }

  static NodeTest getDefaultNumberTest(XNode xnode)
  {
    final short nodeType = xnode.getNodeType();
    if(nodeType == Node.ELEMENT_NODE)
    {
      Node node = xnode;
      // getLocalName is null for nodes created without namespace support, which are then matched
      // by node name with no namespace.
      String nsURI = node.getLocalName();
      String localName;
      if(nsURI == null)
      {
        localName = node.getNodeName();
        nsURI = null;
      }
      else
      {
        localName = nsURI;
        nsURI = node.getNamespaceURI();

      }
      return new ElementTest(nsURI,localName);
    }
    else
    if(nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE)
    {
      // Text and CDATA nodes count as the same kind.
      return new NodeTest()
      {
        boolean matches(XNode xnode)
        {
          short t = xnode.getNodeType();
          return xnode.getNodeType() == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE;
        }
      };
    }
    else
    {
      return new NodeTypeTest(nodeType);
    }
  }

  final int getNumberSimple(XNode xnode,NodeTest test)
  {
    XNode n2;
    // Starts at 1 for the node itself and adds one for each node the sibling iterator yields that
    // the test matches.
    int r = 1;
    XNodeIterator n = xnode.xsiblings(0,true,false);
    while((n2 = n.next()) != null)
    {
      if(test.matches(n2))
      {
        r++;
      }
    }
    return r;
  }

  final int getNumberSimple(XNode xnode)
  {
    return getNumberSimple(xnode,getDefaultNumberTest(xnode));
  }


  /**
   * A cached number is returned first. Otherwise the search climbs to the nearest node the count
   * pattern matches, or returns 0 at the root or at an ancestor the from pattern matches.
   */
  final int getNumberSingle(XNode n,XPathPattern countPattern,XPathPattern fromPattern)
  {
    if(countPattern != null)
    {
      int r = getNumber(n);
      if(r > 0) return r;
      while(!countPattern.matches(n))
      {
        if((n = n.xparent()) == null) return 0;
        if(fromPattern != null && fromPattern.matches(n)) return 0;
      }
      r = getNumber(n);
      if(r > 0) return r;
      Node prior;
      r = 1;
      // Counting back stops at the first matching sibling that already has a number: with one
      // uncached match and then one numbered 4, r goes 1, 2, then 4 + 2 = 6.
      for(prior = n.getPreviousSibling();prior != null; prior = prior.getPreviousSibling())
      {
        if(countPattern.matches((XNode)prior))
        {
          int numbered = getNumber(prior);
          if(numbered > 0)
          {
            r = numbered + r;
            setNumber(n,r);
            return r;
          }
          r++;
        }
      }
      setNumber(n,r);
      return r;
    }
    // Without a count pattern nothing is cached.
    return getNumberSimple(n);
  }

  final int getNumberAny(XNode n,XPathPattern countPattern,XPathPattern fromPattern)
  {
    if(countPattern == null)
    {
      NodeTest test = getDefaultNumberTest(n);
      int r = 1;
      for(XNode p = prev(n); p != null; p = prev(p))
      {
        // prev walks back through preceding nodes and ancestors; reaching a from match returns the
        // count without caching it.
        if(fromPattern != null && fromPattern.matches(p)) return r;
        if(test.matches(p))
        {
          r++;
        }
      }
      setNumber(n,r);
      return r;
    }
    else
    {
      int r = 0;
      // A node the count pattern rejects starts at 0, so only matching predecessors are counted.
      if(countPattern.matches(n)) r = 1;
      for(XNode p = prev(n); p != null; p = prev(p))
      {
        // Example: n matches, two uncached predecessors match, then a node cached as 7 is reached;
        // r is 3 and the result is 10.
        int numbered = getNumber(p);
        if(numbered > 0)
        {
          numbered = r + numbered;
          setNumber(n,numbered);
          return numbered;
        }
        if(fromPattern != null && fromPattern.matches(p)) break;
        if(countPattern.matches(p))
        {
          r++;
        }
      }
      setNumber(n,r);
      return r;
    }
  }

  final int[] getNumberMulti(XNode n,XPathPattern countPattern,XPathPattern fromPattern)
  {
    if(countPattern == null)
    {
      NodeTest test = getDefaultNumberTest(n);
      // the ancestors get the first slots, and the node itself the extra last one
      int r = evalNumberMultiSimple(n.xparent(),test,fromPattern,1);
      numbers[r] = getNumberSimple(n,test);
    }
    else
    {
      evalNumberMultiCount(n,countPattern,fromPattern,0);
    }
    // The returned array is the numbers field itself, which the next multi-level call replaces.
    return numbers;
  }

  /**
   * The array is sized once the root, or an ancestor the from pattern matches, is reached, with one
   * slot per matching node on the path. The outermost match gets slot 0.
   */
  final int evalNumberMultiSimple(XNode n,NodeTest test,XPathPattern fromPattern,int l)
  {
    if(n == null || fromPattern != null && fromPattern.matches(n))
    {
      if(l == 1)
        numbers = singleValue;
      else
        numbers = new int[l];

      return 0;
    }
    else
    {
      if(test.matches(n))
      {
        // Example: from n's parent with l = 1, matching ancestors A (outer) and B (inner) reach
        // the top with l = 3; A fills slot 0, B slot 1, and getNumberMulti puts n's own number in
        // slot 2.
        int slot = evalNumberMultiSimple(n.xparent(),test,fromPattern,l + 1);
        numbers[slot] = getNumberSimple(n,test);
        return slot + 1;
      }
      else
      {
        return evalNumberMultiSimple(n.xparent(),test,fromPattern,l);
      }
    }
  }

  final int evalNumberMultiCount(XNode n,XPathPattern countPattern,XPathPattern fromPattern,int l)
  {
    if(n == null || fromPattern != null && fromPattern.matches(n))
    {
      // A fresh array is made on every call, of length 0 when nothing matches.
      numbers = new int[l];
      return 0;
    }
    else
    {
      if(countPattern.matches(n))
      {
        int slot = evalNumberMultiCount(n.xparent(),countPattern,fromPattern,l + 1);
        // Each level is numbered among its siblings by getNumberSingle, which also caches it.
        numbers[slot] = getNumberSingle(n,countPattern,fromPattern);
        return slot + 1;
      }
      else
      {
        return evalNumberMultiCount(n.xparent(),countPattern,fromPattern,l);
      }
    }
  }

  static XNode prev(XNode node)
  {
    Node n = node;
    Node s;

    // A previous sibling yields its deepest last descendant, or itself if childless; with no
    // previous sibling the parent is returned.
    s = n.getPreviousSibling();
    if(s != null)
    {
      Node l;
      while((l = s.getLastChild()) != null)
      {
        s = l;
      }
      return (XNode) s;
    }
    else
    {
      return node.xparent();
    }
  }
  // Node context cache
  int getNumber(Node node)
  {
    Integer n = (Integer)super.get(node);
    // -1 marks a node with no cached number; callers treat only values above 0 as cached.
    if(n == null) return -1;
    return n.intValue();
  }

  void setNumber(Node node,int n)
  {
    super.put(node,new Integer(n));
  }


  static class ElementTest extends NodeTest
  {
    final String nsURI;
    final String localName;

    ElementTest(String nsURI,String localName)
    {
      this.nsURI = nsURI;
      this.localName = localName;
    }

    boolean matches(XNode xnode)
    {
      return xnode.xIsElementWithExpandedName(nsURI,localName);
    }
  }

  static class NodeTypeTest extends NodeTest
  {
    final short nodeType;

    NodeTypeTest(short nodeType)
    {
      this.nodeType = nodeType;
    }

    boolean matches(XNode xnode)
    {
      return xnode.getNodeType() == nodeType;
    }
  }

}
