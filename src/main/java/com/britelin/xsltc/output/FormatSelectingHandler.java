/*
 * Buffers comments, text, CDATA and processing instructions that come before the first element,
 * then uses that element's local name to choose HTML or XML output. Selection builds a writer
 * handler on the same Writer, copies the output properties into it, and installs it as context.rh,
 * or for XML installs an XmlResultHandler in front of it. The document start is then sent to the
 * new handler, the buffered events are replayed into it, and the element follows. If the document
 * ends with no element, the buffered events go to a plain writer handler instead.
 */
package com.britelin.xsltc.output;

import com.britelin.xpath.XNode;
import com.britelin.xsltc.rt.CompiledXContext;

import java.io.Writer;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

/**
 * Buffers leading events until the first element decides between HTML and
 * XML output.
 */
public final class FormatSelectingHandler extends WriterOutputHandler {
	/**
	 * Its rh field holds the current result handler; this handler counts as undecided while rh
	 * still points to it.
	 */
	CompiledXContext context;
	/**
	 * Each entry is a type letter followed by its text; the list stays null until the first event
	 * is buffered.
	 */
	ArrayList pending;

	public FormatSelectingHandler(CompiledXContext context, ResultHandler next,
			Writer writer, char encodingLimit) {
		super(next, writer, encodingLimit);
		this.context = context;
	}

	/**
	 * A root whose local name is "html", in any case, selects HTML. Any other name gets XML output
	 * behind an XmlResultHandler. Output properties are copied one by one, so a new property must
	 * be added here too.
	 */
	final void selectHandler(String localName) {
		// The namespace is not consulted, so an element named "HTML" or "Html" in any namespace
		// also selects HTML.
		boolean isHtml = "html".equalsIgnoreCase(localName);
		WriterOutputHandler target = isHtml ? new HtmlOutputHandler(next,
				writer, encodingLimit) : new WriterOutputHandler(next, writer,
				encodingLimit);
		target.version = version;
		target.indent = indent;
		target.encoding = encoding;
		target.publicId = publicId;
		target.systemId = systemId;
		target.omitXmlDecl = omitXmlDecl;
		target.standalone = standalone;
		if (isHtml) {
			context.rh = target;
		} else {
			context.rh = new XmlResultHandler(context, target);
		}
	}


	public void startElement(String namespace, String prefix,
			String localName) throws TransformerException {
		// Once rh has been replaced, this handler is out of the chain and a later call here writes
		// nothing.
		if(context.rh != this) return;
		selectHandler(localName);
		// For XML this writes the declaration unless omitXmlDecl is set; the XmlResultHandler
		// buffers the replayed events again until its startElement, so a doctype lands between the
		// declaration and those events.
		context.rh.processStartDocument();
		if (pending != null) {
			replayEvents(context.rh);
		}
		context.rh.startElement(namespace, prefix, localName);
	}

	/**
	 * Selects like startElement, for an element that is copied.
	 */
	protected void copyElement(XNode sourceNode) throws TransformerException {
		selectHandler(sourceNode.xLocalName());
		context.rh.processStartDocument();
		if (pending != null) {
			replayEvents(context.rh);
		}
		context.rh.copyElement(sourceNode);
	}


	private void replayEvents(ResultHandler handler) throws TransformerException {
		for (int i = 0; i < pending.size(); ++i) {
			String s = pending.get(i).toString();
			String value = s.substring(1);
			switch (s.charAt(0)) {
			case 'c':
				handler.comment(value);
				break;
			case 'd':
				handler.rawCharacters(value);
				break;
			case 'e':
				handler.characters(value);
				break;
			case 'f':
				handler.cdata(value);
				break;
			case 'g':
				// the following 'h' entry holds the instruction's data
				handler.pi(value, pending.get(++i).toString().substring(1));
				break;
			default:
			}
		}
		// Clearing the list stops processEndDocument from replaying the same events a second time.
		pending = null;
	}

	void bufferEvent(char type, String str) {
		if (pending == null) {
			pending = new ArrayList(4);
		}
		pending.add(new StringBuffer().append(type).append(str).toString());
	}

	public void comment(String value) throws TransformerException {
		bufferEvent('c', value);
	}

	public void characters(String text) throws TransformerException {
		bufferEvent('e', text);
	}

	public void characters(char[] cc, int ofs, int len)
			throws TransformerException {

		bufferEvent('e', new String(cc, ofs, len));
	}

	public void characters(String s, char c) throws TransformerException {
		characters(s);
	}

	public void rawCharacters(String text) throws TransformerException {
		bufferEvent('d', text);
	}

	public void cdata(String text) throws TransformerException {
		bufferEvent('f', text);
	}

	public void pi(String target, String data) throws TransformerException {
		bufferEvent('g', target);
		bufferEvent('h', data);
	}

	public void processEndDocument() throws TransformerException {
		if (pending != null) {
			// No element arrived, so no format was chosen; the events go out with no declaration
			// or doctype through a handler whose next is null.
			ResultHandler target = new WriterOutputHandler(null, writer,encodingLimit);
			target.processStartDocument();
			replayEvents(target);
			target.processEndDocument();
		}
	}
}
