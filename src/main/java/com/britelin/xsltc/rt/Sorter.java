/*
 * Sorts a node set by one key per node, numeric or string, with a chain of further sorters for
 * ties. sort computes every primary key once into arrays indexed by original position, quicksorts
 * a permutation of those positions and builds a new node set from it. Ties go to compareNext,
 * which evaluates the following sorters' keys on demand for just the two nodes, and a full tie
 * falls back to original position so equal items keep their order. The context node, position,
 * size and node list are set for key evaluation and restored afterwards; subclasses supply keys
 * through getNumber and getString and ordering through compare.
 */
package com.britelin.xsltc.rt;

import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XValue;

import javax.xml.transform.TransformerException;


public class Sorter {

    Sorter    next;

	protected int[]     index;
	protected char[][]  skeys;
	protected double[]  nkeys;

	protected boolean   numeric;

	protected CompiledXContext dc;

    /*
     * Compares case-insensitively first, then by exact character value;
     * a shorter array that is a prefix of the other sorts first.
     */
    protected static int stringCompare(char[] s1,char[] s2)
    {
	int l1 = s1.length;
	int l2 = s2.length;
	int i = 0;

	while(true)
	{
        if(i == l1)
        {
 	     if(i == l2) return 0;
 	     return -1;
		}
        if(i == l2) return 1;

        int r;

		char c1,c2;

        // Example: "abc" sorts before "ABD" because C precedes D, and "A" before "a" because an
        // uppercase letter has the lower char value.
        if((r = Character.toUpperCase(c1 = s1[i]) - Character.toUpperCase(c2 = s2[i])) != 0) return r;
        if((r = c1 - c2) != 0) return r;
        i++;
    }
  }

    // Take casefirst into account
    protected static int stringCompare(boolean upperCaseFirst,char[] s1,char[] s2)
    {
	if(upperCaseFirst) return stringCompareUF(s1,s2); else return stringCompareLF(s1,s2);
    }

    protected static int stringCompareUF(char[] s1,char[] s2)
    {
      return stringCompare(s1,s2);
    }

    protected static int stringCompareLF(char[] s1,char[] s2)
    {
 	    return stringCompare(s1,s2);
    }


  protected static int compareNumber(double d1,double d2) {
      if(d1 < d2) return -1;
      // NaN is neither less nor greater, so it compares equal to every value.
      if(d1 > d2) return 1;

      return 0;
  }


  public Sorter(Sorter next,boolean numeric)
	{
    this.next = next;
    this.numeric = numeric;
	}

  public final NodeSet sort(CompiledXContext dc,NodeSet items)
  		throws TransformerException
  {
	int l = items.getLength();

    // Fewer than two items come back as the same set, without any key evaluation.
    if(l < 2) return items;

    NodeSet oldNS = dc.contextNodes;
    // compareNext reads the items through dc.contextNodes, so the list stays installed for the
    // whole sort.
    dc.contextNodes = items;

    try
    {
	    this.dc = dc;

	    XNode oldNode = dc.contextNode;
	    int oldPos = dc.contextPosition;
	    int oldSize = dc.contextSize;

	    try
        {
 			dc.contextSize = l;

            // index[k] holds the original position of the item now at sorted position k; the
            // quicksorts permute only this array.
            int[] i = index = new int[l];

            for(int j = 0;j < l;j++) i[j] = j;

            if(numeric)
            {
  		      double[] n = nkeys = new double[l];

              for(int j = 0;j < l;j++)
              {
                dc.contextNode = items.xitem(j);
                // Keys are evaluated with a 1-based position in the original order and a size of
                // l.
                dc.contextPosition = j + 1;
  			    n[j] = getNumber();
  		      }

              quickSortNumbers(0,l-1);
            }
            else
            {
  		      char[][] s = skeys = new char[l][];
              for(int j = 0;j < l;j++)
              {
                dc.contextNode = items.xitem(j);
                dc.contextPosition = j + 1;
  			    s[j] = getString();
  		   }

              quickSortStrings(0,l-1);
            }

            XMutableNodeSet ns = XPath.createXMutableNodeSet(l,false);
            for(int j = 0;j < l;j++)
            {
              ns.add(items.xitem(i[j]));
            }
            return ns;
        }
        finally
        {
            dc.contextNode = oldNode;
            dc.contextPosition = oldPos;
            dc.contextSize = oldSize;
        }
    }
    finally
    {
      dc.contextNodes = oldNS;
    }
  }

  // OVerride in subclass to supply keys
  protected double getNumber()
            throws TransformerException
  {
     return XValue.asNumber(dc.contextNode);
  }

  protected char[] getString()
            throws TransformerException
  {
     return XValue.asString(dc.contextNode).toCharArray();
  }


  // Override in subclass is using non-default schemes
  protected int compare(double n1,double n2)
  {
	if(n1 < n2) return -1;
	if(n1 > n2) return 1;

	return 0;
   }

  protected int compare(char[] s1,char[] s2)
  {
	return stringCompare(s1,s2);
  }

  protected final int compareNumeric(int p1,int p2)
	   throws TransformerException
  {
    // p1 and p2 are sorted positions; keys are looked up by the original positions they hold.
    int a1 = index[p1];
    int a2 = index[p2];

    int r = compare(nkeys[a1],nkeys[a2]);
    if(r != 0) return r;

    if(next == null)
    {
      // Equal keys keep their original order
      return a1 - a2;
    }
    else
    {
      return compareNext(next,a1,a2);
    }
  }

  protected final int compareString(int p1,int p2)
	   throws TransformerException
  {
    int a1 = index[p1];
    int a2 = index[p2];

    int r = compare(skeys[a1],skeys[a2]);
    if(r != 0) return r;

    if(next == null)
    {
      // Equal keys keep their original order
      return a1 - a2;
    }
    else
    {
      return compareNext(next,a1,a2);
    }
  }

  protected final int compareNext(Sorter s,int n1,int n2)
            throws TransformerException
  {
	  CompiledXContext dc = this.dc;
	  int r;

	  int l = index.length;

	  XNode oldNode = dc.contextNode;
	  int oldPos = dc.contextPosition;
	  try
	  {
		 // n1 and n2 are 0-based original indexes; the post-increment turns them into the 1-based
		 // context positions used below.
		 XNode c1 = dc.contextNodes.xitem(n1++);
		 XNode c2 = dc.contextNodes.xitem(n2++);

	     // Secondary keys are evaluated anew on every comparison rather than cached, with the
	     // context size left as sort set it.
	     while(s != null)
	     {
	       // A secondary Sorter reads its default keys through the context of the sort
	       s.dc = dc;
	       dc.contextNode = c1;
	       dc.contextPosition = n1;
	       if(s.numeric)
               {
                  double d = s.getNumber();
                  dc.contextNode = c2;
                  dc.contextPosition = n2;
                  r = s.compare(d,s.getNumber());
               }
               else
               {
                  char[] cc = s.getString();
                  dc.contextNode = c2;
                  dc.contextPosition = n2;
                  r = s.compare(cc,s.getString());
               }
		if(r != 0) return r;

		s = s.next;
	      }
	      // Same difference as the original indexes, so a full tie keeps the input order.
	      return n1 - n2;
	    }
	    finally
	    {
           dc.contextNode = oldNode;
           dc.contextPosition = oldPos;
        }
  }

   private final void swap(int i,int j)
   {
	  int t = index[i];
    index[i] = index[j];
    index[j] = t;
  }

  private final void quickSortStrings(int left,int right)
	   throws TransformerException
  {
    if(right > left)
    {
      int i = left;
      int j = right;
      // Middle Element as pivot
    int pivot = (left + right) / 2;

      // Swaps move elements, so the pivot is followed by position and pivotI is updated whenever
      // it is swapped.
      int pivotI = pivot;
      do
      {
      	while(i < right && compareString(i,pivotI) < 0) i++;
      	while(j > left && compareString(j,pivotI) > 0) j--;

        // Elements equal to the pivot on both sides are swapped and stepped past, so neither scan
        // stalls on them.
        if(i <= j)
        {
         if(i != j)
         {
           swap(i,j);
           // Adjust pivot
           if(i == pivotI) pivotI = j;
           else
           if(j == pivotI) pivotI = i;
         }
         i++;
         j--;
        }
      } while(i <= j);

      // After partitioning, positions left..j hold the lower part and i..right the upper part,
      // each sorted recursively.
      if(left < j) quickSortStrings(left,j);
      if(i < right) quickSortStrings(i,right);
	}
  }

  private final void quickSortNumbers(int left,int right)
	   throws TransformerException
  {
       int i = left;
       int j = right;
       // Partitions exactly as quickSortStrings does, but compares numeric keys.
       if(right > left)
       {
   		// Middle Element as pivot
   		int pivot = (left + right) / 2;

         // The pivot is tracked by its index, not by its value
         int pivotI = pivot;

         do	
         {
           while(i < right && compareNumeric(i,pivotI) < 0) i++;
  	     while(j > left && compareNumeric(j,pivotI) > 0) j--;

           if(i <= j)
           {
  	        if(i != j)
  	        {
           	  swap(i,j);
                         // Adjust pivot

              if(i == pivotI) pivotI = j;
              else
              if(j == pivotI) pivotI = i;
               
           }
           i++;
           j--;
          }
         } while(i <= j);
      
         if(left < j) quickSortNumbers(left,j);
         if(i < right) quickSortNumbers(i,right);
       }	
   }

}
