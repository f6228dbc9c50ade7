/*
 * Parses JAXP Source objects into document trees with OMBuilder and keeps a process-wide cache of
 * parsed documents. The cache holds them through SoftReferences so the collector can reclaim them
 * under memory pressure. Entries are keyed by URI plus the identity of the whitespace checker, and
 * each access to the map is synchronized on the map. A static initializer prepares one shared
 * namespace-aware, non-validating SAXParserFactory with namespace prefixes reported and external
 * entity and DTD loading switched off where the parser supports it.
 */
package com.britelin.xsltc.rt;

import com.britelin.util.ClassLoading;
import com.britelin.util.logging.Logger;
import com.britelin.xpath.XNode;
import com.britelin.xsltc.WhitespaceStripChecker;
import com.britelin.xsltc.objectmodel.OMBuilder;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class DocServer
{
	static final Logger logger = CompiledTransformer.logger;
	static final HashMap docCache = new HashMap();
	static SAXParserFactory parserFactory;
	static
	{
		// Unless the xsltc.parser system property is "default", a specific factory class is tried
		// first; when that yields null, the JAXP default factory is used.
		if (!"default".equals(System.getProperty("xsltc.parser")))
			parserFactory = (SAXParserFactory) ClassLoading.newInstance("com.bluecast.xml.JAXPSAXParserFactory");
		if (parserFactory == null)
			parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setValidating(false);
		try {
			// A parser that rejects this feature is reported on the console but does not stop
			// class initialization.
			parserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setFactoryFeature("http://xml.org/sax/features/external-general-entities", false);
		setFactoryFeature("http://xml.org/sax/features/external-parameter-entities", false);
		setFactoryFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	/**
	 * Features a parser does not recognise are left at its default.
	 */
	private static void setFactoryFeature(String name, boolean value)
	{
		try {
			parserFactory.setFeature(name, value);
		} catch (Exception ignore) {
		}
	}
	static boolean cacheEnabled = true;
	/**
	 * Does nothing while caching is off; a document with an equal key replaces the earlier entry.
	 */
	public static void registerDocument(CachedDocument doc)
	{
		if (!cacheEnabled) return;
		synchronized (docCache) {
			docCache.put(doc.key, new SoftReference(doc));
		}
	}
	/**
	 * Switched off, parsed documents are neither kept nor served from the cache, which is
	 * cleared.
	 */
	public static void setCacheEnabled(boolean enable)
	{
		synchronized (docCache) {
			cacheEnabled = enable;
			if (!enable) docCache.clear();
		}
	}
	public static boolean isCacheEnabled()
	{
		return cacheEnabled;
	}
	public static CachedDocument getDocument(DocumentKey key)
	{
		// Documents without a URI are never looked up, since DocumentKey.hashCode dereferences
		// uri.
		if (key.uri == null || !cacheEnabled) return null;
		CachedDocument doc;
		synchronized (docCache) {
			SoftReference r = (SoftReference) docCache.get(key);
			// A reference already cleared by the collector counts as a miss.
			doc =(r != null ? (CachedDocument)r.get() : null);
			if (logger.logDebug())
				if (doc == null)
					logger.logDebug("DocServer", "Document not found", key.uri);
				else
					logger.logDebug("DocServer", "Returned Cached Document", key.uri);
		}
		return doc;
	}
	
	static class CachedDocument
	{
		XNode node;
		DocumentKey key;
		
		public CachedDocument(DocumentKey key)
		{
			this.key = key;
		}
		
		/**
		 * When a cached document is finalized, its entry is removed unless the key now maps to
		 * another live document registered since.
		 */
		protected void finalize()
		{
			synchronized (docCache) {
				SoftReference r = (SoftReference) docCache.remove(key);
				if (r.get() != null) // the entry still refers to a live document, so keep it
					docCache.put(key, r);
			}
		}
	}

	/**
	 * Keys are equal only for equal URIs and the same checker object, so one URI parsed under two
	 * whitespace rules gives two entries. The hash uses the URI alone.
	 */
	static final class DocumentKey
	{
		String uri;
		WhitespaceStripChecker checker;
		
		DocumentKey(WhitespaceStripChecker checker, String uri)
		{
			this.checker = checker;
			this.uri = uri;
		}
		public int hashCode()
		{
			return uri.hashCode();
		}
		public boolean equals(Object o)
		{
			if (o instanceof DocumentKey) {
				DocumentKey k = (DocumentKey)o;
				return uri.equals(k.uri) && checker == k.checker;
			} else
				return false;
		}
	}
	
	public static Node getDocument(String systemId, Source source, WhitespaceStripChecker whitespace, boolean skipComments)
	throws SAXException, ParserConfigurationException, IOException
	{
		// A DOM node is returned as is, without the builder, so whitespace stripping and
		// skipComments do not apply to it.
		if (source instanceof DOMSource)
			return ((DOMSource)source).getNode();
		
		// Only stream and SAX sources are parsed; any other Source type is rejected.
		if ( !(source instanceof StreamSource || source instanceof SAXSource)) {
			throw new ParserConfigurationException("Unknown Source Type: " + source);
		}
		OMBuilder builder = new OMBuilder(whitespace, skipComments);
		InputSource isrc = SAXSource.sourceToInputSource(source);
		// The caller's system id is applied only when the source gives no byte or character
		// stream, so the parser then opens the document by that id.
		if (systemId != null && isrc.getByteStream() == null && isrc.getCharacterStream() == null)
			isrc.setSystemId(systemId);

		XMLReader reader = null;
		if (source instanceof SAXSource)
			reader = ((SAXSource)source).getXMLReader();
		long time = System.currentTimeMillis();
		// A SAXSource's own reader gets the builder as its content and lexical handler, and
		// properties or features it does not support are skipped. Otherwise a new parser from the
		// shared factory is used.
		if (reader != null) {
			reader.setContentHandler(builder);
			try {
				reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
			} catch (SAXNotRecognizedException ignore) {
			} catch (SAXNotSupportedException ignore) {
			}
			try {
				reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			} catch (SAXNotRecognizedException ignore) {
			} catch (SAXNotSupportedException ignore) {
			}
			reader.parse(isrc);
		} else {
			SAXParser parser = parserFactory.newSAXParser();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
			parser.getXMLReader().setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			parser.parse(isrc, builder);
		}
		// Timing is logged only when info logging is on, falling back to the source's own system
		// id.
		if (logger.logInfo()) {
			if (systemId == null)
				systemId = source.getSystemId();
			logger.logInfo("XML Parser", "Parsed: " + systemId +
					" in " + (System.currentTimeMillis() - time) + " ms", null);
		}
		return builder.getRoot();
	}
}
