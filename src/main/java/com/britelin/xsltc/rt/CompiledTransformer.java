/*
 * Implements the JAXP Transformer on top of a CompiledXContext, which does the loading and
 * transforming; the constructor links that context back to this transformer and sets its logger.
 * transform resolves the source system id and loads the document through the context. It then
 * copies every stored parameter into the context and runs the context's transform on the document
 * node. Parameters are converted to XValues when set and kept by ExpandedName. Output properties
 * live in ten interned String fields. The public methods that touch this state are synchronized on
 * the instance, so one instance runs one transform at a time. Error listeners are ignored.
 */
package com.britelin.xsltc.rt;

import com.britelin.jaxp.ExpandedName;
import com.britelin.util.UriResolver;
import com.britelin.util.logging.Logger;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XValue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.NodeList;

public class CompiledTransformer extends Transformer
{
	/**
	 * Shared with DocServer, which logs through the same logger.
	 */
	public static final Logger logger = Logger.getLogger("com.britelin.xsltc.transformer");
	boolean resetParameters;
	protected final CompiledXContext dc;
	/**
	 * Maps ExpandedName to the converted XValue; created on the first non-null setParameter.
	 */
	private HashMap parameters;
	protected String oMethod;
	protected String oVersion;
	protected String oEncoding;
	protected String oOmitXmlDeclaration;
	protected String oStandalone;
	protected String oDoctypePublic;
	protected String oDoctypeSystem;
	protected String oCdataSectionElements;
	protected String oIndent;
	protected String oMediaType;
	
	public CompiledTransformer()
	{
		this(new CompiledXContext(0));
	}
	public CompiledTransformer(CompiledXContext dc)
	{
		this.dc = dc;
		dc.transformer = this;
		dc. setLogger(logger);
	}
	/**
	 * Command-line entry that takes exactly two arguments. The names System.in, System.out and
	 * System.err select the standard streams, and any other name is a file path. The elapsed
	 * milliseconds are printed to standard output, and any Throwable is printed after a row of
	 * asterisks instead of being thrown.
	 */
	protected void transformMain(String[] args)
	{
		if (args.length != 2) {
			System.out.println("usage: java -jar ... in-stream out-stream");
			return;
		}
		String sourceName = args[0];
		String resultName = args[1];
		
		try {
			StreamSource source;
			if ("System.in".equals(sourceName))
				source = new StreamSource(System.in);
			else
				source = new StreamSource(new java.io.File(sourceName).getAbsolutePath());
			StreamResult result;
			if ("System.out".equals(resultName))
				result = new StreamResult(System.out);
			else if ("System.err".equals(resultName))
				result = new StreamResult(System.err);
			else
				result = new StreamResult(new java.io.FileOutputStream(resultName));
			long t= System.currentTimeMillis();
			transform(source, result);
			System.out.println(System.currentTimeMillis() - t);
		} catch (Throwable t) {
			System.out.println("******");
			t.printStackTrace();
		}
	}
	public synchronized void transform(Source source, Result result)
	throws TransformerException
	{
		String uri = source.getSystemId();
		// A system id is passed through UriResolver.resolve with a null base before loading; a
		// source without one is loaded with a null uri.
		if (uri != null)
			uri = UriResolver.resolve(uri, null);
		DocServer.CachedDocument doc = dc.loadDocument(uri, source, false);
		// The error reports the system id as the source gave it, not the resolved form.
		if (doc == null)
			throw new TransformerException("Could not find source document: " + source.getSystemId());
		// Parameters are pushed into the context on every call, so values set between transforms
		// take part in the next one.
		if (parameters != null && parameters.size() > 0) {
			Set keyset = parameters.keySet();
			Iterator iter = keyset.iterator();
			while (iter.hasNext()) {
				ExpandedName name =  (ExpandedName)iter.next();
				dc.setParameter(name, (XValue)parameters.get(name));
			}
		}
		dc.transform(doc.node, result);
	}

	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#setParameter(java.lang.String, java.lang.Object)
	 */
	public synchronized void setParameter(String name, Object value)
	{
		// A null value is ignored, so it cannot remove an earlier value for the same name.
		if (value == null) return;
		ExpandedName ename = ExpandedName.get(name);
		XValue v;
		// The tests run in this order and the first that fits wins. An XValue is kept as is, and a
		// String, Number or Boolean is wrapped, so Integer 3 becomes the number 3.0. A NodeSet is
		// copied item by item into a new mutable set, a DOM NodeList is converted by the context,
		// and anything else goes through XValue.getObject.
		if (value instanceof XValue)
			v = (XValue) value;
		else if (value instanceof String)
			v = XValue.get((String)value);
		else if (value instanceof Number)
			v = XValue.get(((Number)value).doubleValue());
		else if (value instanceof Boolean)
			v = XValue.get(((Boolean)value).booleanValue());
		else if (value instanceof NodeSet) {
			NodeSet ns = (NodeSet)value;
			XMutableNodeSet set = XPath.createXMutableNodeSet(false);
			v = set;
			for (int i=0; i<ns.getLength(); i++)
				set.add(ns.xitem(i));
		} else if (value instanceof NodeList)
			v = dc.getXValue((NodeList)value);
		else
			v = XValue.getObject(value);
			
		if (parameters == null)
			parameters = new HashMap();
		parameters.put(ename, v);
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#getParameter(java.lang.String)
	 */
	public synchronized Object getParameter(String name)
	{
		// Returns the converted XValue, not the object passed to setParameter.
		if (parameters == null) return null;
		ExpandedName ename = ExpandedName.get(name);
		return parameters.get(ename);
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#clearParameters()
	 */
	public synchronized void clearParameters()
	{
		if (parameters != null) parameters.clear();
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#setURIResolver(javax.xml.transform.URIResolver)
	 */
	public synchronized void setURIResolver(URIResolver resolver)
	{
		dc.resolver = resolver;
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#getErrorListener()
	 */
	public ErrorListener getErrorListener()
	{
		// Always null; setErrorListener discards its argument.
		return null;
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#getURIResolver()
	 */
	public synchronized URIResolver getURIResolver()
	{
		return dc.resolver;
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#setOutputProperties(java.util.Properties)
	 */
	public synchronized void setOutputProperties(Properties oformat)
	throws IllegalArgumentException
	{
		// Each entry goes through setOutputProperty, so unknown keys are silently ignored.
		Enumeration iter = oformat.keys();
		while (iter.hasMoreElements()) {
			String key = (String)iter.nextElement();
			setOutputProperty(key, oformat.getProperty(key));
		}
	}
	
	/**
	 * Null fields are skipped, so properties never set are absent from the result.
	 */
	static void add(Properties props, String propName, String value) {
		if (value != null) {
			props.setProperty(propName, value);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#getOutputProperties()
	 */
	public synchronized Properties getOutputProperties()
	{
		Properties props = new Properties();
		add(props, "cdata-section-elements", oCdataSectionElements);
		add(props, "doctype-public"        , oDoctypePublic);
		add(props, "doctype-system"        , oDoctypeSystem);
		add(props, "encoding"              , oEncoding);
		add(props, "indent"                , oIndent);
		add(props, "media-type"            , oMediaType);
		add(props, "method"                , oMethod);
		add(props, "omit-xml-declaration"  , oOmitXmlDeclaration);
		add(props, "standalone"            , oStandalone);
		add(props, "version"               , oVersion);
		return props;
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#setOutputProperty(java.lang.String, java.lang.String)
	 */
	public synchronized void setOutputProperty(String name, String value)
	throws IllegalArgumentException
	{
		// A null value is stored as an empty string. Other values are interned, which lets the
		// method check below compare against literals with ==.
		if (value == null) {
			value = "";
		} else {
			value = value.intern();
		}
		if ("cdata-section-elements".equals(name)) {
			oCdataSectionElements = value;
		} else if ("doctype-public".equals(name)) {
			oDoctypePublic = value;
		} else if ("doctype-system".equals(name)) {
			oDoctypeSystem = value;
		} else if ("encoding".equals(name)) {
			oEncoding = value;
		} else if ("indent".equals(name)) {
			oIndent = value;
		} else if ("media-type".equals(name)) {
			oMediaType = value;
		} else if ("method".equals(name)) {
			oMethod = value;
			// A media type is derived from the method only while none has been set: method html
			// gives text/html, and any other method leaves it null. An explicit media-type set
			// later replaces it.
			if (oMediaType == null) {
				if ("text" == value)
					oMediaType = "text/plain";
				else if ("xml" == value)
					oMediaType = "text/xml";
				else if ("html" == value)
					oMediaType = "text/html";
			}
		} else if ("omit-xml-declaration".equals(name)) {
			oOmitXmlDeclaration = value;
		} else if ("standalone".equals(name)) {
			oStandalone = value;
		} else if ("version".equals(name)) {
			oVersion = value;
		}
	}
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#setErrorListener(javax.xml.transform.ErrorListener)
	 */
	public void setErrorListener(ErrorListener ignore)
	throws IllegalArgumentException
	{
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.transform.Transformer#getOutputProperty(java.lang.String)
	 */
	public synchronized String getOutputProperty(String name)
	throws IllegalArgumentException
	{
		if ("cdata-section-elements".equals(name)) {
			return oCdataSectionElements;
		} else if ("doctype-public".equals(name)) {
			return oDoctypePublic;
		} else if ("doctype-system".equals(name)) {
			return oDoctypeSystem;
		} else if ("encoding".equals(name)) {
			return oEncoding;
		} else if ("indent".equals(name)) {
			return oIndent;
		} else if ("media-type".equals(name)) {
			return oMediaType;
		} else if ("method".equals(name)) {
			return oMethod;
		} else if ("omit-xml-declaration".equals(name)) {
			return oOmitXmlDeclaration;
		} else if ("standalone".equals(name)) {
			return oStandalone;
		} else if ("version".equals(name)) {
			return oVersion;
		}
		return null;
	}
	static final Object[] NO_ARGS = new Object[0];
}
