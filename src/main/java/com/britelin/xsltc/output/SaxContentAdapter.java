/*
 * Feeds SAX parse events into a ResultHandler. Character data, element starts and ends, and
 * processing instructions are passed on, with any TransformerException wrapped in a SAXException.
 * Document, prefix-mapping, ignorable-whitespace, locator and skipped-entity events are dropped.
 * startElement splits each element and attribute name into prefix and local part, turns an empty
 * namespace URI into null, and sends the attributes through addAttribute right after the element
 * start.
 */
package com.britelin.xsltc.output;

import com.britelin.util.dom.QName;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SaxContentAdapter implements ContentHandler
{
	final ResultHandler resultHandler;
	
	public SaxContentAdapter(ResultHandler resultHandler)
	{
		this.resultHandler = resultHandler;
	}
	public void characters(char[] ac, int start, int count)
	throws SAXException
	{
		try {
			resultHandler.characters(ac, start, count);
		} catch (javax.xml.transform.TransformerException e) {
			throw new SAXException(e);
		}
	}
	public void endDocument()
	throws SAXException
	{
	}
	public void endElement(String namespaceUri, String localPart, String qName)
	throws SAXException
	{
		try {
			resultHandler.endElement();
		} catch (javax.xml.transform.TransformerException e) {
			throw new SAXException(e);
		}
	}
	public void endPrefixMapping(String prefix)
	throws SAXException
	{
	}
	public void ignorableWhitespace(char[] ac, int start, int count)
	throws SAXException
	{
	}
	public void processingInstruction(String target, String data)
	throws SAXException
	{
		try {
			resultHandler.emitPi(target, data);
		} catch (javax.xml.transform.TransformerException e) {
			throw new SAXException(e);
		}
	}
	public void setDocumentLocator(Locator locator)
	{
	}
	public void skippedEntity(String name)
	throws SAXException
	{
	}
	public void startDocument()
	throws SAXException
	{
	}
	public void startElement(String namespaceUri, String localPart, String qName, Attributes attributes)
	throws SAXException
	{
		String prefix, lpart;
		
		// An empty namespace URI means no namespace and is passed on as null.
		if (namespaceUri != null && namespaceUri.length() == 0)
			namespaceUri = null;
		
		// Compares references, not text: when the parser hands over the very same String for local
		// and qualified name, the name is taken as unprefixed. Otherwise the prefix and local name
		// come from the QName built from the qualified name, even when the two strings are equal
		// but distinct objects.
		if (localPart != qName) {
			QName n = QName.get(qName);
			prefix = n.prefix;
			localPart = n.localName;
		} else {
			prefix = null;
			// Interned so that equal local names share one String instance.
			localPart = localPart.intern();
		}
		try {
			resultHandler.startElement(namespaceUri, prefix, localPart);
		} catch (javax.xml.transform.TransformerException e) {
			throw new SAXException(e);
		}
		// Attributes are added only after startElement has been sent, and the same prefix/local
		// logic is applied to each; lpart is reused below to carry the value.
		for (int i=0, n=attributes.getLength(); i<n; i++) {
			String uri = attributes.getURI(i);
			if (uri != null && uri.length()==0)
				uri = null;
			lpart = attributes.getLocalName(i);
			qName = attributes.getQName(i);
			if (lpart != qName) {
				QName q = QName.get(qName);
				prefix = q.prefix;
				localPart = q.localName;
			} else {
				prefix = null;
				localPart = lpart.intern();
			}
			lpart = attributes.getValue(i);
			resultHandler.addAttribute(uri, prefix, localPart, lpart);
		}
	}
	public void startPrefixMapping(String prefix, String uri)
	throws SAXException
	{
	}
}
