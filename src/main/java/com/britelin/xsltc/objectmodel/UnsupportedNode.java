/*
 * Serves as the base of each node class here, extending XNode and implementing Node, Element,
 * NodeList and Document, so any node can be returned wherever the DOM expects one of those types.
 * Nearly every DOM method calls throwUnsupported, and subclasses override just the methods their
 * node kind answers. A few methods return fixed values instead of throwing: hasAttributes,
 * getNodeValue, isSupported, getImplementation, xparent and xdocument. The XPath hooks xsource and
 * xsiblings throw IllegalStateException rather than the DOM error.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Base class of the nodes of this object model. Implements the DOM
 * interfaces and throws for every operation that is not supported.
 **/
public class UnsupportedNode
    extends XNode
    implements Node, 
               Element,
               NodeList,
               Document
{
    /**
     * Throws IllegalStateException; SiblingNode overrides it to return the owner document's
     * source.
     */
    public XSource xsource() { throw new IllegalStateException("Not Supported!");}
    
    /**
     * Throws a plain RuntimeException that names the concrete class, not a DOMException, so
     * callers catching only DOMException will not catch it. Because this is an ordinary method
     * call, Java still requires the unreachable return statements that follow it in the stubs
     * below.
     */
    public void throwUnsupported() {
            throw new RuntimeException("DOM ERROR! class: "
                                       + getClass().getName() 
                                       + " (Function Not Supported)");
    }

    
    /** Node **/
        
    public Node appendChild(Node newChild) throws DOMException{
        // No child can be appended through this stub; a subclass must override it.
        throwUnsupported(); 
        return null;
    }
    /**
     * Node stubs throw unless overridden; SiblingNode overrides the navigation getters to return
     * null, false or its own links.
     */
    public boolean hasChildNodes(){ throwUnsupported();return false;}
    public short getNodeType(){throwUnsupported(); return 0;}
    public Node getParentNode(){throwUnsupported(); return null;}
    public org.w3c.dom.NodeList getChildNodes(){throwUnsupported(); return null;}

    public Node getFirstChild(){throwUnsupported(); return null;}
    public Node getLastChild(){throwUnsupported(); return null;}
    public Node getNextSibling(){throwUnsupported(); return null;}        
    /**
     * getLength and item serve NodeList and, through ElementNode, NamedNodeMap; TextNode also
     * overrides getLength for CharacterData.
     */
    public int getLength(){ throwUnsupported(); return 0;} //nodelist
    public Node item(int pos){throwUnsupported(); return null;} //nodelist
    public Document getOwnerDocument(){throwUnsupported(); return null;}
    public String getTagName(){throwUnsupported(); return null;}
    public String getNodeName(){throwUnsupported(); return null;}
    public void normalize(){ throwUnsupported();}
    public org.w3c.dom.NodeList getElementsByTagName(String name){throwUnsupported();return null;}

    public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr) throws DOMException {throwUnsupported();return null;}
    public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws DOMException {throwUnsupported();return null;}
    public boolean hasAttribute(String name){throwUnsupported();return false;}
    public boolean hasAttributeNS(String namespaceURI, String localName){throwUnsupported();return false;}
    public Attr getAttributeNode(String name) {throwUnsupported();return null;}
    public void removeAttribute(String name) throws DOMException {throwUnsupported();}
    public void setAttribute(String name, String value) throws DOMException{throwUnsupported();}
    public String getAttribute(String name){throwUnsupported();return null;}
    /**
     * Returns false instead of throwing, so a node without an override reports no attributes;
     * ElementNode overrides it.
     */
    public boolean hasAttributes(){return false;}
    public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName){throwUnsupported(); return null;}
    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {throwUnsupported();return null;}
    public Attr getAttributeNodeNS(String namespaceURI, String localName){throwUnsupported(); return null;}
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException{throwUnsupported();}
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)                                   
	throws DOMException
    {throwUnsupported();}
    
    public String getAttributeNS(String namespaceURI, String localName)
    { throwUnsupported();return null;}
    public org.w3c.dom.Node getPreviousSibling(){
        throwUnsupported(); return null;}
    public Node cloneNode(boolean deep) { throwUnsupported();return null;}
    /**
     * Returns null without throwing, the DOM value for node kinds that carry none; TextNode and
     * ProcessingInstructionNode override it.
     */
    public String getNodeValue() throws DOMException{ return null;}
    public void setNodeValue(String value) throws DOMException{ throwUnsupported();}
    public void setValue(String value) throws DOMException{throwUnsupported();}        

    public org.w3c.dom.Element getOwnerElement(){throwUnsupported(); return null;}
    public boolean getSpecified() { throwUnsupported(); return false;}
    public NamedNodeMap getAttributes(){throwUnsupported(); return null;}
    public Node insertBefore(Node newChild, Node refChild) throws DOMException
    {throwUnsupported(); return null;}        
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException
    {throwUnsupported(); return null;}        
    public Node removeChild(Node oldChild) throws DOMException{throwUnsupported(); return null;}        
    /**
     * Reports no optional DOM feature for any node kind.
     */
    public boolean isSupported(String feature, String version)
    { return false; }
    public String getNamespaceURI()
    { throwUnsupported(); return null; }
    public String getPrefix()
    { throwUnsupported(); return null; }
    public void setPrefix(String prefix) throws DOMException{throwUnsupported();}
    public String getLocalName(){ throwUnsupported(); return null;}

    /**** Document **/
    public DocumentType getDoctype()
    { throwUnsupported();return null; }
    /**
     * Among the Document methods, the only one that works on any node; it returns whatever
     * DOMImplementationImpl.getInstance supplies.
     */
    public DOMImplementation getImplementation()
    { return DOMImplementationImpl.getInstance(); }
    public Element getDocumentElement()
    { throwUnsupported(); return null;}
    /**
     * Document factory stubs: creating nodes through these DOM methods throws unless a subclass
     * overrides them.
     */
    public Element createElement(String tagName) throws DOMException 
    { throwUnsupported(); return null;} 
    public DocumentFragment createDocumentFragment()
    { throwUnsupported(); return null; }
    public Text createTextNode(String data)
    { throwUnsupported(); return null; }
    public Comment createComment(String data)
    { throwUnsupported(); return null; }
    public CDATASection createCDATASection(String data)
	throws DOMException 
    { throwUnsupported(); return null; }
    public ProcessingInstruction createProcessingInstruction(String target,
							     String data)
	throws DOMException
    { throwUnsupported(); return null; }        
    public Attr createAttribute(String name) throws DOMException
    { throwUnsupported(); return null; }
    public EntityReference createEntityReference(String name) 
	throws DOMException {throwUnsupported(); return null; }
    public Node importNode(Node importedNode, boolean deep)
	throws DOMException {throwUnsupported(); return null; }        
    public Element createElementNS(String namespaceURI, String qualifiedName)
	throws DOMException {throwUnsupported(); return null; }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
	throws DOMException {throwUnsupported(); return null; }

    /**
     * Throws here; elements register ids with their owner document through registerElement.
     */
    public Element getElementById(String elementId)
    { throwUnsupported(); return null; }


    ///CharacterData

    public void setData(String data) throws DOMException {throwUnsupported();}        
    /**
     * CharacterData stubs: reading a substring and each editing call throw unless overridden.
     */
    public String substringData(int offset, int count)
	throws DOMException {throwUnsupported(); return null; }

    public void appendData(String arg) throws DOMException{throwUnsupported();}
    public void insertData(int offset, String arg) throws DOMException{throwUnsupported();}
    public void deleteData(int offset, int count) throws DOMException{throwUnsupported();}
    public void replaceData(int offset, int count, String arg)
	throws DOMException{throwUnsupported();}        
    public Text splitText(int offset) throws DOMException {
        throwUnsupported();
        return null;
    }

    /// DOM Level 3

    public String getBaseURI() { throwUnsupported(); return null; }
    /**
     * DOM Level 3 stubs throw, including isSameNode, isEqualNode and getTextContent, so callers
     * cannot rely on them for comparison or text.
     */
    public short compareDocumentPosition(Node other) { throwUnsupported(); return 0; }
    public String getTextContent() { throwUnsupported(); return null; }
    public void setTextContent(String textContent) { throwUnsupported(); }
    public boolean isSameNode(Node other) { throwUnsupported(); return false; }
    public String lookupPrefix(String namespaceURI) { throwUnsupported(); return null; }
    public boolean isDefaultNamespace(String namespaceURI) { throwUnsupported(); return false; }
    public String lookupNamespaceURI(String prefix) { throwUnsupported(); return null; }
    public boolean isEqualNode(Node arg) { throwUnsupported(); return false; }
    public Object getFeature(String feature, String version) { throwUnsupported(); return null; }
    public Object setUserData(String key, Object data, UserDataHandler handler)
    { throwUnsupported(); return null; }
    public Object getUserData(String key) { throwUnsupported(); return null; }
    public TypeInfo getSchemaTypeInfo() { throwUnsupported(); return null; }
    public void setIdAttribute(String name, boolean isId) { throwUnsupported(); }
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
    { throwUnsupported(); }
    public void setIdAttributeNode(Attr idAttr, boolean isId) { throwUnsupported(); }
    public boolean isId() { throwUnsupported(); return false; }
    public String getInputEncoding() { throwUnsupported(); return null; }
    public String getXmlEncoding() { throwUnsupported(); return null; }
    public boolean getXmlStandalone() { throwUnsupported(); return false; }
    public void setXmlStandalone(boolean xmlStandalone) { throwUnsupported(); }
    public String getXmlVersion() { throwUnsupported(); return null; }
    public void setXmlVersion(String xmlVersion) { throwUnsupported(); }
    public boolean getStrictErrorChecking() { throwUnsupported(); return false; }
    public void setStrictErrorChecking(boolean strictErrorChecking) { throwUnsupported(); }
    public String getDocumentURI() { throwUnsupported(); return null; }
    public void setDocumentURI(String documentURI) { throwUnsupported(); }
    public Node adoptNode(Node source) { throwUnsupported(); return null; }
    public DOMConfiguration getDomConfig() { throwUnsupported(); return null; }
    public void normalizeDocument() { throwUnsupported(); }
    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
    { throwUnsupported(); return null; }
    public boolean isElementContentWhitespace() { throwUnsupported(); return false; }
    public String getWholeText() { throwUnsupported(); return null; }
    public Text replaceWholeText(String content) { throwUnsupported(); return null; }

    /**
     * Returns null, so a node without an override has no XPath parent; SiblingNode returns its
     * parent field.
     */
    public XNode xparent(){ return null;}

    //unsupported
    public XNodeIterator xsiblings(final long elementSignature,
                                final boolean reverse,
                                final boolean checkParent)
    {
        // Throws, unlike xparent and xdocument, which return null; SiblingNode supplies the real
        // sibling axes.
        throw new  IllegalStateException("Not Supported!");}

    /**
     * Returns null by default; SiblingNode returns its owner document.
     */
    public XNode xdocument(){return null;}
}
