/*
 * Stands in front of an XML WriterOutputHandler until the first element. It writes the XML
 * declaration at document start, buffers comments, text, CDATA and processing instructions, and on
 * the first element writes a doctype when a systemId is set. It then installs the target as
 * context.rh so later events reach it directly, replays the buffered events and forwards the
 * element. If events are buffered but no element arrives, the end of the document replays them and
 * flushes.
 */
package com.britelin.xsltc.output;

import com.britelin.xpath.XNode;
import com.britelin.xsltc.rt.CompiledXContext;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

public final class XmlResultHandler extends ResultHandler {
	CompiledXContext context;
	WriterOutputHandler target;
	// events seen before the first element, each a type letter followed by its text
	ArrayList pending;

	public XmlResultHandler(CompiledXContext context,
			WriterOutputHandler target) {
		super(target);
		this.context = context;
		this.target = target;
	}

	public void processStartDocument() throws TransformerException {
		// With version unset, encoding "UTF-8" and no standalone, this writes <?xml version="1.0"
		// encoding="UTF-8" ?> followed by a newline.
		if (!target.omitXmlDecl) {
			String version = target.version;
			if (version == null)
				version = "1.0";
			target.writeRawString(new StringBuffer().append("<?xml version=\"")
					.append(version).append("\" ").toString());

			if (target.encoding != null) {
				target.writeRawString(new StringBuffer().append("encoding=\"")
						.append(target.encoding).append("\" ")
						.toString());
			}
			if (target.standalone != null) {
				target.writeRawString(new StringBuffer().append(
						"standalone=\"").append(target.standalone).append(
						"\" ").toString());
			}
			target.writeRawString("?>\n");
		}
	}

	private final void writeDoctype(String prefix, String localName)
			throws TransformerException {
		// The doctype names the root by its qualified name; with a publicId both identifiers
		// follow PUBLIC, otherwise the systemId follows SYSTEM.
		target.writeRawString(new StringBuffer().append("<!DOCTYPE ").append(
				ResultHandler.qname(prefix, localName)).toString());

		if (target.publicId != null) {
			target.writeRawString(new StringBuffer().append(" PUBLIC \"")
					.append(target.publicId).append("\" \"").append(
							target.systemId).append("\"").toString());
		} else {
			target.writeRawString(new StringBuffer().append(" SYSTEM \"")
					.append(target.systemId).append("\"").toString());
		}
		target.writeCharPair('>', '\n');
		// Clearing systemId keeps the doctype from being written a second time.
		target.systemId = null;
	}

	public void startElement(String namespace, String prefix,
			String localName) throws TransformerException {
		// The doctype goes before the replayed events, so leading comments and instructions follow
		// it.
		if (target.systemId != null) {
			writeDoctype(prefix, localName);
		}
		// Installing the target takes this handler out of the chain for every later event.
		context.rh = target;
		if (pending != null) {
			replayEvents(target);
		}
		target.startElement(namespace, prefix, localName);
	}

	protected void copyElement(XNode sourceNode) throws TransformerException {
		if (target.systemId != null) {
			writeDoctype(sourceNode.xPrefix(), sourceNode.xLocalName());
		}
		context.rh = target;
		if (pending != null) {
			replayEvents(target);
		}
		target.copyElement(sourceNode);
	}


	void bufferEvent(char type, String data) {
		if (pending == null) {
			pending = new ArrayList(4);
		}
		pending.add(new StringBuffer().append(type).append(data).toString());
	}

	public void comment(String text) throws TransformerException {
		bufferEvent('c', text);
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
			// pending is non-null here only if no element has replayed it; the target's
			// processStartDocument writes nothing, so any declaration came from the earlier call
			// on this handler.
			target.processStartDocument();
			replayEvents(target);
			target.processEndDocument();
		}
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
		pending = null;
	}
}
