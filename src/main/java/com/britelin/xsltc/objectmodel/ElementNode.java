/*
 * Represents an XML element with its expanded name, its prefix and a forward-linked chain of
 * attribute nodes. The element serves as its own NamedNodeMap, so getAttributes returns the
 * element itself, and item, getLength and the name lookups all walk the chain from firstAttribute.
 * Attributes enter only through addAttribute or setAttributeNS, which append to the tail, stamp an
 * order number from the document counter and set the parent. DOM mutators such as setAttribute,
 * setNamedItem and removeNamedItem throw instead of changing the tree. The namespace-aware and
 * XPath lookups compare names by reference, and updateSignature folds the attributes' signature
 * bits into the element.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.dom.QName;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A representation of an XML element.
 */
public class ElementNode
    extends ParentNode
    implements NamedNodeMap
{

    /**
     * Holds the namespace URI and local name; the namespace-aware lookups compare these strings
     * with ==, so a caller must pass the same String instances for a match.
     */
    final ExpandedName expandedName;
    /**
     * A null prefix means the element name is unprefixed.
     */
    protected String prefix;
    
    /**
     * chain of attribute nodes
     */
    AttrNode firstAttribute;

    ElementNode(DocumentRoot owner,
                ExpandedName expandedName, String prefix) {
        super(owner);
        this.expandedName = expandedName;
        this.prefix = prefix;
    }
    public String xLocalName(){ return expandedName.localName;}
    public String xNamespaceURI(){ return expandedName.namespaceURI;} 
    public String xPrefix(){return prefix;}

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    final public String getNodeName() {
        String local = expandedName.localName;
        // With a prefix this builds prefix:local, so prefix "xsl" and local "template" give
        // "xsl:template"; a null prefix returns the local name alone.
        return prefix==null? local : (new StringBuffer(prefix)).append(':').append(local).toString();
    }

    final public String getLocalName() {
        return expandedName.localName;
    }

    final public String getNamespaceURI() {
        return expandedName.namespaceURI;
    }
    
    public final String getTagName() {
        return getNodeName();
    }

    public String getPrefix() { return prefix; }

    /**
     * Walks index steps along the chain and returns null rather than throwing for a negative index
     * or one at or past the count; with two attributes, index 2 steps from the first to the second
     * and then to null.
     */
    public AttrNode attributeAt(int index)
        throws ArrayIndexOutOfBoundsException, NullPointerException
    {
        if ( index < 0 ) return null;
        AttrNode n = firstAttribute;
        while ( index -- >0 && n != null ) n = (AttrNode)n.nextSibling;
        return n;
    }


    /*** org.w3c.dom.Node & NamedNodeMap implementations ***/
        
    public NamedNodeMap getAttributes() { return this; }
        

    /**
     * Throws; attributes can be added only through addAttribute or setAttributeNS.
     */
    public void setAttribute(String name, String value) throws DOMException {
        throwUnsupported();
    }
        
    /**
     * Finds the tail by walking nextSibling from the head, so each append takes time linear in the
     * current count, and only forward links are set. The attribute then takes the next value of
     * the document's shared counter, so attributes added in turn get rising order numbers.
     */
    private void appendAttribute(AttrNode attribute) {

        if ( firstAttribute == null)
            firstAttribute = attribute;
        else {
            // move to last
            SiblingNode prev = firstAttribute;
            for ( SiblingNode next = prev.nextSibling;
                  next != null;
                  next = next.nextSibling )
                prev = next;
            prev.nextSibling = attribute;            
        }
        
        attribute.order = ++ownerDocument.count;
    }
        
    public final void addAttribute(ExpandedName expandedName,
                                   String prefix, String value)
        throws DOMException
    {
        AttrNode
            attr = new AttrNode(ownerDocument, expandedName, prefix, value);
        appendAttribute(attr);
        // The parent is set after appending, so the new attribute's getParentNode returns this
        // element.
        attr.setParent(this);
    }

    
    public final void setAttributeNS(String namespaceURI,
                                     String qualifiedName,
                                     String value) throws DOMException    
    {
        // Splits the qualified name into its prefix and local part; the local part and the given
        // namespace URI form the expanded name.
        QName qname = QName.get(qualifiedName);
        ExpandedName expandedName =
            ExpandedName.get(namespaceURI, qname.localName);

        AttrNode attr =
            new AttrNode(ownerDocument, expandedName, qname.prefix, value);
        appendAttribute(attr);        
        attr.setParent(this);
    }

    /** Registers this element with the owner document under the given id. */
    public void registerElement(String id) {
        getDocument().registerElement(id, this);
    }        


    /**
     * Accepts exactly "xmlns" or any name starting with "xmlns:"; for example "xmlns" and
     * "xmlns:xsl" pass, "xml" fails the length check and "xmlnsx" fails the colon test.
     */
    public static boolean isNamespaceDeclaration(String local) {
        int len = local.length();
        if (len < 5 ) return false;
        char ch = local.charAt(0);
        if (ch != 'x') return false;
        ch = local.charAt(1);
        if (ch != 'm') return false;
        ch = local.charAt(2);
        if (ch != 'l') return false;
        ch = local.charAt(3);
        if (ch != 'n') return false;
        ch = local.charAt(4);
        if (ch != 's') return false;
        if (len==5) return true;
        // now check ':'
        return local.startsWith(":", 5);
    }
        
    /**
     * Compares the qualified name with equals and returns the first match's value; an absent
     * attribute gives the empty string, whereas getAttributeNode gives null.
     */
    public String getAttribute(String name) {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            if (name.equals(a.getName()))
                return a.getNodeValue();
        return "";
    }

    /**
     * Unlike getAttribute, compares the local name and namespace by reference, so equal strings
     * held in distinct instances do not match; no match gives the empty string.
     */
    public String getAttributeNS(String namespaceURI, String localName) {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            if (a.getLocalName() == localName
                && a.getNamespaceURI() == namespaceURI)
                return a.getNodeValue();
        return "";
    }

    public Node getNamedItem(String name) {
        return getAttributeNode(name);
    }
    public Attr getAttributeNode(String name) {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            if (a.getName().equals(name))
                return a;
        return null;
    }
        
    /**
     * Map mutators throw, so the attribute chain cannot be changed through the NamedNodeMap view.
     */
    public Node setNamedItem(Node node) throws DOMException {
        throwUnsupported();
        return node;
    }
        
    public Node removeNamedItem(String name) throws DOMException {
        throwUnsupported();
        return null;
    }

    public Node removeItem(int index) throws DOMException {
        throwUnsupported();
        return null;
    }
        
        
    /**
     * Counts by walking the whole chain on every call, and item walks it again, so a loop over
     * item and getLength takes quadratic time.
     */
    public int getLength() {
        int size = 0;
        for ( SiblingNode step = firstAttribute;
              step != null;
              step = step.nextSibling )
            ++size;
        return size;
    }

    public Node item(int index) {
        return attributeAt(index);
    }
        

    public Node getNamedItemNS(String namespaceURI, String localName) {
        return getAttributeNodeNS(namespaceURI, localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            if (a.getLocalName() == localName
                && a.getNamespaceURI() == namespaceURI)
                return a;
        return null;
    }
    public Node setNamedItemNS(Node node) throws DOMException {
        throwUnsupported();
        return null;
    }
        
    public Node removeNamedItemNS(String namespaceURI, String localName)
        throws DOMException {
        throwUnsupported();
        return null;
    }

        

    public boolean xIsElement(){ return true;}
         
    /**
     * Returns the attribute node itself, or null, matching the expanded name by reference like the
     * other namespace lookups.
     */
    public XNode xattribute(String namespaceURI, String localName) {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            if (a.expandedName.localName == localName
                && a.expandedName.namespaceURI == namespaceURI)
                return a;
        return null;
    }

    /**
     * The iterator returns the current attribute and advances in the finally block after the
     * return value is fixed; past the tail it returns null on every later call.
     */
    public XNodeIterator xattributes() {
        if ( firstAttribute == null ) return XNodeIterator.EMPTY;
        return new XNodeIterator() {
                SiblingNode current=firstAttribute;
                public XNode next() {
                    try {
                        return current;
                    }
                    finally {
                        if ( current != null)
                            current=current.nextSibling;
                    }
                }
            };            
    }        
    
    /**
     * Merges each attribute's signature bits into this element's signature before the inherited
     * update runs, so a signature test on the element also covers its attributes.
     */
    void updateSignature() {
        for ( AttrNode a = firstAttribute;
              a != null; a = (AttrNode)a.nextSibling )
            signature |= a.getSignature();        
        super.updateSignature();
    }


    public boolean xHasNamespaceURI (String namespaceURI) {
        return expandedName.namespaceURI == namespaceURI;
    }
    public boolean xHasLocalName (String localName) {
        return expandedName.localName == localName;
    }

    public boolean xIsElementWithExpandedName(String namespaceURI,
                                              String localName) {
        return expandedName.localName == localName
               && expandedName.namespaceURI == namespaceURI;
    }

    /**
     * Combines the bits gathered in the signature field with the bits derived from the element's
     * own expanded name.
     */
    long getSignature() {
        return super.signature | expandedName.getElementSignature();
    }
    public boolean hasAttributes() {
        return (firstAttribute != null);
    }
}
