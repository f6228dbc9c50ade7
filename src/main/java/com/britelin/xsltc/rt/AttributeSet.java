/*
 * Collects attributes in insertion order into a flat String array, with four slots per attribute
 * (namespace URI, prefix, local name, value). Element starts and ends are ignored. copyTo replays
 * the attributes into another ResultHandler.
 */
package com.britelin.xsltc.rt;

import com.britelin.xsltc.output.ResultHandler;

import javax.xml.transform.TransformerException;

public final class AttributeSet extends ResultHandler
{
	String[] attData;
	int pos;
	public AttributeSet(ResultHandler parent, int maxAttr)
	{
		super(parent);
		attData = new String[maxAttr];
	}
	public void startElement(String namespaceUri, String localPart, String qName) throws TransformerException {}
	public void endElement() throws TransformerException{}
	public void addAttribute(String namespaceUri, String prefix, String localPart, String value) {
		// When the array is full, grow adds room for exactly one more attribute.
		if (pos == attData.length) grow();
		attData[ pos++ ] = namespaceUri;
		attData[ pos++ ] = prefix;
		attData[ pos++ ] = localPart;
		attData[ pos++ ] = value;
	}
	public void addAttribute(String localPart, String value) {
		if (pos == attData.length) grow();
		// An attribute given only by its local name stores null for namespace and prefix.
		attData[ pos++ ] = null;
		attData[ pos++ ] = null;
		attData[ pos++ ] = localPart;
		attData[ pos++ ] = value;
	}
	private void grow() {
		String[] newData = new String[attData.length+4];
		System.arraycopy(attData, 0, newData, 0, attData.length);
		attData = newData;
	}
	public void copyTo(ResultHandler h) {
		for (int i=0; i<pos;) {
			h.addAttribute(attData[i++], attData[i++], attData[i++], attData[i++]);
		}
	}
}
