/*
 * Serializes result events as XML text to a Writer through a fixed 4096-char buffer. The write
 * helpers check for room before storing and flush the buffer to the Writer when needed. The
 * escaping helpers write entities straight into the buffer and turn characters above encodingLimit
 * into decimal character references. The emit methods build tags, text, comments, CDATA and
 * processing instructions from these helpers, push each element's name at its start and pop it for
 * the end tag, and track indentation when indent is set; processEndDocument flushes the buffer and
 * then the Writer.
 */
package com.britelin.xsltc.output;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.TransformerException;

public class WriterOutputHandler extends ResultHandler {
	static final int BUFFER_SIZE = 4096;
	/**
	 * Each write helper flushes when fewer chars than it stores remain free: at bufferPos 4095
	 * writeChar still fits, while writeCharPair flushes first.
	 */
	static final int SAFE_LIMIT_ONE = BUFFER_SIZE - 1;
	static final int SAFE_LIMIT_TWO = BUFFER_SIZE - 2;
	static final int SAFE_LIMIT_THREE = BUFFER_SIZE - 3;
	// leaves room for the longest numeric character reference
	static final int SAFE_LIMIT_FLUSH = BUFFER_SIZE - 10;

	final char[] buffer = new char[BUFFER_SIZE];
	int bufferPos = 0;

	// characters above this value are written as numeric character references
	final char encodingLimit;
	final Writer writer;

	public String version;
	public boolean indent;
	public String encoding;
	public String publicId;
	public String systemId;
	public boolean omitXmlDecl;
	public String standalone;

	/**
	 * indentLevel counts the open elements while indenting; pendingIndent tells whether the next
	 * tag should start on a new line.
	 */
	int indentLevel;
	boolean pendingIndent;
	static final char[] LT_ENTITY = "&lt;".toCharArray();
	static final char[] AMP_ENTITY = "&amp;".toCharArray();
	static final char[] NEWLINE_INDENT = "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
			.toCharArray();

	/**
	 * Set and cleared by the disable and enable output-escaping processing instructions in emitPi.
	 */
	boolean escapingDisabled;

	public WriterOutputHandler(ResultHandler next, Writer writer,
			char encodingLimit) {
		super(next);
		this.writer = writer;
		this.encodingLimit = encodingLimit;
	}

	final void writeChar(char c) throws TransformerException {
		if (bufferPos > SAFE_LIMIT_ONE) {
			flushBuffer();
		}
		buffer[bufferPos++] = c;
	}

	final void writeCharPair(char c1, char c2) throws TransformerException {
		if (bufferPos > SAFE_LIMIT_TWO) {
			flushBuffer();
		}
		buffer[bufferPos++] = c1;
		buffer[bufferPos++] = c2;
	}

	final void writeCharTriple(char c1, char c2, char c3)
			throws TransformerException {
		if (bufferPos > SAFE_LIMIT_THREE) {
			flushBuffer();
		}
		buffer[bufferPos++] = c1;
		buffer[bufferPos++] = c2;
		buffer[bufferPos++] = c3;
	}

	final void writeRawString(String s) throws TransformerException {
		int remaining = s.length();
		// A string that would overflow causes a flush first, so any string of up to BUFFER_SIZE
		// chars lands in the buffer whole.
		if (bufferPos + remaining > BUFFER_SIZE) {
			flushBuffer();
		}
		// A longer string is written straight to the Writer in 4096-char blocks and only its tail
		// is buffered: 9000 chars go out as two blocks of 4096, leaving 808 at the start of the
		// buffer.
		if (remaining > BUFFER_SIZE) {
			int pos = 0;
			do {
				s.getChars(pos, pos + BUFFER_SIZE, buffer, 0);
				try {
					writer.write(buffer, 0, BUFFER_SIZE);
				} catch (IOException ioe) {
					throw new TransformerException(ioe);
				}
				pos += BUFFER_SIZE;
				remaining -= BUFFER_SIZE;
			} while (remaining > BUFFER_SIZE);
			s.getChars(pos, pos + remaining, buffer, 0);
		} else {
			s.getChars(0, remaining, buffer, bufferPos);
		}
		bufferPos += remaining;
	}

	final void writeRawChars(char[] cc, int ofs, int len)
			throws TransformerException {
		if ((bufferPos + len) > BUFFER_SIZE) {
			flushBuffer();
		}
		// The buffer was flushed above, so an array longer than the buffer goes straight to the
		// Writer after the earlier output, keeping the order.
		if (len > BUFFER_SIZE) {
			try {
				writer.write(cc, ofs, len);
			} catch (IOException ioe) {
				throw new TransformerException(ioe);
			}
		} else {
			System.arraycopy(cc, ofs, buffer, bufferPos, len);
			bufferPos += len;
		}
	}

	// replaces the character just stored at pos - 1 with a decimal reference
	static int writeNumericEntity(int c, char[] buf, int pos) {
		buf[pos - 1] = '&';
		buf[pos++] = '#';
		boolean started = false;
		// Divisors from 1000000 cover every code point up to 0x10FFFF, and leading zeros are
		// skipped, so 233 becomes "&#233;".
		for (int divisor = 1000000; divisor > 0; divisor /= 10) {
			if ((c >= divisor) || started) {
				buf[pos++] = (char) (c / divisor + 48);
				c %= divisor;
				started = true;
			}
		}
		buf[pos++] = ';';
		return pos;
	}

	static int writeLtEntity(char[] buf, int pos) {
		buf[pos - 1] = '&';
		buf[pos++] = 'l';
		buf[pos++] = 't';
		buf[pos++] = ';';
		return pos;
	}

	// the '&' itself is already in the buffer
	static int writeAmpEntity(char[] buf, int pos) {
		buf[pos++] = 'a';
		buf[pos++] = 'm';
		buf[pos++] = 'p';
		buf[pos++] = ';';
		return pos;
	}

	/**
	 * As in writeLtEntity, the stored '"' becomes the '&' of the entity.
	 */
	static int writeQuotEntity(char[] buf, int pos) {
		buf[pos - 1] = '&';
		buf[pos++] = 'q';
		buf[pos++] = 'u';
		buf[pos++] = 'o';
		buf[pos++] = 't';
		buf[pos++] = ';';
		return pos;
	}

	final void writeEscapedString(String s) throws TransformerException {
		int remaining = s.length();
		int pos = bufferPos;
		char[] buf = buffer;
		for (int i = 0; i < remaining; ++i) {
			// A char is stored at pos 4086 at most, and a reference adds at most nine more: 0x10FFFF
			// becomes "&#1114111;", whose '&' replaces the stored char, ending at pos 4096.
			if (pos > SAFE_LIMIT_FLUSH) {
				flushChars(pos);
				pos = 0;
			}
			char c = buf[pos++] = s.charAt(i);
			if (c <= encodingLimit) {
				if (c == '<') {
					pos = writeLtEntity(buf, pos);
				} else if (c == '&') {
					pos = writeAmpEntity(buf, pos);
				}
			} else {
				// a surrogate pair is one character and gets one reference
				int cp = s.codePointAt(i);
				i += Character.charCount(cp) - 1;
				pos = writeNumericEntity(cp, buf, pos);
			}
		}
		bufferPos = pos;
	}

	final void writeEscapedChars(char[] cc, int ofs, int len)
			throws TransformerException {
		int pos = bufferPos;
		char[] buf = buffer;
		// len becomes the end index, which also bounds codePointAt, so a high surrogate at the end
		// is not paired with a char past the range.
		len += ofs;
		for (int i = ofs; i < len; ++i) {
			if (pos > SAFE_LIMIT_FLUSH) {
				flushChars(pos);
				pos = 0;
			}
			char c = buf[pos++] = cc[i];
			if (c <= encodingLimit) {
				if (c == '<') {
					pos = writeLtEntity(buf, pos);
					continue;
				}
				if (c == '&') {
					pos = writeAmpEntity(buf, pos);
				}
			} else {
				int cp = Character.codePointAt(cc, i, len);
				i += Character.charCount(cp) - 1;
				pos = writeNumericEntity(cp, buf, pos);
			}
		}
		bufferPos = pos;
	}

	final void writeAttrValue(String s) throws TransformerException {
		int remaining = s.length();
		int pos = bufferPos;
		char[] buf = buffer;
		for (int i = 0; i < remaining; ++i) {
			if (pos > SAFE_LIMIT_FLUSH) {
				flushChars(pos);
				pos = 0;
			}
			char c = buf[pos++] = s.charAt(i);
			if (c <= encodingLimit) {
				if (c == '<') {
					pos = writeLtEntity(buf, pos);
					continue;
				}
				if (c == '&') {
					pos = writeAmpEntity(buf, pos);
					continue;
				}
				if (c == '"') {
					pos = writeQuotEntity(buf, pos);
					continue;
				}
			} else {
				int cp = s.codePointAt(i);
				i += Character.charCount(cp) - 1;
				pos = writeNumericEntity(cp, buf, pos);
			}
		}
		bufferPos = pos;
	}

	final void flushBuffer() throws TransformerException {
		if (bufferPos > 0) {
			try {
				writer.write(buffer, 0, bufferPos);
			} catch (IOException ioe) {
				throw new TransformerException(ioe);
			}
			bufferPos = 0;
		}
	}

	/**
	 * Writes the first len chars; callers that keep the position in a local pass it here and store
	 * it back into bufferPos when done.
	 */
	final void flushChars(int len) throws TransformerException {
		if (len > 0) {
			try {
				writer.write(buffer, 0, len);
			} catch (IOException ioe) {
				throw new TransformerException(ioe);
			}
			bufferPos = 0;
		}
	}

	final void writeNewlineIndent() throws TransformerException {
		// Writes a newline and indentLevel tabs, at most 19; at level 3 that is "\n\t\t\t".
		writeRawChars(NEWLINE_INDENT,0, 1 + Math.min(indentLevel,19));
		
	}

	private final void writePrefix(String prefix) throws TransformerException {
		if (prefix != null) {
			writeRawString(prefix);
			writeChar(':');
		}
	}

	// attributes come in groups of four entries; prefix, name and value are used
	private void writeAttributes(String[] attrs, int len)
			throws TransformerException {
		for (int i = 0; i < len; i += 4) {
			writeChar(' ');
			writePrefix(attrs[i + 1]);
			writeRawString(attrs[i + 2]);
			writeCharPair('=', '"');
			writeAttrValue(attrs[i + 3]);
			writeChar('"');
		}
	}

	public void emitStartElement(String namespace, String localName,
			String rawName, String[] attributes, int length)
			throws TransformerException {
		// With indent on, <a><b>x</b></a> comes out as <a>, a newline, a tab, <b>x</b>, a newline,
		// then </a>. The first tag only arms pendingIndent, later tags break the line while it is
		// armed, and text clears it, so the tag after text stays on the same line.
		if (this.indent) {
			if (this.pendingIndent) {
				writeNewlineIndent();
			} else {
				this.pendingIndent = true;
			}
			++this.indentLevel;
		}
		writeChar('<');
		writeRawString(rawName);
		if (length > 0) {
			writeAttributes(attributes, length);
		}
		writeChar('>');
		push(rawName);

	}

	protected void emitElement(String namespace, String localName,
			String rawName, String[] attributes, int length)
			throws TransformerException {
		// An empty element is written as <name/> and leaves both the indent state and the stack
		// unchanged.
		writeChar('<');
		writeRawString(rawName);
		if (length > 0) {
			writeAttributes(attributes, length);
		}
		writeCharPair('/', '>');
	}

	public void emitEndElement() throws TransformerException {
		if (this.indent) {
			// The level is lowered before the newline so the end tag lines up with its start tag.
			--this.indentLevel;
			if (this.pendingIndent) {
				writeNewlineIndent();
			} else {
				this.pendingIndent = true;
			}
		}
		writeCharPair('<', '/');
		// Pops the raw name pushed by emitStartElement, so each start must be matched by exactly
		// one end.
		String name = (String) popObject();
		writeRawString(name);
		writeChar('>');
	}

	/**
	 * Writes nothing here; XmlResultHandler writes the XML declaration and HtmlOutputHandler the
	 * doctype.
	 */
	public void processStartDocument() throws TransformerException {
	}

	public void processEndDocument() throws TransformerException {
		flushBuffer();
		try {
			writer.flush();
		} catch (IOException ioe) {
			throw new TransformerException(ioe);
		}
	}

	public void emitCdata(String data) throws TransformerException {
		writeRawString("<![CDATA[");
		writeRawString(data);
		writeCharTriple(']', ']', '>');
		if (this.indent) {
			this.pendingIndent = false;
		}
	}

	public void emitComment(String comment) throws TransformerException {
		writeRawString("<!--");
		writeRawString(comment);
		writeCharTriple('-', '-', '>');
		if (this.indent) {
			this.pendingIndent = false;
		}
	}

	public void emitPi(String target, String data) throws TransformerException {
		// These are the JAXP output-escaping instruction names; they toggle escapingDisabled and
		// produce no output.
		if ("javax.xml.transform.enable-output-escaping".equals(target)) {
			escapingDisabled = false;
		} else if ("javax.xml.transform.disable-output-escaping".equals(target)) {
			escapingDisabled = true;
		} else {
			writeCharPair('<', '?');
			writeRawString(target);
			writeChar(' ');
			writeRawString(data);
			writeCharPair('?', '>');
		}
	}

	protected void emitCharacters(String s) throws TransformerException {
		if (escapingDisabled) {
			writeRawString(s);
		} else {
			writeEscapedString(s);
		}
		if (this.indent) {
			this.pendingIndent = false;
		}
	}

	protected void emitCharArray(char[] cc, int ofs, int len)
			throws TransformerException {
		if (escapingDisabled) {
			writeRawChars(cc, ofs, len);
		} else {
			writeEscapedChars(cc, ofs, len);
		}
		if (this.indent) {
			this.pendingIndent = false;
		}
	}

	protected void emitCharacter(String s, char c) throws TransformerException {
		// The text is escaped only when escaping is on and c lies above encodingLimit; otherwise
		// it is written as is.
		if (!(escapingDisabled) && c > encodingLimit) {
			writeEscapedString(s);
		} else {
			writeRawString(s);
		}
		if (this.indent) {
			this.pendingIndent = false;
		}
	}

	protected final void emitRawCharacters(String s)
			throws TransformerException {
		writeRawString(s);
		if (this.indent) {
			this.pendingIndent = false;
		}
	}
}
