/*
 * Implements a grouping extension element: nodes chosen by the select attribute are split into
 * groups, and the element's child templates run once per group with that group's key and nodes
 * made current through XPath.setCurrentGroupByGroup. With group-by, GroupingVisitor collects the
 * nodes and files each under a hash-keyed group in first-seen order; with group-adjacent, each run
 * of consecutive equal keys forms a group. Except for unsorted group-adjacent, which streams
 * groups in one pass, node positions are then rearranged by a counting sort so each GroupKey owns
 * a contiguous slice of one index array, optionally reordered by key, and a single GroupNodeSet is
 * pointed at each slice in turn.
 */
package com.britelin.xsltc.elements;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.adt.IntArray;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathException;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XSource;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;
import com.britelin.xsltc.ExtensionElementCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class GroupByElement {

  /**
   * Attribute names are looked up with no namespace, so they match unprefixed attributes on the
   * element.
   */
  static final ExpandedName selectName = ExpandedName.get(null, "select");
  static final ExpandedName groupByName = ExpandedName.get(null, "group-by");
  static final ExpandedName groupAdjacentName = ExpandedName.get(null, "group-adjacent");
  static final ExpandedName sortName = ExpandedName.get(null, "sort");
  
  /**
   * Returns null when the attribute is absent, which callers use to choose between group-by and
   * group-adjacent; a compile error is rethrown carrying only the XPath exception's message.
   */
  static XPathExpression compileAttribute(ExpandedName attrName, ExtensionElementCall call) throws TransformerException {
    String attr = call.getAttribute(attrName);
    if (attr==null) return null;
    try {
      return new XPathFactory().createExpression(attr, call.getPrefixResolver()); 
    }catch (XPathException ex ) {
      throw new TransformerException(ex.getMessage());
    }        
  }
  
  public static void group(ExtensionElementCall call) throws TransformerException {
     
    // Saved once at entry so the call's context can be reset after every group's child templates
    // run.
    XNode savedContextNode = call.getContextNode();
    int savedContextPosition = call.getContextPosition();
    int savedContextSize = call.getContextSize();

    XMutableNodeSet nodes = null;
    int[] indexes = null;
    ArrayList groups = new ArrayList();
            
    long time = System.currentTimeMillis();
    try {
      //first select subset of nodes
      XPathExpression groupByExpr = compileAttribute(groupByName, call);
      // When group-by is present the visitor both selects and keys the nodes; afterwards
      // indexes[i] holds the group index of node i.
      if ( groupByExpr != null ) {
        GroupingVisitor visitor = new GroupingVisitor();
        visitor.keyExpression = groupByExpr;
        visitor.groups = groups;
        call.evalAttribute(selectName, visitor, false);
        
        nodes = visitor.nodes;
        // The IntArray's backing array is taken directly; only its first nodes.getLength() entries
        // are read below.
        indexes = visitor.indexes.a;
      }
      
      //sorting
      String sort = call.getAttribute(sortName);
            
      DynamicContext context = DynamicContext.get();
      if ( groupByExpr == null ) {
        //no 'group-by' attribute is defined
        //select the nodes
        nodes = XPath.createXMutableNodeSet(false);
        call.evalAttribute(selectName, nodes, false);
    
        int len = nodes.getLength();
        // Returning here still runs the outer finally, and happens before group-adjacent is
        // checked, so an empty selection never raises the missing-attribute error.
        if ( len == 0) return; //no context nodes selected
        
        indexes = new int[len];
        int gid = 0;
    
        //group by consecutive key 
        XPathExpression groupAdjacentExpr = compileAttribute(groupAdjacentName, call);
        if (groupAdjacentExpr == null) {
          throw new TransformerException("Either attribute 'group-by' or 'group-adjacent' must be defined!");
        }
        // Reused so the later group-by check treats the adjacent expression as the grouping key.
        groupByExpr = groupAdjacentExpr;
        if (sort ==null) { //no need to sort
        
          //we can do it in one pass
          XMutableNodeSet subnode = null;
          String groupkeyval = null;
          
          XNode prevnode = context.contextNode;
          int prevpos = context.contextPosition;
          int prevsize = context.contextSize;
          // The shared DynamicContext is overwritten for key evaluation and restored in finally,
          // even if evaluating a key throws.
          try {
              context.contextSize=len;
              for(int i=0;i<len;i++) {
                context.contextNode=nodes.xitem(i);
                context.contextPosition=i+1;
                String keyval = groupAdjacentExpr.evalString(context);
                // A null groupkeyval never equals a key string, so the first node always opens a
                // group.
                if (!keyval.equals(groupkeyval)) {
                  //this is the first node from the new group
                  //process the last one if not null
                  if (subnode!=null) {
                    XPath.setCurrentGroupByGroup(XValue.get(groupkeyval), subnode);
                    call.evalChildTemplates();                                                
                    // Puts the call's context back to the saved entry values before the next group
                    // is processed.
                    call.setContext(savedContextNode, savedContextPosition, savedContextSize);
                  }
                  groupkeyval = keyval;
                  // A fresh set per group, so the set already exposed for the previous group is
                  // not appended to.
                  subnode = XPath.createXMutableNodeSet(2,false);                              
                }
                
                subnode.add(context.contextNode);
              }
            }finally {
                context.contextNode=prevnode;
                context.contextPosition=prevpos;
                context.contextSize=prevsize;
            }

          // The last run has no following key change to flush it, so it is processed here.
          if (subnode!=null) {
            //if non null process the last one
            XPath.setCurrentGroupByGroup(XValue.get(groupkeyval), subnode);
            call.evalChildTemplates();                                                
            call.setContext(savedContextNode, savedContextPosition, savedContextSize);
          }
          
          return;//done -- but NOT if sorted!
        }
        
        String groupkeyval = null;
        GroupKey group=null;
        
        XNode prevnode = context.contextNode;
        int prevpos = context.contextPosition;
        int prevsize = context.contextSize;
        try {
            context.contextSize=len;
            for(int i=0;i<len;i++) {
              context.contextNode=nodes.xitem(i);
              context.contextPosition=i+1;
              String keyval = groupAdjacentExpr.evalString(context);
              // Each run of equal adjacent keys gets its own GroupKey even if the key reappears
              // later: keys a,a,b,a give groups 0(a,2), 1(b,1), 2(a,1) and indexes [0,0,1,2].
              if (!keyval.equals(groupkeyval)) {
                groupkeyval = keyval;
                // gid equals the group's position in the groups list, which the offset pass relies
                // on when it indexes the array by group index.
                groups.add(group=new GroupKey(keyval, gid++));
              }
              indexes[i]=group.index;
              group.size++;
            }
        }finally {
            context.contextNode=prevnode;
            context.contextPosition=prevpos;
            context.contextSize=prevsize;
        }
      }
            
      // Elapsed milliseconds for selection and keying are printed to standard output on every call
      // that reaches this point.
      time=System.currentTimeMillis()-time;
      System.out.println("select: "+time+" ms.");
      
      GroupKey[] a;
      if ( groupByExpr!=null ) {
        //a grouping expression is defined
        //sort and group
        a = new GroupKey[groups.size()];
        // Before sorting, a[k] is the group with index k, because indexes were handed out in the
        // order groups were appended.
        groups.toArray(a);

        //compute group start offsets
        for(int i=1;i<a.length;i++) {
          a[i].start = a[i-1].start + a[i-1].size;
        }

        int len = nodes.getLength();
        int[] groupedIndexes = new int[len];

        // Counting-sort placement, using start as a write cursor: keys A,B,A (indexes [0,1,0])
        // fill slots 0, 2, 1, giving groupedIndexes [0,2,1] and leaving starts at 2 and 3.
        for(int i=0;i<len;i++) {
          groupedIndexes[a[indexes[i]].start++] = i;
        }

        indexes = groupedIndexes;

        // Undoes the cursor advance so each start again marks the first slot of its group's slice.
        for(int i=0;i<a.length;i++) {
          a[i].start-=a[i].size;
        }

        // Sorting happens only after the placement above, which needs a in group-index order; it
        // reorders whole groups, since each keeps its own start and size into the shared indexes
        // array.
        if ( sort!=null) {
          // Only 'ascending' in any letter case gives ascending key order; any other value present
          // sorts descending. Keys compare as strings, so '10' comes before '9'.
          if ("ascending".equalsIgnoreCase(sort)) Arrays.sort(a);
          else Arrays.sort(a, Collections.reverseOrder());
        }

      }else {
        //no grouping expression is defined
        throw new TransformerException("Either attribute 'group-by' or 'group-adjacent' must be defined!");
      }

      //all subgroups are computed by now
      GroupNodeSet subgroup = new GroupNodeSet(nodes, indexes);

      for(int i=0;i<a.length;i++) {
        GroupKey gr = a[i];
        a[i] = null;  //release for GC
        // The same GroupNodeSet is repointed for every group, so a reference kept from an earlier
        // group shows the current group's nodes.
        subgroup.setGroup(gr);

        //expose the key of group gr
        XPath.setCurrentGroupByGroup(XValue.get(gr.key), subgroup);
        call.evalChildTemplates();                                                
        call.setContext(savedContextNode, savedContextPosition, savedContextSize);
      }
    
    }finally {
      // Clears the current group on every exit, including early returns and exceptions.
      XPath.setCurrentGroupByGroup(null,null);
    }
    
  }
  
  /**
   * For each node passed to visit, records the node, evaluates its key with only the context node
   * swapped, and files it under a group. Group indices are dense and in first-seen order, matching
   * each group's position in groups.
   */
  final static class GroupingVisitor extends XVisitor {

    final XMutableNodeSet nodes = XPath.createXMutableNodeSet(false);     
    final HashMap groupsByKey = new HashMap(); 
    /**
     * Supplied by group() before evaluation; groups are appended here so their list position
     * equals their index.
     */
    ArrayList groups;
    XPathExpression keyExpression;
    int groupCount;
    IntArray indexes = new IntArray();
    DynamicContext context = DynamicContext.get();
    
    public final boolean visit(XNode node) {
        nodes.add(node);
        
        XNode prevnode = context.contextNode;      
        String keyval;
        try {
            context.contextNode=node;
            keyval=keyExpression.evalString(context);
        }finally {
          context.contextNode=prevnode;
        }
        //find group by keyval
        GroupKey group=(GroupKey) groupsByKey.get(keyval);
        if (group==null) {
          //new group
          group = new GroupKey(keyval, groupCount++);
          groups.add(group);
          groupsByKey.put(keyval, group);
        }
        //add node to the appropriate group
        indexes.append(group.index);
        group.size++;
      return false;
    }                
  }

  /**
   * Read-only view of one group: position i maps through indexes[offset+i] into the full node set,
   * with offset and length taken from a GroupKey.
   */
  static class GroupNodeSet implements NodeSet {

    XMutableNodeSet nodes;
    int indexes[];
    int offset;
    int length;

    GroupNodeSet(XMutableNodeSet nodes, int[] indexes) {
      this.nodes = nodes;
      this.indexes = indexes;      
    }

    final void setGroup(GroupKey gr) {
      offset = gr.start;
      length = gr.size;
    }

    public XSource source(int i) {
      return nodes.source(indexes[i+offset]);
    }

    public Node item(int i) {
      // Positions at or past the group's length yield null rather than reading into the next
      // group's slice.
      if (i>=length) return null;
      return nodes.item(indexes[i+offset]);
    }

    public XNode xitem(int i) {
      if (i>=length) return null;
      return nodes.xitem(indexes[i+offset]);
    }

    public int getLength() {
      return length;
    }
  }

  /**
   * Holds a group's key, its creation index, its node count and the start of its slice in the
   * grouped index array; size and start are filled in by the grouping code.
   */
  static class GroupKey implements Comparable {

    final String key;
    final int index;
    int size;
    int start;

    GroupKey(String val, int index) {
      key = val;
      this.index = index;
    }

    /**
     * Ordering uses String.compareTo on keys, that is, UTF-16 code unit order.
     */
    public int compareTo(Object o) {
      return key.compareTo(((GroupKey)o).key);
    }
  }

}
