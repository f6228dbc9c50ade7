/*
 * Collects the text of a result into one string while dropping elements, attributes, comments and
 * appended nodes, and returns it through toString. Raw text and escaped text are treated alike.
 */
package com.britelin.xsltc.output;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class TextCollectingHandler extends ResultHandler {
	String text;
	StringBuffer textBuffer;

	public TextCollectingHandler(ResultHandler next) {
		super(next);
	}

	public void startElement(String namespace, String prefix, String localName)
			throws TransformerException {
	}

	public void endElement() throws TransformerException {
	}

	/**
	 * The first piece is kept as a String, and a buffer is made only when a second piece arrives,
	 * so a single text event needs no copy.
	 */
	public void characters(String text) throws TransformerException {
		if (this.text == null) {
			this.text = text;
		} else if (textBuffer == null) {
			textBuffer = new StringBuffer(new StringBuffer().append(this.text)
					.append(text).toString());
		} else {
			textBuffer.append(text);
		}
	}

	public void characters(char[] ch, int start, int length)
			throws TransformerException {
		if (this.text == null) {
			this.text = new String(ch, start, length);
		} else {
			if (textBuffer == null) {
				textBuffer = new StringBuffer(this.text);
				textBuffer.append(ch, start, length);
			} else {
				textBuffer.append(ch, start, length);
			}
		}
	}

	public void characters(String s, char c) throws TransformerException {
		characters(s);
	}

	public void rawCharacters(String s) throws TransformerException {
		characters(s);
	}

	public void addAttribute(String namespace, String prefix,
			String localName, String value) {
	}

	public void addAttribute(String name, String value) {
	}

	public void comment(String value) throws TransformerException {
	}

	public void appendNode(Node node) throws TransformerException {
	}

	/**
	 * When the buffer exists it holds all the text; with no text at all the result is the empty
	 * string.
	 */
	public String toString() {
		if (this.textBuffer != null) {
			return this.textBuffer.toString();

		} else if (this.text == null) {
			return "";
		} else {
			return this.text;
		}
	}
}
