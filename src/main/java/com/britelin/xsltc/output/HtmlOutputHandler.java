/*
 * Writes HTML for elements without a namespace and passes namespaced elements to the XML writing
 * in WriterOutputHandler. HTML elements get lowercase names, attribute values escaped by HTML
 * rules, no end tag for void elements, and unescaped text inside script and style. When an
 * encoding is set, a Content-Type meta tag follows the head start tag. Each start pushes its
 * namespace last, so emitEndElement pops it first to learn which path wrote the element; the
 * document may open with an HTML doctype and ends with a newline before the final flush.
 */
package com.britelin.xsltc.output;

import com.britelin.jaxp.Serializer;

import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

public final class HtmlOutputHandler extends WriterOutputHandler {
	Serializer serializer;
	/**
	 * Used as a set of lowercase names; the values are ignored.
	 */
	static final HashMap voidElements = new HashMap();
	static {
		StringTokenizer stringTokenizer = new StringTokenizer(
				"area,base,basefont,br,col,frame,hr,img,input,isindex,link,meta,param",
				",");
		while (stringTokenizer.hasMoreTokens()) {
			voidElements.put(stringTokenizer.nextToken(), "");
		}
	}
	// inside script and style elements text is written unescaped
	boolean rawTextMode;
	/**
	 * With encoding "UTF-8" this writes <meta http-equiv="Content-Type" content="text/html;
	 * charset=UTF-8">; with no encoding it writes nothing.
	 */
	private void writeContentTypeMeta() throws TransformerException {
		if (encoding != null) {
			writeRawString("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
			writeRawString(encoding);
			writeRawString("\">");
		}
	}

	public HtmlOutputHandler(ResultHandler next, Writer writer, char encodingLimit) {
		super(next,writer,encodingLimit);
	}

	public void processEndDocument() throws TransformerException {
		writeChar('\n');
		super.processEndDocument();
	}

	/**
	 * Unlike writeAttrValue, '<' is left as is; only '"', '&' and characters above encodingLimit
	 * are escaped.
	 */
	final void writeHtmlAttrValue(String s) throws TransformerException {
		int len = s.length();
		int pos = bufferPos;
		char[] buf = buffer;
		for (int i = 0; i < len; ++i) {
			if (pos > SAFE_LIMIT_FLUSH) {
				flushChars(pos);
				pos = 0;
			}
			char c = buf[pos++] = s.charAt(i);
			if (c <= encodingLimit) {
				if (c == '"') {
					pos = writeQuotEntity(buf, pos);
				} else if (c == '&') {
					// an '&' directly followed by '{' is written as is
					if (!(((i + 1) < len) && (s.charAt(i + 1) == '{'))) {
						pos = writeAmpEntity(buf, pos);
					}
				}
			} else {
				int cp = s.codePointAt(i);
				i += Character.charCount(cp) - 1;
				pos = writeNumericEntity(cp, buf, pos);
			}
		}
		bufferPos = pos;
	}

	// interned so that element names can be compared with ==
	static String toLowerCaseIntern(String s) {
		// When toLowerCase hands back the argument itself, it is returned as passed; otherwise the
		// lowercase copy is interned. The callers' == tests against "head", "script" and "style"
		// match only interned strings.
		String lc = s.toLowerCase(Locale.US);
		if (lc != s) {
			return lc.intern();
		}
		return s;
	}

	private void writeHtmlAttributes(String[] attrs, int len)
			throws TransformerException {
		// Entries come in groups of four; only the name and value are written, so an attribute's
		// prefix is dropped.
		for (int i = 0; i < len; i += 4) {
			writeChar(' ');
			writeRawString(attrs[i + 2]);
			writeCharPair('=', '"');
			writeHtmlAttrValue(attrs[i + 3]);
			writeChar('"');
		}
	}

	public void emitStartElement(String namespace, String localName,
			String rawName, String[] attributes, int length)
			throws TransformerException {
		if (namespace != null) {
			super.emitStartElement(namespace, localName, rawName, attributes,
					length);
		} else {
			writeChar('<');
			localName = toLowerCaseIntern(localName);
			writeRawString(localName);
			if (length > 0) {
				writeHtmlAttributes(attributes, length);
			}
			writeChar('>');
			// A head gets the meta tag right after its start tag and leaves rawTextMode as it was;
			// any other element sets it to whether the name is script or style, so a tag nested
			// inside script turns raw text off.
			if ("head" == localName) {
				writeContentTypeMeta();
			}
			else {
				rawTextMode = ("script" == localName) || ("style" == localName);
			}
			push(localName);
		}
		push(namespace);
	}

	protected void emitElement(String namespace, String localName,
			String rawName, String[] attributes, int length)
			throws TransformerException {
		if (namespace != null) {
			super.emitElement(namespace, localName, rawName, attributes, length);
		} else {
			writeChar('<');
			localName = toLowerCaseIntern(localName);
			writeRawString(localName);
			if (length > 0) {
				writeHtmlAttributes(attributes, length);
			}
			// An empty head is still written with its meta tag and an end tag.
			if ("head" == localName) {
				writeChar('>');
				
				writeContentTypeMeta();
				writeRawString("</head>");
			} else {
				// the element is closed here, so text after it is escaped again
				rawTextMode = false;
				// A void element such as br gets no end tag; any other empty element becomes a
				// start tag followed at once by its end tag, as in <p></p>.
				if (voidElements.containsKey(localName)) {
					writeChar('>');
				} else {
					writeCharTriple('>', '<', '/');
					writeRawString(localName);
					writeChar('>');
				}
			}
		}

	}

	public void emitEndElement() throws TransformerException {
		// The namespace pushed last by emitStartElement is popped first; for a namespaced element
		// the superclass then pops the raw name beneath it.
		String namespace = (String) popObject();
		if (namespace != null) {
			super.emitEndElement();

		} else {
			String localName = (String) popObject();
			if (!voidElements.containsKey(localName)) {
				writeCharPair('<', '/');
				writeRawString(localName);
				writeChar('>');
			}
			rawTextMode = false;
		}
	}

	public void processStartDocument() throws TransformerException {
		// With a publicId, the systemId follows it only when set; with only a systemId, a SYSTEM
		// identifier is written.
		if ((publicId != null) || (systemId != null)) {
			writeRawString("<!DOCTYPE html ");
			if (publicId != null) {
				writeRawString(new StringBuffer().append(" PUBLIC \"").append(
						publicId).append("\" ").toString());

				if (systemId != null) {
					writeRawString(new StringBuffer().append("\"").append(
							systemId).append("\"").toString());

				}
			} else {
				writeRawString(new StringBuffer().append(" SYSTEM \"").append(
						systemId).append("\"").toString());

			}
			writeCharPair('>', '\n');
			systemId = null;
		}
	}

	protected final void emitCharacters(String s) throws TransformerException {
		// Inside script or style the text skips escaping, so a '<' there stays literal.
		if (rawTextMode) {
			super.emitRawCharacters(s);
		} else {
			super.emitCharacters(s);
		}
	}

	protected final void emitCharArray(char[] cc, int ofs, int len)
			throws TransformerException {
		if (rawTextMode) {
			super.writeRawChars(cc, ofs, len);
		} else {
			super.emitCharArray(cc, ofs, len);
		}
	}

	protected void emitCharacter(String s, char c) throws TransformerException {
		if (rawTextMode) {
			super.emitRawCharacters(s);
		} else {
			super.emitCharacter(s, c);
		}
	}
}
