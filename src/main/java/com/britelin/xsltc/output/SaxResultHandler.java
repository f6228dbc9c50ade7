/*
 * Turns the output calls of a ResultHandler into SAX events on a ContentHandler, and wraps every
 * SAXException in a TransformerException. Comments and CDATA boundaries go to an optional
 * LexicalHandler. emitStartElement pushes each open element's qName, local part and namespace URI
 * on the inherited stack, and emitEndElement pops them, so start and end calls must nest.
 * Attributes arrive as a flat String array, four slots per attribute, and reach SAX through one
 * reused SaxAttributes view.
 */
package com.britelin.xsltc.output;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public final class SaxResultHandler extends ResultHandler
{
	final ContentHandler contentHandler;
	final LexicalHandler lexicalHandler;
	/**
	 * One view shared by all elements of this handler: setAttributes rebinds it each time, so a
	 * ContentHandler must read the attributes during its startElement call.
	 */
	final SaxAttributes saxAttributes = new SaxAttributes();
	
	/**
	 * Static, so it is shared by every instance; writeChars locks on it while filling it and
	 * handing it on.
	 */
	static final char[] charBuffer = new char[256];
	
	public SaxResultHandler(ResultHandler parent, ContentHandler contentHandler, LexicalHandler lexicalHandler)
	{
		super(parent);
		this.contentHandler = contentHandler;
		this.lexicalHandler = lexicalHandler;
	}
	public void processStartDocument() throws javax.xml.transform.TransformerException
	{
		try {
			contentHandler.startDocument();
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void processEndDocument() throws javax.xml.transform.TransformerException
	{
		try {
			contentHandler.endDocument();
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void emitStartElement(String namespaceUri, String localPart, String qName, String[] attributes, int n) throws javax.xml.transform.TransformerException
	{
		try {
			// SAX expects an empty string, not null, for no namespace.
			if (namespaceUri == null)
				namespaceUri = "";
			
			saxAttributes.setAttributes(attributes, n);
			contentHandler.startElement(namespaceUri, localPart, qName, saxAttributes);
			// Pushed in reverse of endElement's argument order; Java evaluates the three popObject
			// calls left to right, so they yield namespace URI, local part and qName.
			push(qName);
			push(localPart);
			push(namespaceUri);
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	
	/**
	 * Writes an empty element as an immediate start and end, so nothing is pushed.
	 */
	protected void emitElement(String namespaceUri, String localPart, String qName, String[] attributes, int n) throws javax.xml.transform.TransformerException
	{
		try {
			if (namespaceUri == null)
				namespaceUri = "";
			
			saxAttributes.setAttributes(attributes, n);
			contentHandler.startElement(namespaceUri, localPart, qName, saxAttributes);
			contentHandler.endElement(namespaceUri, localPart, qName);
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void emitEndElement() throws javax.xml.transform.TransformerException
	{
		try {
			contentHandler.endElement((String)popObject(), (String)popObject(), (String)popObject());
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	
	/**
	 * Strings of up to 256 chars are copied into the shared buffer and handed over while the lock
	 * is still held, since another call could overwrite the buffer. A 300-char string gets its own
	 * array from toCharArray instead.
	 */
	private final void writeChars(String chars)
	throws javax.xml.transform.TransformerException
	{
		int length = chars.length();
		try {
			if (length <= 256) {
				synchronized (charBuffer) {
					chars.getChars(0, length, charBuffer, 0);
					contentHandler.characters(charBuffer, 0, length);
				}
			} else {
				contentHandler.characters(chars.toCharArray(), 0, length);
			}
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void emitCdata(String chars) throws javax.xml.transform.TransformerException
	{
		try {
			// Without a LexicalHandler the text still goes out, as plain characters with no CDATA
			// marks.
			if (lexicalHandler != null) lexicalHandler.startCDATA();
			writeChars(chars);
			if (lexicalHandler != null) lexicalHandler.endCDATA();
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void emitComment(String comment) throws javax.xml.transform.TransformerException
	{
		try {
			// Comments are dropped when there is no LexicalHandler.
			if (lexicalHandler != null)
				lexicalHandler.comment(comment.toCharArray(), 0, comment.length());
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	public void emitPi(String target, String data) throws javax.xml.transform.TransformerException
	{
		try {
			contentHandler.processingInstruction(target, data);
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	protected void emitCharacters(String chars) throws javax.xml.transform.TransformerException
	{
		writeChars(chars);
	}
	protected void emitCharArray(char[] chars, int startIndex, int length) throws javax.xml.transform.TransformerException
	{
		try {
			contentHandler.characters(chars, startIndex, length);
		} catch (SAXException e) {
			throw new javax.xml.transform.TransformerException(e);
		}
	}
	protected void emitRawCharacters(String chars) throws javax.xml.transform.TransformerException
	{
		writeChars(chars);
	}
	
	/**
	 * Read-only Attributes view over the flat array: attribute i occupies slots 4i to 4i+3 as
	 * namespace URI, prefix, local name and value, and every type is reported as CDATA.
	 */
	static class SaxAttributes implements Attributes
	{
		String[] data;
		int limit;
		int count;
		
		final void setAttributes(String[] attributes, int n)
		{
			this.data = attributes;
			this.limit = n;
			// n counts slots, so n = 8 gives two attributes; limit keeps the slot bound for
			// getIndex(uri, local).
			this.count = n >> 2;
		}
		public int getIndex(String qName)
		{
			// Rebuilds each qualified name from prefix and local name for the comparison; returns
			// -1 when none matches.
			for (int i=0; i<count; i++)
				if (qName.equals(getQName(i)))
					return i;
			return -1;
		}
		public int getIndex(String namespaceUri, String localPart)
		{
			for (int i=0; i<limit; i+=4)
				if (localPart.equals(data[i+2])) {
					String uri = data[i];
					// A stored null URI matches an empty string, so callers ask for no namespace
					// with ""; a match at slot 8 returns index 2.
					if (uri == null) uri = "";
					if (uri.equals(namespaceUri))
						return i >> 2;
				}
			return -1;
		}
		public int getLength()
		{
			return count;
		}
		public String getLocalName(int index)
		{
			return data[2+(index<<2)];
		}
		public String getQName(int index)
		{
			index = index << 2;
			return ResultHandler.qname(data[1+index], data[2+index]);
		}
		public String getType(int idx)
		{
			return "CDATA";
		}
		public String getType(String qName)
		{
			return "CDATA";
		}
		public String getType(String uri, String localName)
		{
			return "CDATA";
		}
		public String getURI(int index)
		{
			return data[index<<2];
		}
		public String getValue(int index)
		{
			return data[3+(index<<2)];
		}
		public String getValue(String qName)
		{
			int index = getIndex(qName);
			if (index < 0)
				return null;
			else
				return getValue(index);
		}
		public String getValue(String uri, String localName)
		{
			int index = getIndex(uri, localName);
			if (index < 0)
				return null;
			else
				return getValue(index);
		}
	}
}
