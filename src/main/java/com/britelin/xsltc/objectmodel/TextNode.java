/*
 * Stores text either as a String or as a range of the owner document's shared character buffer,
 * and converts a range to a String only on first read, then caches it. Comment nodes reuse this
 * storage.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.Text;

/**
 * A node representing both text and comment nodes.
 */
public class TextNode
    extends SiblingNode
    implements Text {

    protected String data;
    /**
     * For buffer text, start and end bound a half-open range in the document buffer; for String
     * text, start is -1 and end is the length minus one, so end - start still equals the length,
     * e.g. "abc" gives 2 - (-1) = 3.
     */
    protected int start, end;
    public int getStart() { return start; }

    public TextNode (DocumentRoot owner, String data) {
        super(owner);
        this.data = data;
        this.end = data.length() - 1;
        this.start = -1;
    }

    public TextNode (DocumentRoot owner, char[] buf, int start, int len) {
        super(owner);
        // The range begins at the buffer size before the characters are appended; a buffer of size
        // 10 and len 4 give start 10 and end 14.
        this.start = owner.size();
        this.end = this.start + len;
        owner.append(buf, start, len);
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeName() {
        return "#text";
    }

    public String getLocalName() {
        return "#text";
    }


    public final String getData(){
        if (null==data)
            data = super.ownerDocument
                        .substring(this.start, this.end);
        return data;
    }

    public int getLength() {
        return end - start;
    }
    
    public final String getNodeValue() {
        if (null == data) data = super.ownerDocument
                               .substring(this.start, this.end);
        return data;
    }

    public String xstring() {
        if (null == data) data = super.ownerDocument
                               .substring(this.start, this.end);
        return data;
    }
    
    /**
     * Extends the range in place, which holds only while no other text has been appended to the
     * document buffer after this node's characters.
     */
    final void appendChars(char[] buf, int start, int len) {
        super.ownerDocument.append(buf, start, len);
        this.end += len;
    }
    
    public final boolean isWhitespace() {
        // a node built from a String has no range in the buffer
        if (start < 0) return data.trim().length() == 0;
        return super.ownerDocument.isBlankRange(start, end);
    }

    public boolean xIsText() {return true;}
}
