/*
 * Stores a growing text in 1024-character chunks held in a chunk table, so appending never copies
 * earlier text. A position maps to its chunk by shifting right by 10 and to its offset by masking
 * with 0x3ff. append fills chunks in order, while isBlankRange and substring read half-open ranges
 * across chunk boundaries. An instance acts as its own root and document.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;

public abstract class ChunkedText extends ParentNode {

  // ---- String management; text is kept in chunks of 1024 characters
  char[][] chunks = new char[16][];

  int length;

  int count = 1;

  final int size() { return length;}

  /**
   * Recurses when the data does not fit: at length 1500 the chunk is 1, offset 476 and space 548,
   * so appending 600 copies 548, brings length to 2048, then recurses into a newly allocated chunk
   * 2 for the remaining 52.
   */
  final void append(char[] ch,int start,int len)
  {
    int chunk = length >> 10;
    int offset= length & 0x3ff;

    // Extend the chunks vector if necessary.
    if(chunk >= chunks.length)
    {
      char newchunks[][] = new char[chunk*2][];
      System.arraycopy(chunks, 0, newchunks, 0, chunks.length);
      chunks = newchunks;
    }

    // A chunk is allocated only when writing starts at its offset 0, so a chunk past the current
    // length may still be null.
    if(offset == 0) {
      chunks[chunk] = new char[1024];
    }

    int space = 1024-offset;

    if(space < len)
    {
      // This will spill
      System.arraycopy(ch,start,chunks[chunk],offset,space);
      length+=space;
      append(ch,start+space,len-space);
    }
    else
    {
      System.arraycopy(ch,start,chunks[chunk],offset,len);
      length+=len;
    }
  }
    
  private static boolean isBlank(char[] block,int start,int end)

  {
    for(int i=start;i<end;++i)
      if((int)block[i] > (int)' ') return false;
    return true;
  }
    
  final boolean isBlankRange(int start,int end)
  {
    int startChunk = start >> 10;
    int startOffset = start & 0x3ff;
    int endChunk = end >> 10;
    int endOffset = end & 0x3ff;

    if(startChunk == endChunk)
    {
      return isBlank(chunks[startChunk],startOffset,endOffset);
      
    }

    if(!isBlank(chunks[startChunk],startOffset,1024)) return false;
    for(int i=startChunk+1;i<endChunk;++i)
      if(!isBlank(chunks[i],0,1024)) return false;
    // The endOffset test keeps the read off chunks[endChunk] when end falls exactly on a chunk
    // boundary, where that chunk may not exist yet.
    return endOffset == 0 || isBlank(chunks[endChunk],0,endOffset);
  }

  final String substring(int start,int end)
  {
    int startChunk = start >> 10;
    int startOffset = start & 0x3ff;
    int endChunk = end >> 10;
    int endOffset = end & 0x3ff;

    if(startChunk == endChunk)
    {
      return new String(chunks[startChunk],startOffset,endOffset - startOffset);
    }

    StringBuffer buf = new StringBuffer(end-start);
    buf.append(chunks[startChunk],startOffset,1024-startOffset);

    for(int i=startChunk+1;i<endChunk;++i)
      buf.append(chunks[i]);
    if(endOffset>0)
      buf.append(chunks[endChunk],0,endOffset);
    return buf.toString();
  }
    

  final void finish()
  {
    
  }

  public ChunkedText () {
    super ( null );
  }

  public ChunkedText(int estimatedLength)
  {
    super ( null );
  }

  protected void incrementCount()
  {
    count ++ ;
  }

  protected int getCount()
  {
    return count;
  }

  public boolean xIsRoot() { return true; }
  public boolean xIsTreeMember() { return false; }
  public XNode xroot() { return this; }
  public XNode xdocument() { return this; }


}
