/*
 * Represents an XML comment by reusing the text node's storage and lazy string access, changing
 * only the DOM node type and the node and local names to the comment forms.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.Comment;

/**
 * A node representing an XML comment.
 */
public class CommentNode
    extends TextNode
    implements Comment {
    


    public CommentNode(DocumentRoot owner, String data) {
        super(owner, data);
    }
    
    public CommentNode(DocumentRoot owner, char[] data, int start, int length) {
        super(owner, data, start, length);
    }      
    
    public short getNodeType() {
        return COMMENT_NODE;
    }
    
    public String getNodeName() {
        return "#comment";
    }
    
    public String getLocalName() {
        return "#comment";
    }
    
    /**
     * Returns false so XPath text tests skip comments, even though the class inherits every text
     * accessor.
     */
    public boolean xIsText(){ return false;}
}
