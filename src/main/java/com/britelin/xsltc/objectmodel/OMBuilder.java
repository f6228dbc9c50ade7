/*
 * Builds an in-memory tree from SAX content, lexical and DTD events, rooted at the DocumentRoot
 * that getRoot returns. current tracks the element being filled. Character data is buffered in
 * pendingText and flushed before an element, comment or processing instruction is added and before
 * an element ends, so adjacent text events merge into one TextNode. Whitespace handling is decided
 * per element from xml:space and the WhitespaceStripChecker; the parent's settings are saved on
 * wsStack in startElement and restored in endElement, so start and end events must nest properly.
 */
package com.britelin.xsltc.objectmodel;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.dom.QName;
import com.britelin.xpath.XNode;
import com.britelin.xsltc.WhitespaceStripChecker;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class OMBuilder extends DefaultHandler
  implements DeclHandler, DTDHandler, LexicalHandler {
					
  private WhitespaceStripChecker whitespaceChecker;

  protected ParentNode current = null;

  private DocumentRoot document;

  private boolean inCData = false;
    
  private boolean inDTD = false;
    
  private boolean stripWhitespace = false;
    
  private boolean xmlSpacePreserve = false;

  private BooleanStack wsStack = new BooleanStack();
    
  final void appendToCurrent (Node x) throws SAXException
  {
    current.appendChild ( x );
  }

  /**
   * The root is both the document and the first current node, so top-level nodes attach to it; a
   * null checker falls back to DEFAULT_CHECKER.
   */
  public OMBuilder(WhitespaceStripChecker checker, boolean skipComments) {
    current  = document = new DocumentRoot();
    whitespaceChecker = checker == null ? DEFAULT_CHECKER : checker;
    this.skipComments = skipComments;
  }
    
  public XNode getRoot() {
    return document;
  }

  public void setDocumentLocator(Locator locator) {
  }
    
  public void startDocument() throws SAXException {
    inDTD = false;
    document.order = 1;
  }
    
  /**
   * Trailing text is flushed first, so the root signature is computed after all children exist.
   */
  public void endDocument() throws SAXException {
    flushPendingText();
    document.finish();
    document.refreshSignature();
  }

  public void startElement(String uri, String localname, String qname,
			   Attributes attrs) throws SAXException {
    flushPendingText();
    ExpandedName ename;
    String prefix = null;
    // Without a namespace URI the whole qualified name becomes the local name and no prefix is
    // kept.
    if(null == uri || 0 == uri.length()) {
      ename = ExpandedName.get(null,qname);
    } else {
      // Identity comparison: only the very same string instance skips the QName split.
      if(qname == localname)
	ename = ExpandedName.get(uri,localname);
      else {
	QName q = QName.get(qname);
	prefix = q.prefix;
	ename = ExpandedName.get(uri,q.localName);
      }
    }
    ElementNode ele = new ElementNode(document,ename,prefix);
    // Numbering at creation fixes document order, and appendChild leaves a nonzero order
    // unchanged.
    ele.order = ++ document .count;
    // Saves the parent's xml:space state before this element's attributes can change it;
    // endElement pops it second.
    wsStack.push(xmlSpacePreserve);
    int nAttrs = attrs.getLength();
    if(0 != nAttrs)
      {
	for(int i=0;i<nAttrs;++i)
	  {
	    if((attrs.getType(i)).equals("ID"))
	      {
		document.registerId(attrs.getValue(i),ele);
	      }
	    String attributeUri = attrs.getURI(i);
	    if (attributeUri != null && attributeUri.length() == 0)
	      // An empty namespace URI is stored as null.
	      attributeUri = null; 
	    String value = attrs.getValue(i);

	    // Handle namespace processing for the attribute
	    String name = attrs.getLocalName(i);
	    String qualifiedName = attrs.getQName(i);
	    String attributePrefix;
	    if (name == qualifiedName) 
	      attributePrefix = null; // Namespace processing is off or no prefix
	    else {
	      // Split the name into prefix and local parts.
	      QName q = QName.get(qualifiedName);
	      attributePrefix = q.prefix;
	      name = q.localName;
	    }
	    if (attributePrefix != null)
	      {
		// The prefix checks compare by identity, so they match only interned strings, such as
		// names from a parser that interns them.
		if (attributePrefix == "xmlns")	{
		  // Prefixed namespace declaration
		  attributeUri="http://www.w3.org/2000/xmlns/";
		} else if(attributePrefix == "xml") {
		  //The prefixed xml name has a specific meaning in Namespaces
		  attributeUri = "http://www.w3.org/XML/1998/namespace";
		  if(name == "space")
		    {
		      // Any value other than preserve, such as default, turns preservation off for this
		      // element and its descendants.
		      xmlSpacePreserve =
			"preserve".equalsIgnoreCase(value);
		    }
		}
	      }
	    // Default namespace declaration without a prefix
	    else if ("xmlns".equals(name))
	      {
		attributeUri="http://www.w3.org/2000/xmlns/";
	      }
		
	    ele.addAttribute(ExpandedName.get(attributeUri,name),attributePrefix,
			     attrs.getValue(i));
		
	  }
      }
    // Second push, and so popped first in endElement: the parent's strip flag.
    wsStack.push(stripWhitespace);
    // xml:space="preserve" overrides the checker; otherwise the element's expanded name decides.
    if(xmlSpacePreserve)
      stripWhitespace = false;
    else
      stripWhitespace = whitespaceChecker.shouldStripWS(ename);
    appendToCurrent(ele);
    current = ele;
  }

  public void endElement (String uri, String localname, String qname)
    throws SAXException {
    flushPendingText();
    // Pending text was flushed just above, so the signature covers every child before current
    // moves up to the parent.
    current.refreshSignature();
    current = current.parent;
    
    // Pops in the reverse order of the two pushes in startElement.
    stripWhitespace = wsStack.pop();
    xmlSpacePreserve = wsStack.pop();
  }

  public void startCDATA() throws SAXException {
    inCData = true;
  }

  public void endCDATA() throws SAXException {
    inCData = false;
  }
    
  public void characters(char ch[], int start, int length)
    throws SAXException {
    if(inDTD) return;
        
    appendText(ch, start, length);
  }

  public void ignorableWhitespace(char ch[], int start, int length)
    throws SAXException {
    if(inDTD) return;
    // Ignorable whitespace is dropped at once when stripping; ordinary characters go to the buffer
    // and are judged at flush time.
    if(stripWhitespace) return;
    appendText(ch, start, length);
  }

  public void processingInstruction(String target, String data)
    throws SAXException {
    // skipComments also suppresses processing instructions.
    if(skipComments) return;
    flushPendingText();
    ProcessingInstructionNode n = new ProcessingInstructionNode(document,target,data);
    appendToCurrent(n);
  }
    
  private boolean skipComments;

  public void comment(char ch[],  int start,  int length)
    throws SAXException {
    if(skipComments) return;
    if(inDTD) return;
    flushPendingText();
    CommentNode n = new CommentNode(document,ch,start,length);
    appendToCurrent(n);
  }

  public void startEntity(String name) throws SAXException {           
    // Do nothing 
  }

  public void endEntity(String name) throws SAXException {             
    // Do nothing
  }

  public void startDTD(String name, String publicId, String systemId)
    throws SAXException {
    inDTD = true;

    if (document instanceof DocumentRoot)
      {
	DocTypeNode n = new DocTypeNode(document,name,publicId,systemId);
	document.setDoctype(n);
      }
  }

  public void endDTD() throws SAXException {
    inDTD = false;
  }

  public void startPrefixMapping(String prefix, String uri)
    throws SAXException {}

  public void endPrefixMapping(String prefix) throws SAXException {}

  public void skippedEntity(String name) throws SAXException {
  }

  public void elementDecl(String name, String model) throws SAXException {}

  public void attributeDecl(String eName, String aName, String type, String valueDefault, String value) throws SAXException {}

  public void internalEntityDecl(String name, String value) throws SAXException {}

  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {}

  public void notationDecl(String name, String publicId, String systemId) throws SAXException {}

  /**
   * Relies on startDTD having set the doctype; the entity goes into its table keyed by node name.
   */
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    EntityNode entity = new EntityNode(name,notationName,publicId,systemId);
    document.getDoctype().getEntities().setNamedItem(entity);
  }

  TextNode pendingText = null;
    
  void flushPendingText() throws SAXException {
    if(pendingText != null) {
      // Flushes run before startElement changes stripWhitespace and before endElement restores it,
      // so text is judged by the setting of the element that contains it; whitespace-only text is
      // discarded when stripping.
      if(!stripWhitespace || !pendingText.isWhitespace())
	appendToCurrent (pendingText);
      pendingText = null;
    }
  }

  /**
   * The first event creates the node and later ones extend it, so text split over several
   * characters calls, for example around a CDATA section, becomes one TextNode.
   */
  private void appendText(char[] ch, int start, int length)
    throws SAXException {
    if(pendingText == null)
      pendingText = new TextNode(document,ch,start,length);
    else
      pendingText.appendChars(ch,start,length);
  }

  static {
    new ModelInitializer();
  }
    
  static final WhitespaceStripChecker DEFAULT_CHECKER =
    new WhitespaceStripChecker ();
}
