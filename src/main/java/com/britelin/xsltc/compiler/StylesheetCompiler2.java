/*
 * Compiles an XSLT stylesheet DOM into the Java source of a CompiledTransformer subclass with a
 * nested TC context class. generate walks the tree once through emitNode, which sends each element
 * to an emit or declare method. Those methods append Java text to several JavaCodeWriter buffers
 * and record modes, templates, patterns, expanded names, prefix mappings and attribute sets in
 * maps. After the walk, generate emits global variables, attribute-set methods and each mode's
 * dispatch methods, and emitClass writes every buffer to the file in a fixed order. Includes and
 * imports recurse through the same walk, with currentHref and the prefix-mapping scope saved
 * around them. contextPrefix switches to "TC.this." while code goes into anonymous inner classes.
 */
package com.britelin.xsltc.compiler;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.util.UriResolver;
import com.britelin.util.dom.QName;
import com.britelin.util.dom.XmlNames;
import com.britelin.util.logging.Logger;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.XContext;
import com.britelin.xpath.XPathException;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathJavaGenerator;
import com.britelin.xpath.XPathPattern;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XValue;
import com.britelin.xsltc.rt.DocServer;
import com.britelin.xsltc.rt.PrefixMapping;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Also serves as the NameResolver handed to expression translation, so translated XPath can ask
 * for variable references while code for a template is being generated.
 */
public class StylesheetCompiler2 implements XPathJavaGenerator.NameResolver
{
	static final boolean DEBUG = false;
	static final int UNSET = -2;

    static final Logger log = Logger.getLogger("com.britelin.xsltc");

	/**
	 * Prefix put before context fields and runtime helper calls in generated code. It is empty
	 * inside TC's own methods and "TC.this." while emitting into an anonymous inner class such as
	 * a visitor, a Sorter or an EEC. Every method that switches it saves the old value and puts it
	 * back after the nested emission.
	 */
	String contextPrefix="";
	/**
	 * Each distinct ExpandedName gets one static field name, en0, en1 and so on, in order of first
	 * request; emitClass declares them all, so every request has to happen before that block is
	 * written.
	 */
	HashMap expandedNames = new HashMap();		// ExpandedName -> String (varName)
	/**
	 * The position of a Mode in this list equals its id, which addTemplateToMode relies on when it
	 * looks a mode up by index.
	 */
	ArrayList modes = new ArrayList();			// Modes
	
    static final String xslNamespace="http://www.w3.org/1999/XSL/Transform";

	HashMap aliases = new HashMap();				// namespace alias mappings
	/**
	 * Reset to 0 at the start of each template and function method, so temp local names repeat
	 * across generated methods but stay unique within one.
	 */
	int tmpCounter;								// for generating unique temp var names
	int eecCounter;
	static final XPathFactory xpathFactory = new XPathFactory();
    static final PrefixResolver defaultPrefixResolver = new PrefixResolver()
	{
		public String getNamespaceForPrefix(String prefix)
		{
            if ("xsl".equals(prefix)) return "http://www.w3.org/1999/XSL/Transform";
			return null;
		}
	};
	/**
	 * Parsed queries run against the stylesheet DOM itself, keyed by expression text.
	 */
	private final HashMap expressionCache = new HashMap();

	HashMap extensionClasses = new HashMap();		// extension namespace -> java class name

	boolean forMain;			// if set, the generated class gets a main() method
    boolean needStandaloneDocuments=true;
	
	// context for evaluating XPath expressions against the stylesheet tree
	DynamicContext runtimeContext = new XContext();
	
	
	/* Config */
	String packageName;
	String className;
	Writer out;
	HashMap dependencies = new HashMap();			// hrefs of the stylesheet files
	ArrayList pluginNames = new ArrayList();
	String currentHref;
	File outFile;

	static boolean enabledFlag=true;
	HashMap extensionPrefixes = new HashMap();
	boolean atTopLevel;			// true while visiting the top-level children of xsl:stylesheet

	/**
		Pattern Compilation
	*/
	int patternCounter=0;
	/**
	 * Every registered pattern has an entry here; only entries that patternName has named are also
	 * appended to compiledPatterns, which emitClass turns into static fields in that order.
	 */
	HashMap patternEntries  = new HashMap();			// Pattern(XPathPattern) -> PatternEntry
	ArrayList compiledPatterns = new ArrayList();			// ArrayList(PatternEntry)
	
	/**
		Templates, Imports, Modes
	*/
	PrefixMappings prefixMappings = new PrefixMappings();
	VariableScope variables = new VariableScope();
	XPathCompiler patternCompiler;

	/**
	 * Keyed by resolved href, so a second import of the same file is skipped. Imports and includes
	 * are tracked in separate maps, so one file may be both imported and included.
	 */
	HashMap importedHrefs = new HashMap();		// key=href (String)
	HashMap includedHrefs = new HashMap();
	/**
	 * Starts at 0 and rises by one after each imported document is fully walked, so an imported
	 * file's templates get a lower value than those of the file importing it. Example: main
	 * imports A and A imports B; B's templates get 0, A's get 1 and main's get 2.
	 */
	int importPrecedence;

	/**
	 * Holds named templates only. An entry can be created by call-template before its declaration
	 * is seen, and emitClass writes a stub for every entry whose body was never emitted.
	 */
	HashMap templates = new HashMap();			// templateName -> Template
	int templateCounter;				// used to assign template ids
	Template currentTemplate;

	static final int modeDefault = 0;
	static final int modeOne=1;
	static final int modeTwo=2;
	
	/**
		Code Generation
	*/
	HashMap exprNameIndex = new HashMap();	// map of qnames appearing in expressions
	/**
	 * Nesting depth of saveContext calls; each level names its saved locals with its own number,
	 * so nested for-each loops do not clash.
	 */
	int contextDepth;
	/**
	 * Statements for the outer class constructor, filled from xsl:output and run in the order
	 * added.
	 */
	ArrayList methodStatements = new ArrayList(4);			// for constructor statements
	ArrayList keyDefinitions = new ArrayList(4);
	/**
	 * Keyed by expanded name; every declaration with the same name is merged into one
	 * AttributeSet.
	 */
	HashMap attributeSets = new HashMap();		// qname -> AttributeSet
	/**
	 * Counts xsl:number instructions; each gets its own index and the final total is passed to
	 * TC's super constructor.
	 */
	int paramCount;
	boolean needDecimalFormats=true;
	/**
	 * A later strip-space or preserve-space rule for the same name replaces the earlier one.
	 */
	HashMap whitespaceRules = new HashMap();	// qname -> "preserve" | "strip"
	int unusedCount;
	boolean rawOutput;

	boolean sawRoot;		// non-xsl:transform elements are treated as literal root templates

	Stack stack = new Stack();
	int unusedCounter=0;
	/**
	 * Separate buffers let code be generated in walk order while emitClass writes it in
	 * declaration order: prefix mappings and fields first, then functions, template methods and
	 * helpers last.
	 */
	private JavaCodeWriter templateBody = new JavaCodeWriter(1);
	private JavaCodeWriter helpers = new JavaCodeWriter(1);
	private JavaCodeWriter classFields = new JavaCodeWriter(1);			// global variable initialisation
	private JavaCodeWriter otherFields = new JavaCodeWriter(1);			// generic fields (e.g. statics)
	JavaCodeWriter methodFields = new JavaCodeWriter(1);		// decimal format declarations
	private JavaCodeWriter functionBody = new JavaCodeWriter(1);


	/**
		NameResolver implementation to allow expressions to resolve variables on demand
	*/
	public String resolve(ExpandedName name)
	{
		// Passes the current contextPrefix along with the name, so the reference is built for the
		// code context being emitted at that moment.
		return variables.getVariableRef(contextPrefix, name);
	}


	/**
	 * mainstyle decides whether the generated class gets a main method and is also handed to
	 * DocumentEmbedder. One extension namespace is mapped to a built-in element class up front,
	 * and document() calls are routed to DocumentEmbedder through the function factory used for
	 * every expression and pattern.
	 */
	public StylesheetCompiler2(boolean mainstyle) 
	{
		forMain=mainstyle;
		extensionClasses.put("org.apache.xalan.xslt.extensions.Redirect", "com.britelin.xsltc.elements.RedirectElement");
		// Treat document() specially...

		UnknownFunctionFactory fnFactory = new UnknownFunctionFactory(this);
		fnFactory.addFunction("document", new DocumentEmbedder(this, mainstyle));

		patternCompiler = new XPathCompiler(prefixMappings, fnFactory);
	}

    final String describe()
    {
        return new StringBuffer("JavaGenerator(").append(currentHref).append(')').toString();
    }

	final void logInfo(String message, Object data)
	{
		if (log.logInfo()) log.logInfo(describe(), message, data);
	}

	final void logWarning(String message, Object data)
	{
		if (log.logWarning()) log.logWarning(describe(), message, data);
	}

	/**
	 * Writes to the log.txt writer opened by generate; any exception, including a writer that
	 * could not be opened, is ignored so logging never ends compilation.
	 */
	final void logLine(String line) 
	{
		try {
			out.write(line);
			out.write('\n');
		} catch (Exception e) {
		}
	}

	/**
	 * Removes every occurrence of "TC.", e.g. "TC.contextPosition < TC.contextSize" becomes
	 * "contextPosition < contextSize"; used for generated text that must run in TC's own method.
	 */
	final String stripTcPrefix(String expr)
	{
		int pos=expr.indexOf("TC.");
		if (pos>=0)
		{
			StringBuffer buf = new StringBuffer(expr.length()+10);
			while (pos>=0)
			{
				buf.append(expr.substring(0,pos));
				expr=expr.substring(pos+3);
				pos=expr.indexOf("TC.");
			}
			buf.append(expr);
			return buf.toString();
		}
		return expr;
	}
	
	//*************************************************************
	// Common compiler services
	//*************************************************************
	
	final String contextPrefixOrThis()
	{
		// Turns contextPrefix into an expression for the context object itself: an empty prefix
		// gives "this", and "TC.this." gives "TC.this" by dropping the trailing dot.
		if (contextPrefix.length()==0) return "this";
		return contextPrefix.substring(0, contextPrefix.length()-1);
	}
	
	/**
	 * A node built without namespace support can report a null local name; its node name is used
	 * then.
	 */
	private String expandedNameVar(Node an)
	{
		String namespaceURI = an.getNamespaceURI();
		String localName    = an.getLocalName();
		if (localName==null) localName = an.getNodeName();
		return expandedNameVar(namespaceURI, localName);
	}	
	
	private String expandedNameVar(String namespaceURI, String localName)
	{
		ExpandedName en = ExpandedName.get(namespaceURI, localName);
		return expandedNameVarFor(en);
	}
	
	/**
	 * The first name seen gets en0, the next en1; a repeated request returns the stored name, so
	 * each expanded name has one field.
	 */
	String expandedNameVarFor(ExpandedName en)
	{
		String varName = (String)expandedNames.get(en);
		if (varName==null)
		{
			varName="en"+expandedNames.size();
			expandedNames.put(en, varName);
		}
		return varName;
	}

	/**
	 * Only the first "document(" occurrence is examined. When it follows a colon it belongs to a
	 * prefixed function such as x:document( and nothing is emitted; otherwise the generated code
	 * assigns baseURI the href of the stylesheet file being compiled before the expression runs,
	 * which for an included file is that file's href.
	 */
	void addBaseUriIfDocumentCall(JavaCodeWriter out, String expr)
	{
		int pos=expr.indexOf("document(");
		if (pos>=0)
		{
			if (pos>0)
			{
				char c=expr.charAt(pos-1);
				if (c==':') return;		// it's part of a namespace prefix...
			}
	
			/* Make sure we have the xmlBaseURI set */
			out.assignment(contextPrefix+"baseURI", quote(currentHref));
		}
	}

	/**
	 * A null expression gives null, which callers such as emitNumber pass on as a null argument in
	 * the generated call. The int type is handed unchanged to translateExpression and selects the
	 * result form.
	 */
	final String  compileExpr(JavaCodeWriter out, String expr, int type) 
	{ 
		if (expr==null) return null;
		addBaseUriIfDocumentCall(out, expr);
		return patternCompiler.translateExpression(this, expr, type); 
	}

	/**
	 * True when expr is null or has no '{', so it can be handled as a literal rather than an
	 * attribute value template.
	 */
	static boolean isNullOrNoBraces(String expr) 
	{ 
		if (expr==null) return true;
		return expr.indexOf('{') < 0;
	}

	/**
	 * Differs from compileInternedAvt only in the flag passed to translateAvt.
	 */
	final String  compileAvt(JavaCodeWriter out, String expr) 
	{ 
		if (expr==null) return null;
		addBaseUriIfDocumentCall(out, expr);
		return patternCompiler.translateAvt(this, expr,false);
	}

	final String  compileInternedAvt (JavaCodeWriter out, String expr) 
	{ 
		if (expr==null) return null;
		addBaseUriIfDocumentCall(out, expr);
		return patternCompiler.translateAvt(this, expr,true);
	}
	
	String compileSelect(JavaCodeWriter out, Element el, int type)
	{
		return compileExpr(out, getSelect(el),type);
	}
	
	/**
	 * Same as compileSelect but translates the select into a call that feeds each selected node to
	 * the named visitor object.
	 */
	private String compileVisitor(JavaCodeWriter out, Element el, String visitorClass, String keyContext)
	{
		String expr = getSelect(el);
		if (expr==null) return null;
		addBaseUriIfDocumentCall(out, expr);
		return patternCompiler.translateVisitorCall(this, expr, visitorClass, keyContext);
	}

	/* Mode Handling **************************/
	
	final int modeIndex(String modeName)
	{
		// Creates the mode on first mention, so a mode named by apply-templates before any
		// template uses it still gets a fixed id.
		return modeFor(expandedNameOfQName(modeName)).id;
	}
	
	final Mode modeByName(String modeName)
	{
		return modeFor(expandedNameOfQName(modeName));
	}
	
	/**
	 * Compares expanded names by identity. A new mode's id is the list size; the default mode,
	 * created first by generate, is therefore 0.
	 */
	final Mode modeFor(ExpandedName en)
	{
		for (int t=0;t<modes.size();t++)
		{
			Mode m=(Mode)modes.get(t);
			if (m.expandedName==en) return m;
		}
		logLine("Adding Mode: "+en);
		Mode m = new Mode(en, modes.size());
		modes.add(m);
		return m;
	}
	
	/**
	 * Inserts at the front, so later declarations come first; emitMode's stable sort keeps that
	 * order among templates of equal precedence and priority, so the last declared one is tested
	 * earlier.
	 */
	final void addTemplateToMode(String mode, Template template)
	{
		int idx = modeIndex(mode);
		Mode m = (Mode)modes.get(idx);
		m.templates.add(0, template);
	}

	//*************************************************************
	// General services and utilities
	//*************************************************************
	
	private boolean isAlias(String prefix)
	{
		if (prefix==null) return false;
		return aliases.containsKey(prefix);
	}
	
	private String aliasOf(String prefix)
	{
		if (prefix==null) return null;
		String p=(String)aliases.get(prefix);
		if (p!=null) return p;
		return prefix;
	}

	/**
	 * An unprefixed name gets a null namespace; no default namespace is applied. A prefix not
	 * bound in the current prefix mapping throws, e.g. "x:foo" with no xmlns:x in scope.
	 */
	private ExpandedName expandedNameOfQName(String qname)
	{
		QName q=QName.get(qname);
		String uri=null;
		if (q.prefix!=null)
		{
			uri=prefixMappings.namespaceFor(q.prefix);
			if (uri==null) throw new RuntimeException("Undeclared variable namespace: "+qname);
		}
		return ExpandedName.get(uri, q.localName);
	}

	/**
	 * Reads xmlns:prefix attributes up the ancestor chain, nearest first, stopping at the document
	 * node; returns null when no ancestor declares the prefix.
	 */
	private String lookupNamespace(Element el, String prefix)
	{
		Node b = el.getAttributeNode(("xmlns:"+prefix).intern());
		if (b!=null) return b.getNodeValue();
		Node parent = el.getParentNode();
		if (parent==null) return null;
		if (parent.getNodeType()==Node.DOCUMENT_NODE) return null;
		return lookupNamespace((Element)parent, prefix);
	}
	
	/**
	 * Returns the local part of the first xmlns:* attribute whose value equals namespace,
	 * searching the element and then its ancestors. A plain xmlns default declaration has no xmlns
	 * prefix and is never returned.
	 */
	private String prefixForUri(Element el, String namespace)
	{
		NamedNodeMap attrs = el.getAttributes();
		if (attrs!=null && attrs.getLength() > 0)
		{
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr attr = (Attr)attrs.item(i);
				if ("xmlns".equals(attr.getPrefix())) 
				{
					if (namespace.equals(attr.getValue()))
						return attr.getLocalName();
				}
			}
		}
		Node parent = el.getParentNode();
		if (parent==null) return null;
		if (parent.getNodeType()==Node.DOCUMENT_NODE) return null;
		return prefixForUri((Element)parent, namespace);
	}
	
	private String newTmpName()
	{
		return "tmp"+(tmpCounter++);
	}
	
	private String newEecName()
	{
		return "eec"+(eecCounter++);
	}
	
	
	/**
	 * Parses with defaultPrefixResolver, which binds only the xsl prefix, so internal queries like
	 * "xsl:sort" match XSLT elements whatever prefix the stylesheet itself uses. A parse failure
	 * is printed and gives null, and nothing is cached for it.
	 */
	private XPathExpression compiledExpression(String expr) 
	{
		XPathExpression expression = (XPathExpression)expressionCache.get(expr);
		if (expression!=null) return expression;
		try {
			expression = xpathFactory.createExpression(expr, defaultPrefixResolver);
			expressionCache.put(expr, expression);
			return expression;
		} catch (XPathException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Evaluates against the stylesheet DOM itself; each call points the shared runtimeContext at
	 * cn before evaluating.
	 */
	private NodeList selectNodes(String expr, Node cn)
	{
		runtimeContext.contextNode = runtimeContext.getXNode(cn);
		return compiledExpression(expr).evalNodeSet(runtimeContext, true);
	}

	private boolean evalBoolean(String expr, Node cn)
	{
		runtimeContext.contextNode = runtimeContext.getXNode(cn);
		return compiledExpression(expr).evalBoolean(runtimeContext);
	}
	
	
	/**
	 * Interned and checked with contains, so each plugin name is kept once, in first-seen order.
	 */
	void addPlugin(String name)
	{
		String pluginName=name.intern();
		if (!pluginNames.contains(pluginName))
			pluginNames.add(pluginName);
	}

	/**
	 * A map keyed by href, so a file reached several times is listed once in dependencyArray.
	 */
	void addDependency(String href)
	{
		dependencies.put(href,href);
	}

	String[] dependencyArray()
	{
		String[] array = new String[dependencies.size()];
		dependencies.keySet().toArray(array);
		return array;
	}

	String[] pluginNameArray()
	{
		String[] array = new String[pluginNames.size()];
		pluginNames.toArray(array);
		return array;
	}

	/**
	 * Steps run in a fixed order: the walk must finish before globals, attribute sets and modes
	 * are emitted, since those read state the walk builds. emitClass then writes the buffers and
	 * sets most of them to null, so one instance handles one generate call.
	 */
	public String generate(File srcdir,String xslHref, Node xslTree, String classname)
	{
		outFile=srcdir;
		logInfo("Generating Java Source ...", null);
		if (UriResolver.isFilePath(xslHref)) xslHref=UriResolver.toUri(xslHref);
		currentHref=xslHref;
		addDependency(xslHref);
		// Example: "a.b.Style" gives package "a.b", class "Style" and the file a/b/Style.java
		// under srcdir; a name without a dot, or one starting with a dot, has no package.
		int pos=classname.lastIndexOf(".");
		if (pos>0)
		{
			packageName=classname.substring(0,pos);
			this.className=classname.substring(pos+1);
		}
		else
		{
			this.className=classname;
		}
		File of=new File(srcdir,classname.replace('.', File.separatorChar)+".java");
		if (!of.getParentFile().exists())
			of.getParentFile().mkdirs();
		// Lines from logLine go to log.txt in srcdir; if it cannot be opened, out stays null and
		// every later logLine call ends in its catch.
		File txt=new File(srcdir, "log.txt");
		try {
			out=new FileWriter(txt);
		} catch (IOException e1) {
		}
		
		// The default mode exists even without templates, since startTransformation applies it.
		modeIndex("#default");
		// Compile to helpers, methodFields and templateBody
		emitNode(null, xslTree);		// Adds output to templateBody
		// Runs after the walk, so every global declared in any imported or included file has
		// already been registered through addGlobal.
		variables.emitInitGlobals(classFields, this);
		emitAttributeSetMethods(templateBody);
		// Dispatch needs the final template list of each mode, including templates from every
		// import, so modes are emitted last; matchesCode calls made here also queue pattern fields
		// for emitClass.
		for (int t=0;t<modes.size();t++)
		{
			Mode m = (Mode)modes.get(t);
			m.emitMode(helpers, this);
		}
		try {
			FileWriter fw = new FileWriter(of);
			try {
				emitClass(fw);
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e.toString());
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		logInfo("Generated Java Source", of);
		return of.getPath();
	}
	
	Document loadDocument(String href) throws ParserConfigurationException, SAXException, IOException
	{
		return (Document)DocServer.getDocument(null, new StreamSource(href),StylesheetCompiler.WS_CHECKER,true);
	}

	
	/**
		Walks the stylesheet tree and emits code for each node.
		With a null writer, only declarations are collected.
	*/
	private void emitNode(JavaCodeWriter out, Node node)
	{
		// Comments, processing instructions and other node types in the stylesheet produce no
		// code. After a text or element node, flushNode gives the variable scope the point where
		// restore statements registered for that node by pushLocal or addToNode belong.
		switch (node.getNodeType()) 
		{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				emitText(out, node);
				variables.flushNode(out, node);
				break;
			case Node.ELEMENT_NODE:
				emitElementNode(out, (Element)node);
				variables.flushNode(out, node);
				break;
			case Node.DOCUMENT_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
				emitChildren(out, node);
				break;
		}
	}

	private void emitChildren(JavaCodeWriter out, Node node)
	{
		for (Node child = node.getFirstChild();child!=null;child=child.getNextSibling())
			emitNode(out, child);
	}
	
	private void emitChildren(JavaCodeWriter out, NodeList children)
	{
		for (int count=0;count<children.getLength();count++)
			emitNode(out, children.item(count));
	}

	private void emitSelected(JavaCodeWriter out, String select, Node parent)
	{
		NodeList nodes = selectNodes(select,parent);
		emitChildren(out, nodes);
	}

	/**
	 * Whitespace-only text is dropped unless xml:space or an enclosing xsl:text preserves it.
	 * rawOutput is set only while the children of an xsl:text with disable-output-escaping="yes"
	 * are walked.
	 */
	private void emitText(JavaCodeWriter out, Node node)
	{
		String text = node.getNodeValue();
		if (isWhitespace(text) && !preservesWhitespace(node)) return;
		
		if (rawOutput)
		{
			out.line(contextPrefix+"rhRawCharacters("+quote(text)+");");
			return;
		}

		// Text with neither '<' nor '&' is passed together with its highest char code, e.g. "abc"
		// gives (char)99; text with either character takes the plain call.
		boolean isUnsafe = (text.indexOf('<')>=0 || text.indexOf('&')>=0);
		if (!isUnsafe)
		{
			char max=0;
			for (int t=0;t<text.length();t++)
			{
				char c=text.charAt(t);
				if (c>max) max=c;
			}
			out.line(contextPrefix+"rhCharacters("+quote(text)+",(char)"+(int)max+");");
			return;
		}
		out.line(contextPrefix+"rhCharacters("+quote(text)+");");
	}

	/**
	 * Uses getAttributeNode, so an absent attribute gives null, unlike Element.getAttribute which
	 * gives an empty string; callers test for null to mean absent.
	 */
	static String getAttr(Element el, String name)
	{
		Node p=el.getAttributeNode(name);
		if (p==null) return null;
		return p.getNodeValue();
	}

	static String getAttrNS(Element el, String namespace, String name)
	{
		Node p=el.getAttributeNodeNS(namespace,name);
		if (p==null) return null;
		return p.getNodeValue();
	}

	static String getSelect(Element el)
	{
		return getAttr(el, "select");
	}

	/* xsl:stylesheet/xsl:transform ************/
	
	private void emitStylesheet(JavaCodeWriter out, Element el)
	{
		// Prefixes are stored only as names; emitElementNode later treats a non-XSLT element
		// carrying one of them as an extension instruction.
		String extensionPrefixes = getAttr(el, "extension-element-prefixes");
		if (extensionPrefixes!=null)
		{
			StringTokenizer st=new StringTokenizer(extensionPrefixes, " \t\n\r");
			while (st.hasMoreTokens())
			{
				String prefix=st.nextToken();
				this.extensionPrefixes.put(prefix, "");
			}
		}
		// Only element children are walked, so top-level text is ignored. atTopLevel is set again
		// before each child because emitElementNode clears it on entering any XSLT element.
		NodeList topLevelElements = selectNodes("*", el);
		for (int t=0;t<topLevelElements.getLength();t++)
		{
			atTopLevel=true;
			emitNode(out, topLevelElements.item(t));
		}
	}

	/* Patterns ************/

	String patternName(XPathPattern p)
	{
		// Names a pattern on first request and queues it for emitClass. For an alternative of a
		// union, the union is named first, so its array field is queued, and later declared,
		// before the alternative that indexes into it. The counter is shared with addPatternField,
		// so no two names are equal.
		PatternEntry pe = (PatternEntry)patternEntries.get(p);
		if (pe.patternName==null)
		{
			String patternName="pat"+(patternCounter++); 
			pe.patternName = patternName;
			if (!pe.isUnion && pe.parent!=null)
				patternName(pe.parent);
			compiledPatterns.add(pe);
		}
		return pe.patternName; 
	}
	
	/**
	 * emitClass passes the entry's prefix mapping name as the second argument of compilePattern.
	 */
	XPathPattern registerPattern(String patternText, String prefixMappingName, XPathPattern p)
	{
		PatternEntry pe = new PatternEntry();
		pe.patternText = patternText;
		pe.prefixMappingName = prefixMappingName;
		patternEntries.put(p, pe);
		return p;
	}
	
	/**
	 * The union entry keeps the text and prefix mapping; each alternative gets an entry pointing
	 * back at the union with its index, which emitClass writes as an element of the union's array
	 * field.
	 */
	XPathPattern[] registerUnion(XPathPattern p, String patternText, XPathPattern[] alternatives, String prefixMappingName)
	{
		PatternEntry pe = new PatternEntry();
		pe.patternText = patternText;
		pe.prefixMappingName = prefixMappingName;
		pe.isUnion=true;
		patternEntries.put(p, pe);
		for (int t=0;t<alternatives.length;t++)
		{
			PatternEntry pe2 = new PatternEntry();
			pe2.parent = p;
			pe2.index = t;
			patternEntries.put(alternatives[t], pe2);
		}
		return alternatives;
	}
	
	/**
	 * Unlike registered patterns, this one becomes a static field at once; the field calls
	 * compilePattern with the quoted pattern and the named prefix mapping.
	 */
	String addPatternField(String pattern, String prefixMappingName)
	{
		String patternName = "pat"+(patternCounter++);
		addField("final static XPathPattern "+patternName+" = compilePattern("+quote(pattern)+","+prefixMappingName+")");
		return patternName;
	}
	
	/**
	 * Returns two quoted Java arguments, the namespace and the local name, or null when the name
	 * fails QName validation.
	 */
	static String qualifiedNameCode(String qname, PrefixMapping prefixMapping)
	{
		QName name = QName.get(qname);
		if (name.isValid())
			return quote(prefixMapping.getNamespaceForPrefix(name.prefix))+","+quote(name.localName);
		return null;
	}

	/**
	 * Handles only a name or parent/name after a leading "//" is dropped; "*" and "node()" give
	 * null, so such a template is tested in order rather than through the hashed switch. Example:
	 * "//list/item" gives a matcher on item with parent list.
	 */
	static ElementMatcher elementMatcherFor(Template t)
	{
		String pattern = t.matchText.intern();
		if (pattern=="*" || pattern=="node()") 
			return null;
		PrefixMapping prefixMapping=t.prefixMapping;
		
		if (pattern.startsWith("//")) pattern=pattern.substring(2);
		int pos=pattern.indexOf('/');
		if (pos>0)
		{
			String parent=pattern.substring(0, pos);
			String name=pattern.substring(pos+1);
			QName qName = QName.get(name);
			QName pName = QName.get(parent);
			if (!qName.isValid()) return null;
			if (!pName.isValid()) return null;
			return new ElementMatcher(
				qName.prefix==null?null:prefixMapping.getNamespaceForPrefix(qName.prefix), qName.localName,
				pName.prefix==null?null:prefixMapping.getNamespaceForPrefix(pName.prefix), pName.localName);		
		}

		QName q = QName.get(pattern);
		if (!q.isValid()) return null;
		return new ElementMatcher(
			q.prefix==null?null:prefixMapping.getNamespaceForPrefix(q.prefix), q.localName);
	}
	
	/**
	 * Builds a Java boolean expression for an element, cheapest form first: the literal "true" for
	 * "*" and "node()", a name check for "name" or "parent/name", and otherwise a matches call on
	 * the pattern field, which makes patternName queue that field. Callers compare the result with
	 * == "true", which works because that literal is returned.
	 */
	String	matchesCode(String pattern, XPathPattern pat, PrefixMapping prefixMapping)
	{
		pattern=pattern.intern();
		if (pattern=="*" || pattern=="node()") 
			return "true";
		int pos=pattern.indexOf('/');
		if (pos>0)
		{
			String parent=pattern.substring(0, pos);
			String name=pattern.substring(pos+1);
			String parentCode=qualifiedNameCode(parent, prefixMapping);
			if (parentCode!=null)
			{
				String nameCode=qualifiedNameCode(name, prefixMapping);
				if (nameCode!=null)
					return contextPrefix+"xpHasExpandedElementName("+nameCode+','+parentCode+")";
			}
		}
		else
		{
			String nameCode=qualifiedNameCode(pattern, prefixMapping);
			if (nameCode!=null)
				return contextPrefix+"xpHasExpandedElementName("+nameCode+")";
		}
		
		return patternName(pat)+".matches("+contextPrefixOrThis()+')';
	}

	String	matchesNodeType(String pattern, XPathPattern pat, short nodeType, PrefixMapping prefixMapping)
	{
		pattern=pattern.intern();
		switch (nodeType) 
		{
			case Node.TEXT_NODE:
				if (pattern=="text()" || pattern=="node()")
					return "true";
				break;
			case Node.ATTRIBUTE_NODE:
				if (pattern=="@*") return "true";
				if (!pattern.startsWith("@")) break;

				QName nn = QName.get(pattern.substring(1));
				if (!nn.isValid()) break;
				String namespaceURI = nn.prefix==null?null:prefixMapping.getNamespaceForPrefix(nn.prefix);
				String localName=nn.localName;
				return contextPrefix+"xpHasExpandedAttributeName("+quote(namespaceURI)+","+quote(localName)+")";
			case Node.ELEMENT_NODE:
				break;
			case Node.COMMENT_NODE:
				if (pattern=="comment()" || pattern=="node()")
					return "true";
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				if (pattern=="processing-instruction()" || pattern=="node()")
					return "true";
				break;
			case Node.DOCUMENT_NODE:
				if (pattern=="/") return "true";
				break;
		}
		return patternName(pat)+".matches("+contextPrefixOrThis()+")";
	}
	
	/* xsl:include/xsl:import ************/

	private void importStylesheet(JavaCodeWriter out, Element el)
	{
		// currentHref points at the imported file for the whole walk, so nested relative hrefs
		// resolve against it, and is put back afterwards. pushScope starts the imported document
		// with no prefix mapping in scope.
		String parentHref = currentHref;
		String hRef = getAttr(el, "href");
		currentHref=UriResolver.resolve(hRef, currentHref);
		if (importedHrefs.get(currentHref)!=null)
		{
			logLine("Skipping repeated import of:"+currentHref);
			currentHref=parentHref;
			return;
		}
		
		importedHrefs.put(currentHref, "");
		addDependency(currentHref);

		logLine("Importing Stylesheet: "+currentHref);
		try 
		{
			Document doc=loadDocument(currentHref);
			prefixMappings.pushScope();
			emitNode(out, doc);
			// Raised only after the whole imported tree is walked, so everything in this file and
			// in its own imports keeps the lower value.
			importPrecedence++;
			prefixMappings.popScope();
		} 
		catch (Throwable e) 
		{
			throw new RuntimeException(e.getMessage());
		}
		currentHref=parentHref;		
	}

	/**
	 * Same as importStylesheet except that importPrecedence is not raised, so included templates
	 * compete at the including file's precedence.
	 */
	private void includeStylesheet(JavaCodeWriter out, Element el)
	{
		String parentHref = currentHref;
		String hRef = getAttr(el, "href");
		currentHref=UriResolver.resolve(hRef, currentHref);
		if (includedHrefs.get(currentHref)!=null)
		{
			logLine("Skipping repeated include of:"+currentHref);
			currentHref=parentHref;
			return;
		}
		
		includedHrefs.put(currentHref, "");
		addDependency(currentHref);
		
		logLine("Including Stylesheet: "+currentHref);
		try 
		{
			Document doc=loadDocument(currentHref);
			prefixMappings.pushScope();
			emitNode(out, doc);
			prefixMappings.popScope();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
			throw new RuntimeException("Error in file: "+currentHref+"\n"+e.getMessage());
		}
		currentHref=parentHref;		
	}
	
	/* xsl:param ********************/
	
	private void emitParam(JavaCodeWriter out, Element el)
	{
		// The generated code compares the parameter slot's frame with the template's: with-param
		// stores stackframe+1 before the call and the template raises stackframe on entry, so they
		// match only when the caller passed this parameter. Example: caller at frame 3 stores 4,
		// the callee moves to 4, and the passed value is used; otherwise the select or content
		// default is evaluated.
		ExpandedName en=expandedNameOfQName(getAttr(el, "name"));
		out.line("// add default params (if not passed): "+en);
		String localName=variables.getLocalName(en, this);
		String paramName=variables.getParamName(en, this);
		out.line("// Saving local variable");
		String tmpName = newTmpName();
		out.declaration("final int   ", tmpName+"sf", localName+".sf");
		out.declaration("final XValue", tmpName+"xv", localName+".value");
		out.statement("final XValue "+tmpName+"nv");
		out.ifStatement(paramName+".sf!=stackframe");
		out.statement(localName+".set(stackframe, "+selectOrTree(out, el)+')');
		out.elseStatement();
		out.statement(localName+".set(stackframe, "+paramName+".value)");
		out.endBlockWith("\n");

		// The local's previous value is saved and restored when the template element is flushed at
		// the end of declareTemplate.
		String restoreLocal = localName+".set("+tmpName+"sf, "+tmpName+"xv)";
		variables.pushLocal(en, localName, restoreLocal, el.getParentNode());
	}
	
	private Template templateFor(String templateName)
	{
		// Creates a placeholder with the next id when the name is unknown, so a call may come
		// before its declaration.
		ExpandedName en = expandedNameOfQName(templateName);
		Template t = (Template)templates.get(en);
		if (t==null)
		{
			t=new Template(templateCounter++);
			templates.put(en, t);
		}
		return t;
	}

	/**
		Declares an xsl:template, registers it with its mode if it has a match
		pattern and emits its evalTemplate method.
	*/
	private void declareTemplate(Element el)
	{
		String name = getAttr(el, "name");
		String mode = getAttr(el, "mode");
		String match= getAttr(el, "match");
		String prio= getAttr(el, "priority");
		if (mode==null) mode="#default";
		Template t;
		if (name!=null)
		{
			// A name already emitted was declared earlier at a lower import precedence. The new
			// Template keeps the id that calls name, the earlier one gets a fresh id, and the
			// first matching method header in templateBody is renamed to that fresh id, so its
			// match registration still reaches its own body.
			t=templateFor(name);
			// A declaration of this name seen before has a lower import precedence. This one keeps
			// the id that the calls name, and the earlier method moves to a new id for its match.
			if (t.emitted)
			{
				Template earlier=t;
				t=new Template(earlier.id);
				earlier.id=templateCounter++;
				templateBody.replaceFirst("void "+t.evalMethodName(), "void "+earlier.evalMethodName());
				templates.put(expandedNameOfQName(name), t);
			}
		}
		else
		{
			t=new Template(templateCounter++);
		}
		// Every template takes the precedence of the file being walked; a NaN priority stays until
		// emitMode fills in the pattern's default.
		t.importPrecedence=importPrecedence;
		t.mode=mode;
		if (prio!=null) t.priority=XValue.asNumber(prio);

		if (match!=null)
		{
			t.matchText=match;
			t.prefixMapping = prefixMappings.current;
			addTemplateToMode(mode, t);
		}

		this.currentTemplate = t;
		// Params are emitted before any other child. When emitChildren reaches them again,
		// emitElementNode ignores them because their parent is not xsl:stylesheet.
		NodeList params = selectNodes("xsl:param", el);
		int plen = params.getLength();
		JavaCodeWriter out=templateBody;
		out.line("// "+currentHref+" name="+name+" match="+match);
		out.line("final private void evalTemplate"+t.id+"() throws TransformerException {");
		out.statement("stackframe++");
		out.newLine();
		tmpCounter=0;
		for (int t2=0;t2<plen;t2++)
		{
			Element child = (Element)params.item(t2);
			emitParam(out, child);
		}
		// emptyBody is true for no children, or for one whitespace-only text child that is not
		// preserved; emitMode uses it to drop the call for text nodes.
		Node fc=el.getFirstChild();
		if (fc==null) t.emptyBody=true;
		else if (fc==el.getLastChild() && fc.getNodeType()==Node.TEXT_NODE)
		{
			String text = fc.getNodeValue();
			boolean isWs = isWhitespace(text);
			if (isWs && !preservesWhitespace(el)) t.emptyBody=true;
		}
		emitChildren(out, el);
		variables.flushNode(out, el);
		out.statement("stackframe--");
		out.endBlock();
		out.newLine();
		t.emitted = true;
	}
	
	/**
	 * Emitted inside the anonymous Sorter, so contextPrefix is "TC.this." while the key expression
	 * is compiled, and it is put back after the method.
	 */
	private void emitStringMethod(JavaCodeWriter out, String select)	
	{
		if (select==null || ".".equals(select)) 
			return;		// by default self...
		String oldCP = contextPrefix;
		contextPrefix="TC.this.";
		out.line("protected char[] getString() throws TransformerException {");
		String res=compileExpr(out, select, 3);
		out.returnStatement('('+res+").toCharArray()");
		out.endBlock();
		contextPrefix=oldCP;
	}
	
	private void emitNumberMethod(JavaCodeWriter out, String select)
	{
		if (select==null || ".".equals(select)) return;		// by default self...
		String oldCP = contextPrefix;
		contextPrefix="TC.this.";
		out.line("protected double getNumber() throws TransformerException {");
		String res=compileExpr(out, select, 2);
		out.returnStatement(res);
		out.endBlock();
		contextPrefix=oldCP;
	}
	
	/**
		Emits a Sorter for the xsl:sort elements from sortno on, chained to the following ones.
	*/
	private String buildSorter(JavaCodeWriter out, NodeList sorts, int sortno)
	{
		String next=null;
		// Recursion builds the following keys first, so each Sorter receives the next one as its
		// tie-breaker; with two sorts, the second key is built first and takes the lower temp
		// name.
		if (sortno < (sorts.getLength()-1)) next=buildSorter(out, sorts, sortno+1);
		Element sort = (Element)sorts.item(sortno);
		String select = getAttr(sort, "select");
		if (select==null) select=".";
		String orderExpr = getAttr(sort, "order");
		if (orderExpr==null) orderExpr="ascending";
		getAttr(sort, "lang");		// read but not used
		String dataTypeExpr = getAttr(sort, "data-type");
		if (dataTypeExpr==null) dataTypeExpr="text";
		String caseOrderExpr = getAttr(sort, "case-order");
		String tmpName = newTmpName();
		
		// order sign
		String order;
		// An AVT order is tested at run time and gives a multiplier of -1 or 1; a literal
		// "descending" becomes a "-" prefix and any other literal no prefix.
		if (!isNullOrNoBraces(orderExpr))
		{
			String orderCode = compileAvt(out, orderExpr);
			out.declaration("final int", tmpName+"_order", orderCode+".equals(\"descending\") ? -1 : 1");
			order=tmpName+"_order * ";
		}
		else
		{
			order = "descending".equals(orderExpr)?"-":"";
		}
		
		// numerical or text sort
		String dataType;
		if (!isNullOrNoBraces(dataTypeExpr))
		{
			String numberCode = compileAvt(out, dataTypeExpr);
			out.declaration("final boolean", tmpName+"_type", numberCode+".equals(\"number\")");
			dataType=tmpName+"_type";
		}
		else
		{
			// dataType holds either the interned literal "true" or "false" or the name of a
			// runtime boolean, so the identity tests below can tell a known type from a computed
			// one.
			dataType = String.valueOf("number".equals(dataTypeExpr)).intern();
		}
		
		// case order
		String caseOrder;
		if (!isNullOrNoBraces(caseOrderExpr))
		{
			String upperFirstCode = compileAvt(out, caseOrderExpr);
			out.declaration("final boolean", tmpName+"_upperfirst", upperFirstCode+".equals(\"upper-first\")");
			caseOrder = tmpName+"_upperfirst";
		}
		else
		{			// lower-first|upper-first
			// A literal case-order selects stringCompareLF for lower-first or stringCompareUF for
			// any other value, with no extra argument; an AVT passes its runtime boolean to
			// stringCompare; an absent one passes nothing.
			if ("lower-first".equals(caseOrderExpr)) caseOrder="LF";
			else if (caseOrderExpr!=null) caseOrder="UF";
			else caseOrder=null;
		}
		
		// A data-type AVT gives neither literal, so both kinds of key are emitted.
		out.line("Sorter "+tmpName+"_sorter = new Sorter("+next+','+dataType+") {");
		// Number methods are skipped only when the type is known to be text, and string methods
		// only when it is known to be number.
		if (("false" != dataType))
		{
			emitNumberMethod(out, select);
			out.line("protected int compare(double a, double b) {");
			out.returnStatement(order+"compareNumber(a, b)");
			out.endBlock();
		}
		
		if (("true" != dataType))
		{
			emitStringMethod(out, select);
			String methodName="stringCompare";
			if (caseOrder=="UF" || caseOrder=="LF")
			{
				methodName+=caseOrder;
				caseOrder=null;
			}
			out.line("final protected int compare(char[]a, char[] b) {");
			String caseOrderArgument = "";
			if (caseOrder!=null) caseOrderArgument=caseOrder+", ";
			out.returnStatement(order+methodName+"("+caseOrderArgument+"a, b)");
			out.endBlock();
		}
		out.endBlockWith(";");		
		return tmpName+"_sorter";
	}
	
	
	// Context levels: 0 = none, 1 = position, 2 = position and size
	private int childContextLevel(Node parent, int clevel)
	{
		// Takes the maximum level over the children and stops as soon as 2 is reached, since
		// nothing can raise it further.
		Node child=parent.getFirstChild();
		while (child!=null)
		{
			if (clevel==2) break;
			int l=contextLevel(child);
			clevel=Math.max(clevel, l);
			child=child.getNextSibling();
		}
		return clevel;
	}
	
	private int contextLevelOf(final Element el, String attrName)
	{
		// Parses the expression with the element's in-scope prefixes. An expression that needs no
		// context information gives 0; otherwise a "last" substring gives 2 and anything else 1. A
		// parse failure counts as 2, the level that makes for-each use the full loop.
		String expr = getAttr(el, attrName);
		if (expr==null) return 0;
		try {
			PrefixResolver r = new PrefixResolver()
			{
				public String getNamespaceForPrefix(String prefix)
				{
					return lookupNamespace(el, prefix);
				}
			};
			XPathQuery q = (XPathQuery)patternCompiler.factory.createExpression(expr, r);
			if (!q.requiresContextNodesInfo()) return 0;
			if (expr.indexOf("last")<0) return 1;
			return 2;	
		} catch (XPathException e) 
		{
			return 2;
		}
	}

	private int contextLevelAttr(Element el, String attrName, int clevel)
	{
		// Textual check only: any occurrence of the substring counts, e.g. "{@lastname}" gives 2
		// and "{position()}" gives 1.
		if (clevel==2) return clevel;
		String expr = getAttr(el, attrName);
		if (expr!=null)
		{
			if (expr.indexOf("last")>=0) return 2;
			if (expr.indexOf("position")>=0) return 1;
		}		
		return clevel;
	}

	private int contextLevelText(String expr, int clevel)
	{
		if (clevel==2) return clevel;
		if (expr!=null)
		{
			if (expr.indexOf("last")>=0) return 2;
			if (expr.indexOf("position")>=0) return 1;
		}		
		return clevel;
	}

	/* consider any attributes of the element and all of its content... */
	private int contextLevel(Node n)
	{
		// Instructions that set up their own context or bind parameters, such as template,
		// apply-templates, call-template, param and with-param, give 2 at once, as does any XSLT
		// element not listed. Instructions with expressions take their level from those, then
		// their children may raise it; literal result elements are checked through their attribute
		// values and then their children.
		int clevel=0;
		if (n.getNodeType()==Node.ELEMENT_NODE)
		{
			Element el = (Element)n;
			
			String prefix = el.getPrefix();
			String namespace = el.getNamespaceURI();
			String localName = el.getLocalName().intern();
			boolean isXslt=(xslNamespace.equals(namespace) && !isAlias(prefix));
			
			if (isXslt)
			{
				if (localName=="attribute-set")
				{
					// consider only children...
				}
				else if (localName=="variable") 
				{
					if (getAttr(el, "assign")!=null)
						return 2;
					clevel = contextLevelOf(el, "select");
				}
				else if (localName=="param") 
				{
					return 2;
				}
				else if (localName=="template")
				{
					return 2;
				}
				else if (localName=="apply-templates") 
				{
					return 2;
				}
				else if (localName=="apply-imports")
				{
					return 2;
				}
				else if (localName=="call-template") 
				{
					return 2;
				}
				else if (localName=="element") 
				{
					clevel=contextLevelAttr(el,"namespace", contextLevelAttr(el,"name",clevel));
				}
				else if (localName=="attribute") 
				{
					clevel=contextLevelAttr(el,"namespace", contextLevelAttr(el,"name",clevel));
				}
				else if (localName=="text") 
				{
					// consider only children...
				} 
				else if (localName=="processing-instruction")
				{
					clevel = contextLevelAttr(el, "name", clevel);
				} 
				else if (localName=="comment") 
				{
					// consider only children...
				}
				else if (localName=="copy") 
				{
					// consider only children...
				} 
				else if (localName=="value-of") 
				{
					clevel=contextLevelOf(el, "select");
				} 
				else if (localName=="number") 
				{
					clevel=contextLevelOf(el, "value");
					clevel=contextLevelAttr(el, "format", clevel);
					clevel=contextLevelAttr(el, "lang", clevel);
					clevel=contextLevelAttr(el, "letter-value", clevel);
					clevel=contextLevelAttr(el, "grouping-separator", clevel);
					clevel=contextLevelAttr(el, "grouping-size", clevel);
				} 
				else if (localName=="for-each")
				{
					// for-each and copy-of return at once: content under a for-each runs with the
					// for-each's own context, and copy-of has no instruction content, so only the
					// select counts.
					return contextLevelOf(el, "select");
				}
				else if (localName=="if") 
				{
					clevel = contextLevelOf(el, "test");
				}
				else if (localName=="choose") 
				{
					// consider children
				}
				else if (localName=="when")
				{
					clevel = contextLevelOf(el, "test");
				}
				else if (localName=="sort") 
				{
					return 0;
				}
				else if (localName=="copy-of") 
				{
					return contextLevelOf(el, "select");
				}
				else if (localName=="with-param")
				{
					return 2;
				}	
				else if (localName=="message")
				{
					// Include Children
				}
				else 
				{
					return 2;		// any other element node is treated as an exit condition
				}
				
				return childContextLevel(el, clevel);
			}
			else
			{
				NamedNodeMap attrs = el.getAttributes();
				if (attrs!=null)
				{
					for (int t=0;t<attrs.getLength();t++)
					{
						Node attr=attrs.item(t);
						clevel = contextLevelText(attr.getNodeValue(), clevel);
					}
				}
			}
		}
		
		return childContextLevel(n, clevel);
	}
	
	
	/*
		Emits xsl:for-each, as a visitor where the body needs neither sorting nor
		the context size, else as a loop over a node set.
	*/
	private void emitForEach(JavaCodeWriter out, Element call)
	{
		out.line("{");
		out.line("// for-each ");

		String varName = newTmpName();
		NodeList sorts = selectNodes("xsl:sort", call);
		// The visitor form is kept only when there are no sorts, no child needs the context size,
		// and select is not a plain QName.
		boolean isVisitor=true;
		if (sorts.getLength()>0) 
		{
			isVisitor=false;
		}
		else
		{
			int clevel=0;
			Node child=call.getFirstChild();
			while (child!=null)
			{
				if (clevel==2) break;
				int l=contextLevel(child);
				clevel=Math.max(clevel, l);
				child=child.getNextSibling();
			}
			if (clevel==2)
				isVisitor=false;
		}
		if (isVisitor && XmlNames.isQualifiedName(getSelect(call)))
			isVisitor=false;
		
			if (isVisitor)
		{
			// The visitor body is generated inside an anonymous class, so contextPrefix becomes
			// "TC.this." and the size is neither saved nor set. The position is reset to 0 and
			// raised before each node's body, so the first node sees position 1.
			saveContextNoSize(out);
			String oldContextPrefix = contextPrefix;
			contextPrefix="TC.this.";
			out.assignment(contextPrefix+"contextPosition","0");
			out.line("XVisitor "+varName+"= new XVisitor() {");
				out.line("final public boolean visit(XNode _cn) {");
					out.statement(contextPrefix+"contextPosition++");
					out.statement(contextPrefix+"contextNode   = _cn");
					out.line("try {");
						emitSelected(out, "node()[not(self::xsl:sort)]", call);
					out.line("} catch (Exception e) {");
						out.statement("throw TRT(e)");
					out.endBlock();		
					out.returnStatement("false");
				out.endBlock();		
			out.endBlockWith(";");		
	
			contextPrefix=oldContextPrefix;
			// The visitor walk call comes after the class body; context restoring follows it, so
			// the outer node and position are back once the walk ends.
			String expr = compileVisitor(out, call, varName, "true");
			if ((""!=expr)) out.statement(expr);
			restoreContextNoSize(out);
		} 
		else 
		{
			// Loop form: the node set is built, optionally sorted, and contextSize is set so
			// last() has a value; xitem(contextPosition++) reads index 0 for the first node while
			// leaving the position at 1.
			out.declaration("NodeSet", varName, compileSelect(out, call, 5));

			if (sorts.getLength()>0)
			{
				String sortName=buildSorter(out, sorts, 0);
				out.assignment(varName, sortName+".sort("+contextPrefixOrThis()+", "+varName+")");
			}
			
			saveContext(out);

			out.assignment(contextPrefix+"contextSize", varName+".getLength()");
			out.assignment(contextPrefix+"contextPosition", "0");
			out.whileStatement(stripTcPrefix("TC.contextPosition < TC.contextSize"));
				out.assignment(contextPrefix+"contextNode  ", varName+stripTcPrefix(".xitem(TC.contextPosition++)"));
				emitSelected(out, "node()[not(self::xsl:sort)]", call);
			out.endBlock();
	
			restoreContext(out);
		}
			
		out.line("// end: for-each ");
		out.endBlock();
	}
	
	
	final int nameIndex(String qname)
	{
		// Gives each distinct expanded name a fixed index in order of first request, the first
		// being 0; a repeated request returns the same index.
		ExpandedName en = expandedNameOfQName(qname);
		Integer idx = (Integer)exprNameIndex.get(en);
		if (idx!=null) return idx.intValue();
		int newIndex = exprNameIndex.size();
		exprNameIndex.put(en, new Integer(newIndex));
		return newIndex;
	}
		
	private void emitWithParams(JavaCodeWriter out, Element insertionPoint, NodeList children, boolean needValue)
	{
		// Each parameter's current slot is saved, then set for frame stackframe+1, the frame the
		// called template reaches after its stackframe++. The restore is attached to the calling
		// element, so the old values come back when that element is flushed after the call.
		for (int t=0;t<children.getLength();t++)
		{
			Element el=(Element)children.item(t);
			ExpandedName en = expandedNameOfQName(getAttr(el, "name"));
			out.line("// with-param "+en);
			String paramName=variables.getParamName(en, this);
			String tmpName = newTmpName();
			out.declaration("final int   ", tmpName+"sf", paramName+".sf");
			out.declaration("final XValue", tmpName+"xv", paramName+".value");
			out.statement(paramName+".set(stackframe+1, "+selectOrTree(out, el)+')');
			out.newLine();
			
			String restoreString = paramName+".set("+tmpName+"sf, "+tmpName+"xv)";
			variables.addToNode(insertionPoint, restoreString);
		}
	}

	private void emitCallTemplate(JavaCodeWriter out, Element el)
	{
		String name = getAttr(el, "name");
		// If no template of this name is ever declared, emitClass writes a stub that calls
		// templateUndefined.
		Template t = templateFor(name);
		out.newLine();
		out.line("// call-template: "+name);
		NodeList withParams = selectNodes("xsl:with-param", el);
		if (withParams.getLength()>0)
			emitWithParams(out,el,withParams, evalBoolean("ancestor::xsl:with-param", el));

		out.statement("evalTemplate"+t.id+"()");
	}

	private void emitApplyTemplates(JavaCodeWriter out, Element call)
	{
		out.newLine();
		out.line("// apply-templates");
		String mode = getAttr(call, "mode");
		if (mode==null) mode = "#default";
		String varName = newTmpName();
		String select = getSelect(call);
		
		NodeList sorts = selectNodes("xsl:sort", call);
		if (select!=null)
		{
			out.declaration("NodeSet", varName, compileSelect(out, call, 5));
		}
		else
		{
			// Without select, the children of the context node are processed.
			out.declaration("NodeSet ", varName, "xpChildren()");
		}

		if (sorts.getLength()>0)
		{
			String sortName=buildSorter(out, sorts, 0);
			out.assignment(varName, sortName+".sort("+contextPrefixOrThis()+", "+varName+")");
		}

		String applyCall;
		// A select of "*" or a single QName yields only elements, so the element dispatch is
		// called directly, skipping the node-type switch; needsApply tells emitMode to write the
		// matching NS method.
		if (select!=null && ("*".equals(select) || XmlNames.isQualifiedName(select)))
		{
			Mode m = modeByName(mode);
			applyCall = "applyElementTemplates"+m.id;
			m.needsApply=true;
		}
		else
		{
			applyCall = "applyTemplates"+modeIndex(mode);
		}

		NodeList withParams = selectNodes("xsl:with-param", call);
		if (withParams.getLength()>0)
			emitWithParams(out, call, withParams, evalBoolean("ancestor::xsl:with-param", call));
		

		out.statement(applyCall+"NS("+varName+")");
	}

	private void emitApplyImports(JavaCodeWriter out)
	{
		// Uses the enclosing template's mode and import precedence; the generated method considers
		// only templates of lower precedence in that mode. Example: the first request in mode 0
		// gives applyImports0_0().
		String applyImportsCall=modeByName(currentTemplate.mode).applyImportsName(currentTemplate.importPrecedence);
		logLine("Added apply-imports: "+applyImportsCall);
		out.statement(applyImportsCall);
	}

	final void saveContext(JavaCodeWriter out)
	{
		// Must be paired with restoreContext in LIFO order; the first nesting level saves into
		// _cn0, _cp0 and _cs0.
		int depth=contextDepth++;
		out.assignment("final XNode _cn"+depth, contextPrefix+"contextNode");
		out.assignment("final int   _cp"+depth, contextPrefix+"contextPosition");
		out.assignment("final int   _cs"+depth, contextPrefix+"contextSize");
	}

	final void restoreContext(JavaCodeWriter out)
	{
		int depth=--contextDepth;
		out.statement(contextPrefix+"contextNode     = _cn"+depth);
		out.statement(contextPrefix+"contextPosition = _cp"+depth);
		out.statement(contextPrefix+"contextSize     = _cs"+depth);
	}

	final void saveContextNoSize(JavaCodeWriter out)
	{
		// Variant for the visitor form, where the context size is never changed and so is not
		// saved.
		int depth=contextDepth++;
		out.assignment("final XNode  _cn"+depth, contextPrefix+"contextNode");
		out.assignment("final int    _cp"+depth, contextPrefix+"contextPosition");
	}

	final void restoreContextNoSize(JavaCodeWriter out)
	{
		int depth=--contextDepth;
		out.statement(contextPrefix+"contextNode     = _cn"+depth);
		out.statement(contextPrefix+"contextPosition = _cp"+depth);
	}

	private void emitVariable(JavaCodeWriter out, Element el)
	{
		// Global when the parent is the stylesheet element; assign="true" or "yes" on a global
		// throws.
		boolean global = evalBoolean("parent::xsl:stylesheet|parent::xsl:transform",el);
		boolean isAssignment = evalBoolean("@assign[.='true' or .='yes']", el);
		if (isAssignment && global)
		{
			throw new RuntimeException("Assigning in global context not possible");
		}
		
		ExpandedName en = expandedNameOfQName(getAttr(el, "name"));
		if (global)
		{
			boolean overridden = variables.addGlobal(el, false, en, expandedNameVarFor(en), prefixMappings.current);
			if (overridden) logLine("Overwriting Global Var/Param: "+en);
		} 
		else 
		{
			out.newLine();
			// An assignment updates the variable's existing holder in place, with nothing to
			// restore; when no target is found it falls through to a normal declaration.
			if (isAssignment) 
			{
				String target = variables.getVariableName(en);
				if (target!=null)
				{
					out.line("// variable assignment: "+en);
					out.statement(target+".assign("+selectOrTree(out,el)+")");
					return;
				}
			}
				
			String localName = variables.getLocalName(en, this);
			out.line("// set local variable: "+en);
			String tmpName = newTmpName();
			out.declaration("final int   ", tmpName+"sf", localName+".sf");
			out.declaration("final XValue", tmpName+"xv", localName+".value");
			out.statement(localName+".set(stackframe, "+selectOrTree(out,el)+')');
			out.newLine();
			
			String restoreLocal = localName+".set("+tmpName+"sf, "+tmpName+"xv); // clean up: "+en;
			// The saved value is restored after the last following sibling is emitted, or after
			// the parent when the variable is the last child, which limits the binding to its
			// following siblings.
			NodeList ins=selectNodes("following-sibling::node()", el);
			Node parent;
			if (ins.getLength()>0) parent=ins.item(ins.getLength()-1);
			else parent = el.getParentNode();
			
			variables.pushLocal(en, localName, restoreLocal, parent);
		}
	}
	
	private void emitValueOf(JavaCodeWriter out, Element call)
	{
		String select=getSelect(call).intern();
		boolean rawValue = ("yes".equalsIgnoreCase(getAttr(call, "disable-output-escaping")));
		// select="." copies the context node's string value directly, without compiling an
		// expression.
		if (select==".")
		{
			if (rawValue)
				out.statement("rhCopyStringValueRaw()");
			else
				out.statement("rhCopyStringValue()");
			return;
		}
		
		String expr = compileSelect(out, call, 3);
		if (rawValue)
		{
			out.statement("rhRawCharacters("+expr+")");
		}
		else
		{
			out.statement("rhCharacters("+expr+")");
		}
	}
	
	private void emitCopyOf(JavaCodeWriter out, Element call)
	{
		String select=getSelect(call).intern();
		if (select==".")
		{
			out.statement("rhCopyNode()");
			return;
		}

		try
		{
			// Parsed once here only to read the static result type: the type code also used where
			// a NodeSet is declared gives a node copy, any other type a value copy. Parse errors
			// become a RuntimeException carrying the message.
			XPathExpression expr = patternCompiler.factory.createExpression(select, prefixMappings.current);
			if (expr.getResultType()==5)
			{
				String nodeSet = compileSelect(out, call, 5);
				out.statement("rhCopyNode("+nodeSet+")");
				return;
			}
			String val = compileExpr(out, select, 0);
			out.statement("rhCopyValue("+val+")");
		} catch (XPathException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	private void emitCopy(JavaCodeWriter out, Element call)
	{
		// Attribute sets are applied right after the copy starts, before any child content is
		// emitted.
		out.statement("rhStartCopy()");	
		emitAttributeSets(out, call);
		emitChildren(out, call);
		out.statement("rhEndCopy()");
	}
	
	private void emitIf(JavaCodeWriter out, Element call)
	{
		String test = getAttr(call, "test");
		String condition = compileExpr(out, test, 1);
		out.ifStatement(condition);
		emitChildren(out, call);
		out.endBlock();
	}

	private void emitChooseFrom(JavaCodeWriter out, Element call, NodeList whens, int pos)
	{
		// Each when becomes an if whose else holds the rest, so whens A and B with otherwise O
		// give if (A) {...} else { if (B) {...} else { O } }. Each branch enters its element's
		// prefix scope and pops it after the children.
		if (pos==whens.getLength())
		{
			// otherwise...
			NodeList others = selectNodes("xsl:otherwise", call);
			if (others.getLength()>0)
			{
				prefixMappings.enterElement((Element)others.item(0));
				emitChildren(out, others.item(0));
				prefixMappings.popScope();
			}
		} 
		else
		{
			Element when=(Element)whens.item(pos);
			prefixMappings.enterElement(when);
			String test = getAttr(when, "test");
			out.ifStatement(compileExpr(out, test, 1));
			emitChildren(out, when);
			prefixMappings.popScope();
			out.endBlock();

			// Move on...
			out.line("else {");
			emitChooseFrom(out, call, whens, pos+1);
			out.endBlock();
		}		
	}

	private void emitChoose(JavaCodeWriter out, Element el)
	{
		NodeList whens = selectNodes("xsl:when", el);
		emitChooseFrom(out,el, whens, 0);
	}

	private void emitOutput(Element call)
	{
		// Statements run in the outer constructor in the order added; media-type is added last, so
		// an explicit one overrides the type derived from method, e.g. method="html" with
		// media-type="text/x" ends as text/x.
		String method=getAttr(call, "method");
		if (method!=null)
		{
			methodStatements.add("this.oMethod="+quote(method));
			String imethod=method.intern();
			if (imethod=="text") methodStatements.add("this.oMediaType=\"text/plain\"");
			else if (imethod=="xml") methodStatements.add("this.oMediaType=\"text/xml\"");
			else if (imethod=="html") methodStatements.add("this.oMediaType=\"text/html\"");
		}
		String v=getAttr(call, "version");
		if (v!=null) methodStatements.add("this.oVersion="+quote(v));
		v=getAttr(call, "encoding");
		if (v!=null) methodStatements.add("this.oEncoding="+quote(v));
		v=getAttr(call, "omit-xml-declaration");
		if (v!=null) methodStatements.add("this.oOmitXmlDeclaration="+quote(v));
		v=getAttr(call, "standalone");
		if (v!=null) methodStatements.add("this.oStandalone="+quote(v));
		v=getAttr(call, "doctype-public");
		if (v!=null) methodStatements.add("this.oDoctypePublic="+quote(v));
		v=getAttr(call, "doctype-system");
		if (v!=null) methodStatements.add("this.oDoctypeSystem="+quote(v));
		v=getAttr(call, "cdata-section-elements");
		if (v!=null) methodStatements.add("this.oCdataSectionElements="+quote(v));
		v=getAttr(call, "indent");
		if (v!=null) methodStatements.add("this.oIndent="+quote(v));
		v=getAttr(call, "media-type");
		if (v!=null) methodStatements.add("this.oMediaType="+quote(v));
	}

	private void emitKey(Element call)
	{
		// The match pattern becomes a static field at once, and the registration call is queued
		// for the TC constructor, so keys are defined before the transformation starts.
		ExpandedName en = expandedNameOfQName(getAttr(call, "name"));
		String prefixMappingName = prefixMappings.currentName();
		String patName = addPatternField(getAttr(call, "match"), prefixMappingName);
		String expr = patternCompiler.compileExpression(getAttr(call, "use"));
		keyDefinitions.add("addKeyDefinition("+expandedNameVarFor(en)+","+patName+","+expr+")");
	}
	
	private void emitElement(JavaCodeWriter out, Element el)
	{
		String name=getAttr(el, "name");
		String namespace=getAttr(el, "namespace");
		// A literal name without prefix or namespace takes the direct path. Anything else is split
		// at run time into prefix and local name, with the namespace from the namespace AVT or,
		// when absent, from the prefix through the current prefix mapping field.
		if (isNullOrNoBraces(name) && name.indexOf(':')<0  && namespace==null)			//handle non-Avt names thru straighter codepath (compiled at once)
		{
			out.statement("rhStartElement("+quote(name)+")");
			emitAttributeSets(out, el);
			emitChildren(out, el);
			out.statement("rhEndElement()");
		}
		else
		{
			String tmp=newTmpName();
			String namecode=compileAvt(out, name);
			out.declaration("String[]", tmp+"qn  ", "splitQName("+namecode+")");
			out.declaration("String  ", tmp+"pre ", tmp+"qn[0]");
			out.declaration("String  ", tmp+"ln  ", tmp+"qn[1]");
			out.declaration("String  ", tmp+"uri ", (namespace==null?"null":compileInternedAvt(out, namespace)));
			if (namespace==null)
			{
				out.ifStatement(tmp+"pre !=null");
				out.assignment(tmp+"uri",prefixMappings.currentName()+".getNamespaceForPrefix("+tmp+"pre)");
				out.endBlock();
			}
			out.statement("rhStartElement("+tmp+"uri, "+tmp+"pre, "+tmp+"ln)");
			emitAttributeSets(out, el);
			emitChildren(out, el);
			out.statement("rhEndElement()");
		}
	}
	
	private String contentValueCode(JavaCodeWriter out, Element element)
	{
		// Avoids capturing output where it can: no children gives "", a single text child its
		// literal, a single xsl:value-of its string expression; other content is captured by a
		// pushed string handler, and popStringHandler() becomes the value.
		Node child=element.getFirstChild();
		if (child==null) return quote("");
		if (child==element.getLastChild())
		{
			if (child.getNodeType()==Node.TEXT_NODE)
			{
				return quote(child.getNodeValue());
			}
			else if (child.getNodeType()==Node.ELEMENT_NODE && child.getLocalName().equals("value-of") && xslNamespace.equals(child.getNamespaceURI()))
			{
				return compileSelect(out,(Element)child, 3);
			}
		}
		out.statement("pushStringHandler()");
		emitChildren(out, element);
		return "popStringHandler()";
	}
	
	private void emitAttribute(JavaCodeWriter out, Element call)
	{
		// Four cases, by whether name and namespace are literal. A literal name that fails QName
		// validation or is an xmlns declaration gives no code. With a computed name, everything is
		// wrapped in an if on the name's validity, closed after rhAddAttribute.
		String tmp=newTmpName();
		String name=getAttr(call, "name");
		String namespace=getAttr(call, "namespace");
		
		boolean nameIsLiteral = isNullOrNoBraces(name);
		String nsRef, preRef, nmRef;
		if (nameIsLiteral)
		{
			QName q=QName.get(name);
			if (!q.isValid()) return;
			String prefix=q.prefix;
			if (prefix=="xmlns") return;
			else if (prefix==null && q.localName=="xmlns") return;

			// Literal namespace: when absent, the prefix's binding in the current mapping is used
			// and an unbound prefix is dropped; when present without a prefix, a prefix declared
			// for that URI on the element or an ancestor is used, else "ns".
			if (isNullOrNoBraces(namespace))
			{
				/*
					We are dealing with a literal namespace attribute
				*/
				if (namespace==null) 
				{
					if (prefix!=null)
					{
						namespace=prefixMappings.namespaceFor(prefix);
						if (namespace==null) prefix=null;
					}
				}
				else if (prefix==null)
				{
					prefix=prefixForUri(call, namespace);
					if (prefix==null) prefix="ns";
				}
				
				preRef=quote(prefix);
				nsRef=quote(namespace);
			}
			else
			{
				// Namespace AVT on a literal name: an empty result counts as no namespace, and
				// then a literal prefix is resolved at run time through the current mapping and
				// dropped if unbound; without a prefix, a non-null namespace gets "ns".
				nsRef=tmp+"_ns";
				preRef=tmp+"_pre";
				out.statement("String "+preRef+" = "+quote(prefix));
				out.statement("String "+nsRef+" = "+compileAvt(out, namespace));
				out.ifStatement(nsRef+".length()==0");
				out.assignment(nsRef, "null");
				out.endBlock();
				out.ifStatement(nsRef+"==null");
				if (prefix!=null)
				{
					out.assignment(nsRef, prefixMappings.currentName()+".getNamespaceForPrefix("+preRef+")");
					out.ifStatement(nsRef+"==null");
					out.assignment(preRef, "null");
					out.endBlock();
				}
				else
				{
					out.elseStatement();
					out.assignment(preRef, quote("ns"));
				}
				out.endBlock();
			}
			nmRef=quote(q.localName);
		}
		else
		{
			
			// Computed name: parsed with QName at run time, and the same prefix and namespace
			// rules as above are generated as code.
			out.statement("QName "+tmp+"_qn = QName.get("+compileAvt(out, name)+")");
			out.ifStatement(tmp+"_qn.isValid()");
			nmRef=tmp+"_qn.localName";
			preRef=tmp+"_pre";
			nsRef=tmp+"_ns";
			out.statement("String "+preRef+" = "+tmp+"_qn.prefix");

			if (isNullOrNoBraces(namespace))
			{
				out.statement("String "+nsRef+" = "+quote(namespace));
				if (namespace==null) 
				{
					out.ifStatement(preRef+"!=null");
						out.assignment(nsRef, prefixMappings.currentName()+".getNamespaceForPrefix("+preRef+")");
						out.ifStatement(nsRef+"==null");
							out.assignment(preRef, "null");
						out.endBlock();
					out.endBlock();
				}
				else
				{
					out.ifStatement(preRef+"==null");
						out.assignment(preRef, quote("ns"));
					out.endBlock();
				}
			}
			else
			{
				nsRef=tmp+"_ns";
				preRef=tmp+"_pre";
				out.statement("String "+nsRef+" = "+compileAvt(out, namespace));
				out.ifStatement(nsRef+".length()==0");
				out.assignment(nsRef, "null");
				out.endBlock();
				out.ifStatement(nsRef+"==null");
					out.ifStatement(preRef+"!=null");
						out.assignment(nsRef, prefixMappings.currentName()+".getNamespaceForPrefix("+preRef+")");
						out.ifStatement(nsRef+"==null");
							out.assignment(preRef, "null");
						out.endBlock();
					out.endBlock();
				out.elseStatement();
					out.ifStatement(preRef+"==null");
						out.assignment(preRef, quote("ns"));
					out.endBlock();
				out.endBlock();
			}
		}
		
		out.statement("rhAddAttribute("+nsRef+", "+preRef+", "+nmRef+", "+contentValueCode(out, call)+")");
		if (!nameIsLiteral)
		{
			out.endBlock();
		}
	}

	private void emitProcessingInstruction(JavaCodeWriter out, Element call)
	{
		String tmp=newTmpName();
		// The target is computed before the content, because the children are emitted into a
		// pushed string handler whose text becomes the instruction's data.
		String name=compileAvt(out, getAttr(call, "name"));
		out.declaration("String", tmp+"target", name);
		out.statement("pushStringHandler()");
		emitChildren(out, call);
		out.statement("rhPI("+tmp+"target, popStringHandler())");
	}

	private void emitComment(JavaCodeWriter out, Element call)
	{
		out.statement("pushStringHandler()");
		emitChildren(out, call);
		out.statement("rhComment(popStringHandler())");
	}

	private void emitAttributeSets(JavaCodeWriter out, Element el)
	{
		// The plain attribute is the one used on xsl:element and xsl:copy, the XSLT-namespaced one
		// the one used on literal result elements; each listed name becomes a call such as as1().
		String sets=getAttr(el, "use-attribute-sets");
		if (sets==null) 
		{
			sets=getAttrNS(el, xslNamespace, "use-attribute-sets");
			if (sets==null) return;
		}
		
		StringTokenizer st=new StringTokenizer(sets, " \t\n\r");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken();
			out.statement(attributeSetFor(expandedNameOfQName(name)).name);
		}
	}
	
	private AttributeSet attributeSetFor(ExpandedName en)
	{
		AttributeSet as = (AttributeSet)attributeSets.get(en);
		if (as!=null) return as;
		// The method name is taken after insertion, so the first set is as1(); a set used before
		// its declaration gets its name now and its elements later.
		attributeSets.put(en, as=new AttributeSet());
		as.name="as"+attributeSets.size()+"()";
		
		return as;
	}

	private void emitAttributeSetMethods(JavaCodeWriter out)
	{
		// All declarations of one name are merged into one method, in document order, each
		// declaration's own use-attribute-sets called before its attributes. Iteration follows
		// HashMap order, so method order in the output is not fixed.
		Iterator keys=attributeSets.keySet().iterator();
		while (keys.hasNext())
		{
			ExpandedName en = (ExpandedName)keys.next();
			AttributeSet set = (AttributeSet)attributeSets.get(en);
			out.line("// Evaluation of attribute-set: "+en);
			out.line("private void "+set.name+" throws TransformerException {");
			out.statement("stackframe++");
			ArrayList els=set.elements;
			int len = (els==null?0:els.size());
			for (int t=0;t<len;t++)
			{
				Element el = (Element)els.get(t);
				emitAttributeSets(out, el);
				emitChildren(out, el);
			}
			out.statement("stackframe--");
			out.endBlockWith("\n");
		}
	}
	
	private void declareAttributeSet(Element el)
	{
		String name = getAttr(el, "name");
		ExpandedName en = expandedNameOfQName(name);
		AttributeSet as = attributeSetFor(en);

		if (as.elements==null) as.elements=new ArrayList();
		as.elements.add(el);
	}
	
	private void emitNumber(JavaCodeWriter out, Element call)
	{
		// Absent attributes become null arguments, since compileExpr and compileAvt return null
		// for null input.
		String value = compileExpr(out, getAttr(call,"value"), 2);
		if (value!=null) value="new Double("+value+")";
		String level = compileAvt(out, getAttr(call,"level"));
		if (level==null) level=quote("single");
		// A level that does not compile to a plain quoted literal is interned at run time.
		if (level.charAt(0)!='"' || level.charAt(level.length()-1)!='"')
			level="("+level+").intern()";

		String countExpr = null;
		String count=getAttr(call, "count");
		if (count!=null) countExpr=addPatternField(count, prefixMappings.currentName());

		String fromNode = null;
		String from=getAttr(call, "from");
		if (from!=null) fromNode=addPatternField(from, prefixMappings.currentName());
		
		String lang=compileAvt(out, getAttr(call,"lang"));
		String letterValue=compileAvt(out, getAttr(call,"letter-value"));
		String groupingSeparator=compileAvt(out, getAttr(call,"grouping-separator"));
		String groupingSize=compileAvt(out, getAttr(call,"grouping-size"));
		if (groupingSize!=null) groupingSize="new Double("+groupingSize+")";
		
		// With no count and no from pattern, level single is passed as "simple".
		if (fromNode==null && countExpr==null && quote("single").equals(level))
			level=quote("simple");
			
		String formatString = compileAvt(out, getAttr(call,"format"));
		// Each xsl:number takes the next paramCount index, the first being 0; the final count goes
		// to TC's super constructor.
		out.statement("formatNumber("+(paramCount++)+','+value+','+formatString+','+level+','+countExpr+','+fromNode+','+lang+','+letterValue+','+groupingSeparator+','+groupingSize+")");
	}
	
	private void emitDecimalFormat(Element call)
	{
		// The first declaration also adds the shared static map and its accessor. Each declaration
		// then registers its symbols in a static initializer, with absent attributes passed as
		// null; an unnamed one is stored under "#default".
		JavaCodeWriter out=methodFields;
		if (needDecimalFormats)
		{
			addField("final private static HashMap decimalFormats = new HashMap()");
			out.line("protected DecimalFormatSymbols getDecimalFormat(String uri, String name) { return getDecimalFormat(decimalFormats, uri, name); }\n");
			needDecimalFormats=false;
		}
		
		String name = getAttr(call, "name");
		if (name==null) 
		{
			name="#default";
		}
		ExpandedName en = expandedNameOfQName(name);

		
		out.line("static {");
		out.statement("addDecimalFormat(decimalFormats,"+quote(en.namespaceURI)+','+quote(en.localName)+','
				+quote(getAttr(call, "decimal-separator"))+','
				+quote(getAttr(call, "grouping-separator"))+','
				+quote(getAttr(call, "percent"))+','
				+quote(getAttr(call, "per-mille"))+','
				+quote(getAttr(call, "zero-digit"))+','
				+quote(getAttr(call, "digit"))+','
				+quote(getAttr(call, "pattern-separator"))+','
				+quote(getAttr(call, "infinity"))+','
				+quote(getAttr(call, "NaN"))+','
				+quote(getAttr(call, "minus-sign"))
			+")");
		out.endBlockWith("\n");
	}
	private void registerStripSpace(Element call)
	{
		// Later declarations for the same name replace earlier ones, whether strip or preserve.
		String names = getAttr(call, "elements");
		StringTokenizer st=new StringTokenizer(names," \t\n\r");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken();
			ExpandedName en = expandedNameOfQName(name);
			if (en!=null) whitespaceRules.put(en, "strip");
		}
	}

	private void registerPreserveSpace(Element call)
	{
		String names = getAttr(call, "elements");
		StringTokenizer st=new StringTokenizer(names," \t\n\r");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken();
			ExpandedName en = expandedNameOfQName(name);
			if (en!=null) whitespaceRules.put(en, "preserve");
		}
	}

	private void emitExtensionClass(JavaCodeWriter out, Element call, String cname)
	{
		// The EEC instance is created only once, even if the code runs in a loop.
		String eecName = newEecName();
		addField("EEC "+eecName+";");
		// The instance lives in a field added through addField; the anonymous subclass body
		// follows, with contextPrefix "TC.this." inside it.
		out.line("if (null=="+eecName+") " +eecName+" = new EEC() {");
		String oldCP = contextPrefix;
		contextPrefix="TC.this.";
		
		out.line("protected void _execute() throws TransformerException {");
		// The element's local name selects a static method on the extension class, with '-'
		// replaced by '_', e.g. write-file calls the class's write_file(this).
		out.statement(cname+"."+call.getLocalName().replace('-','_')+"(this)");
		out.endBlock();
		
		// Pass in the prefix mappings for decoding of AVT attributes
		out.line("public com.britelin.jaxp.PrefixResolver getPrefixResolver() {");
		out.returnStatement(prefixMappings.currentName());
		out.endBlock();

		// Pass in all attributes that are used by this element
		NamedNodeMap attrs = call.getAttributes();
		if (attrs!=null && attrs.getLength() > 0) 
		{
			out.line("public String getAttribute(ExpandedName name) {");
			for (int t = 0; t < attrs.getLength(); t++) 
			{
				Node attr = attrs.item(t);
				out.statement("if (name=="+expandedNameVar(attr)+") return "+quote(attr.getNodeValue()));
			}
			out.returnStatement("null");
			out.endBlock();

			// Each attribute value is compiled as an AVT; if compiling throws, the writer is cut
			// back to undoPosition to drop partial output and the raw value is returned instead.
			out.line("public String getAttributeAVT(ExpandedName name) throws TransformerException {");
			for (int t = 0; t < attrs.getLength(); t++) 
			{
				Node attr = attrs.item(t);
				out.ifStatement("name=="+expandedNameVar(attr));
				int undoPosition=out.getLength();
				try
				{
					out.returnStatement(compileAvt(out, attr.getNodeValue()));
				} catch (Exception e)
				{
					out.setLength(undoPosition);
					out.returnStatement(quote(attr.getNodeValue()));
				}
				out.endBlock();
			}
			out.returnStatement("null");
			out.endBlock();
		}

		out.line("public void evalChildTemplates() throws TransformerException {");
		emitChildren(out, call);
		out.endBlock();
		
		out.endBlockWith(";");
		// contextPrefix is put back before the execute call, which runs in the enclosing TC
		// method.
		contextPrefix=oldCP;
		// Now, code to execute
		out.statement(eecName+".execute(TC.this)");
	}

	/**
	 * Only prefixed names are declared. The first function opens a static block, which emitClass
	 * closes; there each function is registered with a call that runs its body as an instance
	 * method of the active context. The arguments are evaluated in the caller's frame. Missing
	 * trailing arguments take their xsl:param defaults, and too many arguments fail at call time.
	 * The context node and frame are restored in finally, together with any parameter restores.
	 */
	private void declareFunction(Element el)
	{
		String name=getAttr(el, "name");
		int split=name.indexOf(':');
		// A name without a prefix, or with the colon first, is ignored.
		if (split<1) return;
		String prefix=name.substring(0,split);
		String simpleName=name.substring(split+1);
		String ns=lookupNamespace(el, prefix);

		JavaCodeWriter out=functionBody;
		if (out.getLength()==0)
		{
			out.line("// XPath extension functions declared by func:function");
			out.line("static {");
		}

		NodeList params = selectNodes("xsl:param", el);
		// The number is drawn from templateCounter, so it never equals an evalTemplate id.
		String methodName = "evalFunction"+(templateCounter++);
		out.line("new FuncFunction(xpathFactory,"+quote(ns)+", "+quote(simpleName)+") {");
		out.line("final protected XValue call(XNode cn, Operator[] args) {");
		out.returnStatement("((TC) get())."+methodName+"(cn, args)");
		out.endBlock();
		out.endBlockWith(";");

		out=templateBody;
		out.line("final private XValue "+methodName+"(XNode cn, Operator[] args) {");
		out.statement("final int al = args.length");
		// Example: with two xsl:param children, a call with one argument binds the first to av[0]
		// and evaluates the second's default; a call with three throws.
		out.ifStatement("al > "+params.getLength());
		out.statement("throw new XPathRuntimeException(\"Too many function arguments\")");
		out.endBlock();
		out.statement("final XValue[] av = new XValue[al]");
		out.statement("for (int i = 0; i < al; i++) av[i] = args[i].getValue(cn)");
		out.statement("stackframe++");
		out.statement("final XNode\t\toldContextNode\t\t= contextNode");
		out.statement("contextNode = cn");

		tmpCounter=0;
		// The saved values are declared before the try, so that finally can restore them.
		for (int t=0;t<params.getLength();t++)
		{
			ExpandedName en=expandedNameOfQName(getAttr((Element)params.item(t), "name"));
			String localName=variables.getLocalName(en, this);
			variables.getParamName(en, this);
			out.line("// Saving local variable");
			String tmpName = newTmpName();
			out.declaration("final int", tmpName+"sf", localName+".sf");
			out.declaration("final XValue", tmpName+"xv", localName+".value");

			String restoreLocal = localName+".set("+tmpName+"sf, "+tmpName+"xv)";
			// Restores are registered against the function element and written inside the finally
			// block by flushNode.
			variables.pushLocal(en, localName, restoreLocal, el);
		}
		out.line("try {");
		for (int t=0;t<params.getLength();t++)
		{
			Element param = (Element)params.item(t);
			ExpandedName en=expandedNameOfQName(getAttr(param, "name"));
			out.line("// add default params (if not passed): "+en);
			String localName=variables.getLocalName(en, this);
			out.assignment(localName+".sf", "stackframe");
			out.ifStatement("al > "+t);
			out.assignment(localName+".value","av["+t+"]");
			out.elseStatement();
			out.assignment(localName+".value",selectOrTree(out, param));
			out.endBlock();
		}
		// The body is not at top level: func:result in it is an instruction, not a declaration.
		atTopLevel=false;
		emitChildren(out, el);
		out.returnStatement("getFuncResult()");
		out.line("} catch (TransformerException e) {");
		out.statement("throw new XPathRuntimeException(e.toString())");
		out.line("} finally {");
 		out.statement("fnResult = null");
		out.statement("contextNode = oldContextNode");
		variables.flushNode(out, el);
		out.statement("stackframe--");
		out.endBlock();
		out.endBlockWith("\n");
	}

	private void emitFuncResult(JavaCodeWriter out, Element el)
	{
		String expr;
		// Without select, the content is built as a result tree fragment; the value is stored
		// through setFuncResult and returned by the function method's getFuncResult call.
		if (getSelect(el)==null)
		{
			out.statement("pushResultTreeFragmentHandler()");
			emitChildren(out, el);
			expr="popResultTreeFragmentHandler()";
		} else
		{
			expr=compileSelect(out, el, 0);
		}
		out.statement("setFuncResult("+expr+")");
	}
	
	private void emitExtensionElement(JavaCodeWriter out, Element el, String prefix, String simpleName)
	{
		// func:result is handled inline. Any other extension element needs a class registered for
		// its namespace; without one, or with an undeclared prefix, it produces no code.
		String namespace = lookupNamespace(el, prefix);
		if (namespace==null) return;

		String uri=namespace.intern();
		if ("http://exslt.org/functions"==uri && "result".equals(simpleName))
		{
			emitFuncResult(out, el);
		}
		else
		{
			String cname = (String)extensionClasses.get(uri);
			if (cname!=null)
				emitExtensionClass(out, el, cname);
		}
	}

	private void handleExtensionDeclaration(JavaCodeWriter out, Element el, String prefix, String simpleName)
	{
		// Only two kinds of top-level non-XSLT element act: func:function declares a function, and
		// pxsltc in the tag namespace registers a plugin and maps a namespace to an extension
		// class. getAttribute gives an empty string for a missing attribute, hence the length
		// checks.
		String namespace = lookupNamespace(el, prefix);
		if (namespace==null) return;
		
		String uri=namespace.intern();
		if ("http://exslt.org/functions"==uri)
		{
			if ("function".equals(simpleName))
				declareFunction(el);
		}
		else if ("tag:britelin.com,2006:xslt/extensions"==uri)
		{
			if ("pxsltc".equals(simpleName))
			{
				String ns = el.getAttribute("namespace");
				String cls = el.getAttribute("class");
				String plugin = el.getAttribute("plugin");
				if (plugin.length()>0) addPlugin(plugin);
				if (cls.length()>0 && ns.length()>0)
					extensionClasses.put(ns, cls);
			}
		}
	}
	
	
	/**
	 * Attributes in the XSLT namespace are skipped, and so is the declaration of that namespace.
	 * Every other value is treated as an AVT, and xmlns declarations are sent as attributes in the
	 * XMLNS namespace.
	 */
	private void emitLiteralAttributes(JavaCodeWriter out, Element el)
	{
		NamedNodeMap attributes = el.getAttributes();
		if (attributes==null) return;
		for (int t=0;t<attributes.getLength();t++)
		{
			Attr a=(Attr)attributes.item(t);
			String ns=a.getNamespaceURI();
			if (xslNamespace.equals(ns) || "http://www.w3.org/2000/xmlns/".equals(ns) && xslNamespace.equals(a.getNodeValue())) continue;

			String expr = compileAvt(out, a.getNodeValue());
			// Branches on the prefix of the attribute's qualified name: unprefixed names go out
			// with no namespace, xmlns forms as namespace declarations, and other prefixes with
			// the attribute's DOM namespace.
			QName q=QName.get(a.getNodeName());
			if (q.prefix==null)
			{
				if (q.localName=="xmlns") out.statement("rhAddAttribute(XMLNS_NS,null,XMLNS,"+expr+")");
				else out.statement("rhAddAttribute(null, null, \""+q.localName+"\", "+expr+")");
			}
			else
			{
				if (q.prefix=="xmlns") out.statement("rhAddAttribute(XMLNS_NS, XMLNS, \""+q.localName+"\","+expr+")");
				else out.statement("rhAddAttribute("+quote(a.getNamespaceURI())+", \""+q.prefix+"\", \""+q.localName+"\", "+expr+")");
			}
		}
	}
	
	
	private void emitElementNode(JavaCodeWriter out, Element call)
	{
		// XSL instructions, extension elements and literal result elements
		prefixMappings.enterElement(call);
		String namespaceURI = call.getNamespaceURI();
		String prefix       = call.getPrefix();
		String localName    = call.getLocalName().intern();

		boolean isXslElement=(xslNamespace.equals(namespaceURI) && !isAlias(prefix));
		if (isXslElement)
		{
			// Clearing atTopLevel here means only elements directly under xsl:stylesheet, for
			// which emitStylesheet sets it again, count as top-level declarations.
			atTopLevel=false;
			if (localName=="stylesheet" || localName=="transform")
			{
				sawRoot=true;
				emitStylesheet(out, call);
			}
			else if (localName=="import")			importStylesheet(out, call);
			else if (localName=="include")			includeStylesheet(out, call);
			else if (localName=="strip-space")		registerStripSpace(call);
			else if (localName=="preserve-space")	registerPreserveSpace(call);
			else if (localName=="output")			emitOutput(call);
			else if (localName=="key")				emitKey(call);
			else if (localName=="decimal-format")	emitDecimalFormat(call);
			else if (localName=="namespace-alias")	logWarning("namespace-alias: not yet implemented", null);
			else if (localName=="attribute-set")	declareAttributeSet(call);
			else if (localName=="variable")			emitVariable(out, call);

			else if (localName=="param")			// For Global Variables only...
			{
				// A param directly under the stylesheet is a global; others are emitted by
				// declareTemplate or declareFunction.
				if (1==selectNodes("parent::xsl:stylesheet|parent::xsl:transform", call).getLength())
				{
					ExpandedName en = expandedNameOfQName(getAttr(call, "name"));
					boolean overridden = variables.addGlobal(call, true, en, expandedNameVarFor(en), prefixMappings.current);
					if (overridden) logLine("Overwriting Global Var/Param: "+en);
				}
			}
			else if (localName=="template")			declareTemplate(call);
			else if (localName=="apply-templates")	emitApplyTemplates(out, call);
			else if (localName=="apply-imports")	emitApplyImports(out);
			else if (localName=="call-template")	emitCallTemplate(out, call);
			else if (localName=="element")			emitElement(out, call);
			else if (localName=="attribute")		emitAttribute(out, call);
			else if (localName=="text")
			{
				// Treatment as literal text
				rawOutput=("yes".equals(getAttr(call, "disable-output-escaping")));
				// rawOutput holds only while this element's text children are emitted.
				emitChildren(out, call);
				rawOutput=false;
			}
			else if (localName=="processing-instruction")	emitProcessingInstruction(out, call);
			else if (localName=="comment")			emitComment(out, call);
			else if (localName=="copy")				emitCopy(out, call);
			else if (localName=="value-of")			emitValueOf(out, call);
			else if (localName=="number")			emitNumber(out, call);
			else if (localName=="for-each")			emitForEach(out, call);
			else if (localName=="if")				emitIf(out, call);
			else if (localName=="choose")			emitChoose(out, call);
			else if (localName=="when" || localName=="sort")	{ /* handled by the enclosing instruction */ }
			else if (localName=="copy-of")			emitCopyOf(out, call);
			else if (localName=="with-param")		{ /* handled by the enclosing instruction */ }
			else if (localName=="message")
			{
				// The content is captured as a string and logged at run time.
				out.statement("pushStringHandler()");
				emitChildren(out, call);
				out.statement("logger.info(\"CompiledTransformer\",popStringHandler(),null)");
			}
			else
			{
				logLine("ERROR: Unknown xsl:element: "+localName);
			}
		}
		else
		{
			// The first non-XSLT element seen before any xsl:stylesheet is a literal result
			// element used as the whole stylesheet. It must carry some XSLT-namespaced attribute,
			// and its content becomes a template matching "/" in the default mode.
			if (!sawRoot)
			{
				sawRoot=true;		// run this only once...
				
				Element el=call;
				
				NodeList attrs = selectNodes("@xsl:*", el);
				if (attrs.getLength()==0)
				{
					throw new RuntimeException("attribute xsl:version expected!");
				}
				
				// literal result element used as the stylesheet: a template matching "/"
				String mode="#default";
				Template t = new Template(templateCounter++);
				t.importPrecedence=importPrecedence;
				t.mode=mode;
				t.matchText="/";
				t.prefixMapping = prefixMappings.current;
				
				addTemplateToMode(mode, t);
				currentTemplate=t;
		
				JavaCodeWriter body = templateBody;
				body.line("final private void evalTemplate"+t.id+"() throws TransformerException {");
				body.statement("stackframe++");
		
				tmpCounter=0;

				String mapped = aliasOf(prefix);
				if (mapped==null && namespaceURI==null)
				{
					body.statement("rhStartElement("+quote(localName)+")");
				}
				else
				{
					body.statement("rhStartElement("+quote(namespaceURI) +","+quote(mapped)+","+quote(localName)+")");
				}
				emitLiteralAttributes(body, el);
				emitChildren(body, el);
				body.statement("rhEndElement()");
				body.statement("stackframe--");
				body.endBlock();
			}
			else if (atTopLevel)
			{
				// Non-XSLT elements at the top level are declarations such as functions and
				// plugins, never output.
				handleExtensionDeclaration(out, call, prefix,localName);
			}
			else if (prefix!=null && extensionPrefixes.containsKey(prefix))
			{
				// Elements whose prefix was listed in extension-element-prefixes are extension
				// instructions.
				emitExtensionElement(out, call, prefix,localName);
			}
			else
			{
				String mapped = aliasOf(prefix);
				// A null writer means the element lies outside any method being generated, so it
				// is only logged.
				if (out==null)
				{
					logLine("Skipping Element: "+quote(namespaceURI)+","+quote(mapped)+","+quote(localName));
				}
				else
				{
					if (mapped==null && namespaceURI==null)
					{
						out.statement("rhStartElement("+quote(localName)+")");
					}
					else
					{
						out.statement("rhStartElement("+quote(namespaceURI) +","+quote(mapped)+","+quote(localName)+")");
					}
					emitAttributeSets(out, call);
					emitLiteralAttributes(out, call);
					emitChildren(out, call);
					out.statement("rhEndElement()");
				}
			}
		}
		prefixMappings.popScope();
	}

	private static boolean isWhitespace(String text)
	{
		// Any char code up to 32 counts as whitespace, including control characters; an empty
		// string counts as whitespace.
		for (int t = 0; t < text.length(); t++) 
			if (text.charAt(t) > 32) return false;
		return true;
	}

	private static boolean preservesWhitespace(Node node)
	{
		// Walks up from node: an xsl:text element or the nearest xml:space attribute decides, and
		// any xml:space value other than preserve, ignoring case, gives false. Reaching the top
		// gives false.
		if (node==null) return false;

		if (xslNamespace.equals(node.getNamespaceURI()) && "text".equals(node.getLocalName())) return true;

		NamedNodeMap attrs = node.getAttributes();
		if (attrs!=null)
		{
			for (int i=0;i<attrs.getLength();i++)
			{
				Node attr = attrs.item(i);
				if ("xml:space".equals(attr.getNodeName())) return "preserve".equalsIgnoreCase(attr.getNodeValue());
			}
		}
		return preservesWhitespace(node.getParentNode());
	}

	private static String hex4(int i) 
	{
		// Pads to four lowercase hex digits, e.g. 0x1f gives "001f".
		String s = Integer.toString(i, 16);
			while (s.length() < 4) s = '0' + s;
		return s;
	}

	static String quote(String str) 
	{
		// Produces a Java string literal: tab, newline, carriage return, quote and backslash get
		// escape sequences, and other chars below space or above 127 become a backslash-u escape
		// with four hex digits. A null input gives the bare word null, so the generated code
		// passes a Java null.
		if (str==null) return "null";
		StringBuffer sb = new StringBuffer(str.length()+4);
		sb.append('"');
		for (int i = 0; i < str.length(); i++) 
		{
			switch (str.charAt(i)) {
			case 0x09:	sb.append("\\t");			break;
			case 0x0a:	sb.append("\\n");			break;
			case 0x0d:	sb.append("\\r");			break;
			case '\"':	sb.append("\\\"");			break;
			case '\\':	sb.append("\\\\");			break;
			default:
				if (str.charAt(i)<' ' || str.charAt(i)>127)
				{
					sb.append("\\u"+hex4(str.charAt(i)));
				}
				else
				{
					sb.append(str.charAt(i));
				}
				break;
			}
		}
		sb.append('"');
		return sb.toString();
	}
	
	final void addField(String s)
	{
		// Collected in otherFields, which emitClass writes after variables and global
		// initialisation.
		otherFields.statement(s);
	}

	private void emitClass(FileWriter out) throws IOException
	{
		// Writes the source in a fixed order and drops each structure once it is written. The TC
		// class closes with stubs for called but undeclared templates, and the outer class's
		// constructor then applies the xsl:output settings.
		String eol="\n";

		JavaCodeWriter code=new JavaCodeWriter();

		if (packageName!=null)
		{
			code.statement("package "+packageName);
		}
		code.statement("import java.util.*");
		code.statement("import java.text.DecimalFormatSymbols");
		code.statement("import com.britelin.jaxp.ExpandedName");
		code.statement("import com.britelin.xsltc.*");
		code.statement("import com.britelin.xsltc.rt.*");
		code.statement("import com.britelin.xsltc.output.*");
		code.statement("import com.britelin.xsltc.objectmodel.*");
		code.statement("import com.britelin.xpath.*");
		code.statement("import com.britelin.util.dom.*");
		code.statement("import org.w3c.dom.*");
		code.statement("import javax.xml.transform.*");
		code.newLine();
		code.line("final public class "+className+" extends CompiledTransformer { ");
		code.newLine();
	
		code.line("final static class TC extends CompiledXContext {");
		code.newLine();
	
		// XPath Management services
		code.statement("final static XPathFactory xpathFactory = createXPathFactory()");
		code.line("final public XPathFactory getXPathFactory() { return xpathFactory; }\n");
		code.line("static XPathExpression compile(String s) { return compile(xpathFactory,s); } ");
		code.line("static XPathExpression compile(String s, com.britelin.jaxp.PrefixResolver p) { return compile(xpathFactory,s,p); } ");
		code.line("static XPathPattern    compilePattern(String s) { return compilePattern(xpathFactory,s); } ");
		code.line("static XPathPattern    compilePattern(String s, com.britelin.jaxp.PrefixResolver p) { return compilePattern(xpathFactory,s,p); } ");
		code.line("static XPathPattern[]  compilePatterns(String s) { return compilePatterns(xpathFactory,s); } ");
		code.line("static XPathPattern[]  compilePatterns(String s, com.britelin.jaxp.PrefixResolver p) { return compilePatterns(xpathFactory,s,p); }\n");
		code.flushTo(out);
	
		// Prefix mapping fields come first because pattern and expression fields below name them;
		// after this point prefixMappings is null, so no further mapping can be named.
		prefixMappings.emitDeclarations(code);
		prefixMappings=null;
		code.flushTo(out);
		patternCompiler.emitDeclarations(code);
		logLine("\nXPath Expression Treatment\ninlined="+patternCompiler.inlinedCount+"\ncompiled="+patternCompiler.compiledCount);
		patternCompiler=null;
		code.flushTo(out);

		// XPath Pattern Declarations with reusing already defined patterns
		if (compiledPatterns.size()>0)
		{
			code.line("// Compiled XPath Patterns:");
			for (int t=0;t<compiledPatterns.size();t++)
			{
				PatternEntry pe = (PatternEntry)compiledPatterns.get(t);
				String patName = "final static XPathPattern "+pe.patternName;
				String patExpr;
				if (pe.isUnion)
				{
					patExpr = "[] = compilePatterns("+quote(pe.patternText);
					if (pe.prefixMappingName==null) patExpr+=")";
					else patExpr+=", "+pe.prefixMappingName+")";
				}
				else if (pe.parent==null)
				{
					patExpr = " = compilePattern("+quote(pe.patternText);
					if (pe.prefixMappingName==null) patExpr+=")";
					else patExpr+=", "+pe.prefixMappingName+")";
				}
				else
				{
					String patParent = patternName(pe.parent);
					patExpr = " = "+patParent+"["+pe.index+"];";
				}
				code.statement(patName+patExpr);
			}
			code.newLine();
			code.flushTo(out);
		}
		compiledPatterns=null;

		if (whitespaceRules.size()>0)
		{
			// The checker tests specific names first, then namespace wildcards, then the "*"
			// default, which is preserve when no "*" rule exists. Example: strip-space "*" with
			// preserve-space "pre" returns false for pre and true otherwise.
			code.line("final static WhitespaceStripChecker WSCC = new WhitespaceStripChecker() {");
			code.line("final public boolean shouldStripWS(ExpandedName name) {");
			
			String defaultRule="preserve";
			HashMap wildcardUri=new HashMap();
			HashMap specific=new HashMap();
	
			Iterator keyIterator;
			keyIterator = whitespaceRules.keySet().iterator();
			while (keyIterator.hasNext())
			{
				ExpandedName en = (ExpandedName)keyIterator.next();
				String strip = (String)whitespaceRules.get(en);
				if (en.namespaceURI==null)
				{
					if (en.localName=="*")		defaultRule = strip;
					else specific.put(en, strip);
				}
				else if (en.localName=="*")	wildcardUri.put(en, strip);
				else specific.put(en, strip);
			}
	
			keyIterator = specific.keySet().iterator();
			while (keyIterator.hasNext())
			{
				ExpandedName en = (ExpandedName)keyIterator.next();
				String rule = (String)whitespaceRules.get(en);
				code.statement("if (name=="+expandedNameVarFor(en)+")"+" return "+(rule=="strip"));
			}
			
			keyIterator = wildcardUri.keySet().iterator();
			while (keyIterator.hasNext())
			{
				ExpandedName en = (ExpandedName)keyIterator.next();
				String rule = (String)whitespaceRules.get(en);
				code.statement("if (name.namespaceURI=="+quote(en.namespaceURI)+")"+" return "+(rule=="strip"));
			}
			
			code.returnStatement(String.valueOf(defaultRule=="strip"));
			
			code.endBlock();
			code.endBlockWith(";\n");
			
			code.line("final protected WhitespaceStripChecker getWSSC() {");
			code.returnStatement("WSCC");
			code.endBlockWith("\n");
		}
		code.flushTo(out);
	
		// Written after the whitespace block and after all dispatch code, so every name requested
		// through expandedNameVarFor is included.
		if (expandedNames.size()>0)
		{
			code.line("// Expanded Name Variables");
			Iterator keyIterator = expandedNames.keySet().iterator();
			while (keyIterator.hasNext())
			{
				ExpandedName en = (ExpandedName)keyIterator.next();
				code.declaration(
					"final static ExpandedName", (String)expandedNames.get(en),
					"ExpandedName.iget("+quote(en.namespaceURI) +','+quote(en.localName)+")");
			}
			code.newLine();
			code.flushTo(out);
		}
	
		expandedNames=null;
		String paramsVar=variables.emitDeclarations(code);
		variables=null;
		code.flushTo(out);
		
		classFields.flushTo(out);
		classFields=null;
		code.flushTo(out);
		
		// Other fields
		if (otherFields.getLength()>0)
		{
			out.write("\t\t// Other fields (static and instance)\n");	
			otherFields.newLine();
			otherFields.flushTo(out);
		}
		otherFields=null;

		methodFields.flushTo(out);
		methodFields=null;
		
		// XPath Extension Functions
		if (functionBody.getLength()>0)
		{
			functionBody.endBlockWith("\n");
			functionBody.flushTo(out);
		}
		functionBody=null;
		
		// Methods
		templateBody.flushTo(out);
		templateBody=null;
		helpers.flushTo(out);
		helpers=null;

		// Sets baseURI to the main stylesheet and applies the default mode, whose id generate
		// fixed by creating it first.
		code.line("final protected void startTransformation() throws TransformerException {");
		code.assignment("baseURI", quote(currentHref));
		code.statement("applyTemplates"+modeIndex("#default")+"()");
		code.endBlockWith("\n\n");
		
		code.line("TC() {");
		code.statement("super("+paramCount+")");
		for (int t=0;t<keyDefinitions.size();t++)
		{
			String key = keyDefinitions.get(t).toString();
			code.statement(key);
		}

		code.assignment("parameters", paramsVar);
		code.endBlockWith("\n\n");
		keyDefinitions = null;
		
		// Named templates referenced by call-template but never declared get a stub, so every call
		// has a method; calling one reports templateUndefined at run time.
		Iterator keys=templates.keySet().iterator();
		while (keys.hasNext())
		{
			ExpandedName en = (ExpandedName)keys.next();
			Template t = (Template)templates.get(en);
			if (t.emitted) continue;
			
			code.line("final private void evalTemplate"+t.id+"() throws TransformerException { templateUndefined("+quote(en.toString())+"); }\n");
		}

		code.line("} // End of class TC\n");
		code.flushTo(out);

		if (forMain)
		{
			code.line("public static void main(String[] args) throws Exception {");
			code.statement("new "+className+"().transformMain(args)");
			code.endBlockWith(eol+eol);
		}
		
		code.line("public "+className+"() {");
		code.statement("super(new TC())");
		for (int t=0;t<methodStatements.size();t++)
		{
			code.statement(methodStatements.get(t).toString());
		}
		code.endBlockWith(eol);
		code.endBlock();
		
		code.flushTo(out);
	}

	final String selectOrTree(JavaCodeWriter out, Element el)
	{
		// No select and no content gives EMPTYSTRING; content without select is captured as a
		// result tree fragment; otherwise the compiled select value.
		if (getSelect(el)==null)
		{
			if (el.getFirstChild()==null) return "EMPTYSTRING";
			out.statement(contextPrefix+"pushResultTreeFragmentHandler()");
			emitChildren(out, el);
			return contextPrefix+"popResultTreeFragmentHandler()";
		} else
		{
			return compileSelect(out, el, 0);
		}
	}

	static class AttributeSet
	{
		String name;
		ArrayList elements;
	}

	
	static class PatternEntry 
	{
		String patternText;
		String prefixMappingName;
		String patternName;
		XPathPattern parent;
		int index;
		boolean isUnion;
	}
	

	//*************************************************************
	// Mode
	//*************************************************************
	static class Mode		
	{
		/**
		 * One XSLT mode: its templates, newest first, and the apply-imports methods requested for
		 * it; emitMode turns these into the applyTemplates family of methods.
		 */
		int id;
		ExpandedName expandedName;
		ArrayList templates = new ArrayList();
		boolean needsApply;
		HashMap applyImportsMap;					// import precedence (Integer) -> method name
		
		Mode(ExpandedName en, int id)
		{
			this.expandedName=en;
			this.id=id;
		}


		String applyImportsName(int importIndex)
		{
			// Names are cached per import precedence and numbered by creation order, e.g. the
			// first requested in mode 2 is applyImports2_0(); emitMode writes one method for each
			// entry.
			if (applyImportsMap==null) applyImportsMap = new HashMap();
			Integer importing = new Integer(importIndex);
			String name = (String)applyImportsMap.get(importing);
			if (name!=null) return name;

			name="applyImports"+id+"_"+applyImportsMap.size()+"()";
			applyImportsMap.put(importing, name);
			return name;
		}
	
		
		/**
			Emits the applyTemplates methods of this mode.
		*/
		void emitMode(JavaCodeWriter helpers, StylesheetCompiler2 compiler)
		{
			ArrayList sofar = new ArrayList();
			for (int t=0;t<templates.size();t++)
			{
				Template tp=(Template)templates.get(t);
				try {
					// Each match pattern is parsed again with its template's prefix mapping; only
					// patterns that need prefixes get a named mapping.
					XPathPattern pattern = compiler.patternCompiler.factory.createPattern(tp.matchText, tp.prefixMapping);
					String prefixMappingName = null;
					if (((XPathQuery)pattern).requiresPrefixResolver())
					{
						prefixMappingName = compiler.prefixMappings.nameOf(tp.prefixMapping);
					}
					// A union pattern is split into alternatives that share the template id, so
					// each reaches the same evalTemplate method but carries its own default
					// priority; an explicit priority applies to all alternatives.
					XPathPattern[] union = pattern.unionSplit();
					if (union==null)
					{
						tp.pattern = compiler.registerPattern(tp.matchText, prefixMappingName, pattern);
						// priorities are used in the dispatch tables
						if (Double.isNaN(tp.priority)) tp.priority=pattern.getPriority();
						sofar.add(tp);
					}
					else
					{
						union = compiler.registerUnion(pattern, tp.matchText, union, prefixMappingName);
						
						for (int p=0;p<union.length;p++)
						{
							Template alt = new Template(tp.id);		// will produce evalTemplateX
							alt.pattern = union[p];
							alt.matchText = union[p].getPatternString();
							alt.prefixMapping = tp.prefixMapping;
							alt.importPrecedence = tp.importPrecedence;
							if (Double.isNaN(tp.priority)) alt.priority = alt.pattern.getPriority();
							else alt.priority=tp.priority;
							sofar.add(alt);
						}
					}
				} catch (XPathException e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
			}
			Template[] templates = new Template[sofar.size()];
			sofar.toArray(templates);

			// Sort templates by import precedence, then in priority order
			for (int i=1;i<templates.length;i++)
			{
				int j=i;
				while (j>0 && (templates[j].importPrecedence>templates[j-1].importPrecedence
						|| templates[j].importPrecedence==templates[j-1].importPrecedence && templates[j].priority>templates[j-1].priority)) 
				{
					Template exch=templates[j];
					templates[j]=templates[j-1];
					templates[--j]=exch;
				}
			}

			// Determine one-off applyTemplate shortcuts
			boolean hasAttrs=false;
			boolean hasText =false;
			boolean allTextEmpty = true;
			boolean textAlwaysMatched = false;
			boolean hasComment=false;
			boolean hasPI=false;
			for (int t=0;t<templates.length;t++)
			{
				XPathPattern p=templates[t].pattern;
				if (p.canMatch(Node.ATTRIBUTE_NODE)) hasAttrs=true;
				if (p.canMatch(Node.TEXT_NODE)) 
				{
					// If every template that can match text has an empty body and one of them matches
					// every text node, text nodes produce no output, and the text case is left
					// without a call.
					allTextEmpty=allTextEmpty&templates[t].emptyBody;
					textAlwaysMatched=textAlwaysMatched || compiler.matchesNodeType(templates[t].matchText, p, Node.TEXT_NODE, templates[t].prefixMapping)=="true";
					hasText=true;
				}
				if (p.canMatch(Node.COMMENT_NODE)) hasComment=true;
				if (p.canMatch(Node.PROCESSING_INSTRUCTION_NODE)) hasPI=true;
			}

			JavaCodeWriter out=helpers;
			out.newLine();
			
			// Elements always go to element dispatch. Attribute and text nodes fall back to
			// copying the node's value when no template can match them, while comments and PIs
			// without templates fall to default and produce nothing.
			out.line("private void applyTemplates"+this.id+"() throws TransformerException {");
			out.line("switch(contextNode.getNodeType()) {");
				out.line("case Node.ELEMENT_NODE:");
				out.line("  applyElementTemplates"+id+"();");
				out.line("\t return;");
				out.line("case Node.ATTRIBUTE_NODE:");
				if (hasAttrs) out.line("  applyAttributeTemplates"+id+"();");
				else out.line("  rhCopyNodeValue();");
				out.line("\t return;");
				out.line("case Node.TEXT_NODE:");
				out.line("case Node.CDATA_SECTION_NODE:");
				if (hasText)
				{
					if (!allTextEmpty || !textAlwaysMatched) out.line("  applyTextTemplates"+id+"();");
				} 
				else out.line("  rhCopyNodeValue();");
				out.line("\t return;");
				if (hasPI)
				{
					out.line("case Node.PROCESSING_INSTRUCTION_NODE:");
					out.line("  applyPITemplates"+id+"();");
					out.line("\t return;");
				}
				if (hasComment)
				{
					out.line("case Node.COMMENT_NODE:");
					out.line("  applyCommentTemplates"+id+"();");
					out.line("\t return;");
				}
				out.line("case Node.DOCUMENT_NODE:");
				out.line("case Node.DOCUMENT_FRAGMENT_NODE:");
				out.line("  applyRootTemplates"+id+"();");
				out.line("\t return;");
				out.line("default:");
				out.line("\t return;");
			out.endBlock();
			out.endBlockWith("\n\n");

			// Iterates a node set with the context saved and restored; the position is advanced
			// before each dispatch, so templates see 1-based positions and the set's length as
			// size.
			out.line("final private void applyTemplates"+id+"NS(NodeSet ns) throws TransformerException {");
			out.line("final int s = ns.getLength();");
			out.ifStatement("s>0");
			out.statement("final XNode cn = contextNode");
			out.statement("final int   cp = contextPosition");
			out.statement("final int   cs = contextSize");
			out.statement("contextSize = s");
			out.statement("contextPosition=0;");
			out.whileStatement("contextPosition<s");
				out.statement("contextNode   = ns.xitem(contextPosition++)");
				out.statement("applyTemplates"+id+"()");
			out.endBlock();
			out.statement("contextNode=cn; contextPosition=cp; contextSize = cs");
			out.endBlock();
			out.endBlockWith("\n\n");
			
			if (needsApply)
			{
				out.line("final private void applyElementTemplates"+id+"NS(NodeSet ns) throws TransformerException {");
				out.statement("final int s = ns.getLength()");
				out.ifStatement("s>0");
				out.statement("final XNode cn = contextNode");
				out.statement("final int   cp = contextPosition");
				out.statement("final int   cs = contextSize");
				out.statement("contextSize = s");
				out.statement("contextPosition=0;");
				out.whileStatement("contextPosition<s");
					out.statement("contextNode   = ns.xitem(contextPosition++)");
					out.statement("applyElementTemplates"+id+"()");
				out.endBlock();
				out.statement("contextNode=cn; contextPosition=cp; contextSize = cs");
				out.endBlock();
				out.endBlockWith("\n\n");
			}
			
			out.line("final private void applyElementTemplates"+id+"() throws TransformerException {");
				emitElementDispatch(out, templates, compiler);
				// When dispatch finds no template, the element's children are processed in the
				// same mode.
				out.statement("applyTemplates"+id+"NS(xpChildren())");
			out.endBlockWith("\n\n");
	
			if (hasText)
			{
				out.line("private void applyTextTemplates"+id+"() throws TransformerException {");
				if (!emitTypeTemplates(templates, Node.TEXT_NODE,out, compiler))
				{
					out.statement("rhCopyNodeValue()");
				}
					
				out.endBlockWith("\n\n");
			}
	
			if (hasAttrs)
			{
				out.line("private void applyAttributeTemplates"+id+"() throws TransformerException {");
				if (!emitTypeTemplates(templates, Node.ATTRIBUTE_NODE,out, compiler))
				{
					out.statement("rhCopyNodeValue()");
				}
		
				out.endBlockWith("\n\n");
			}

			if (hasComment)
			{
				out.line("private void applyCommentTemplates"+id+"() throws TransformerException {");
				emitTypeTemplates(templates, Node.COMMENT_NODE,out, compiler);
				out.endBlockWith("\n\n");
			}

			if (hasPI)
			{
				out.line("private void applyPITemplates"+id+"() throws TransformerException {");
				emitTypeTemplates(templates, Node.PROCESSING_INSTRUCTION_NODE,out, compiler);
				out.endBlockWith("\n\n");
			}

			out.line("private void applyRootTemplates"+id+"() throws TransformerException {");
				if (!emitTypeTemplates(templates, Node.DOCUMENT_NODE,out, compiler))
				{
					// Without an unconditional root match, the root's children are processed in
					// this mode.
					out.statement("applyTemplates"+id+"NS(xpChildren())");
				}
			out.endBlockWith("\n\n");
			
			if (applyImportsMap!=null)
			{
				out.line("// APPLY-IMPORTS");
				Iterator importIters=applyImportsMap.keySet().iterator();
				while (importIters.hasNext())
				{
					Integer importLevel = (Integer)importIters.next();
					emitApplyImportsMethod(out, (String)applyImportsMap.get(importLevel), importLevel.intValue(), templates, compiler);
				}
				out.newLine();
			}
		}
		

		private void emitApplyImportsMethod(JavaCodeWriter out, String methodName, int importLevel, Template[] allTemplates, StylesheetCompiler2 compiler)
		{
			// Same dispatch shape as applyTemplates, but over only the templates with precedence
			// below importLevel, written as a switch method plus helpers named from methodName,
			// e.g. e_applyImports0_0(). Elements with no lower template fall through to
			// applyTemplates on children in the full mode.
			ArrayList h = new ArrayList();
			for (int t=0;t<allTemplates.length;t++)
			{
				if (allTemplates[t].importPrecedence < importLevel) h.add(allTemplates[t]);
			}
			
			Template[] templates = new Template[h.size()];
			h.toArray(templates);
						
			out.newLine();
			
			out.line("private void "+methodName+" throws TransformerException {");
			out.line("switch(contextNode.getNodeType()) {");
				out.line("case Node.ELEMENT_NODE:");
				out.statement("  e_"+methodName);
				out.statement("\t break");
				out.line("case Node.ATTRIBUTE_NODE:");

				boolean hasAttrs=false;
				boolean hasText=false;
				boolean hasComment=false;
				boolean hasPI=false;
				for (int t=0;t<templates.length;t++)
				{
					XPathPattern p=templates[t].pattern;
					if (p.canMatch(Node.ATTRIBUTE_NODE)) hasAttrs=true;
					if (p.canMatch(Node.TEXT_NODE)) hasText=true;
					if (p.canMatch(Node.COMMENT_NODE)) hasComment=true;
					if (p.canMatch(Node.PROCESSING_INSTRUCTION_NODE)) hasPI=true;
				}
				
				if (hasAttrs)
					out.statement("  a_"+methodName);
				else out.statement("  rhCopyNodeValue()");
				out.statement("\t break");
				out.line("case Node.TEXT_NODE:");
				out.line("case Node.CDATA_SECTION_NODE:");
				if (hasText)
				{
					out.statement("  t_"+methodName);
				} 
				else out.statement("  rhCopyNodeValue()");
				out.statement("\t break");
				if (hasPI)
				{
					out.line("case Node.PROCESSING_INSTRUCTION_NODE:");
					out.statement("  pi_"+methodName);
					out.statement("\t break");
				}
				if (hasComment)
				{
					out.line("case Node.COMMENT_NODE:");
					out.statement("  c_"+methodName);
					out.statement("\t break");
				}
				out.line("case Node.DOCUMENT_NODE:");
				out.line("case Node.DOCUMENT_FRAGMENT_NODE:");
				out.statement("  r_"+methodName);
				out.statement("\t break");
				out.line("default:");
				out.statement("\t break");
			out.endBlock();
			out.endBlock();
		
			out.newLine();
			out.line("final private void e_"+methodName+" throws TransformerException {");
			emitElementDispatch(out, templates, compiler);
			out.statement("applyTemplates"+id+"NS(xpChildren())");
			out.endBlock();

			if (hasText)
			{
				out.newLine();
				out.line("private void t_"+methodName+" throws TransformerException {");
				if (!emitTypeTemplates(templates, Node.TEXT_NODE, out, compiler))
				{
					out.statement("rhCopyNodeValue()");
				}
					
				out.endBlock();
			}
	
			if (hasAttrs)
			{
				out.newLine();
				out.line("private void a_"+methodName+" throws TransformerException {");

				if (!emitTypeTemplates(templates, Node.ATTRIBUTE_NODE, out, compiler))
				{
					out.statement("rhCopyNodeValue()");
				}
				out.endBlock();
			}
	
			if (hasComment)
			{
				out.newLine();
				out.line("private void c_"+methodName+" throws TransformerException {");
				emitTypeTemplates(templates, Node.COMMENT_NODE, out, compiler);
				out.endBlock();
			}

			if (hasPI)
			{
				out.newLine();
				out.line("private void pi_"+methodName+" throws TransformerException {");
				emitTypeTemplates(templates, Node.PROCESSING_INSTRUCTION_NODE, out, compiler);
				out.endBlock();
			}
	
			out.newLine();
			out.line("private void r_"+methodName+" throws TransformerException {");

			if (!emitTypeTemplates(templates, Node.DOCUMENT_NODE, out, compiler))
				out.statement("applyTemplates"+id+"NS(xpChildren())");

			out.endBlock();
		}

		private boolean emitTypeTemplates(Template[] templates, short nodeType, JavaCodeWriter out, StylesheetCompiler2 compiler)
		{
			// Emits tests in sorted order, each returning after its template runs. An
			// unconditional match is emitted bare and ends the list, and true is returned so
			// callers skip their built-in fallback.
			for (int t=0;t<templates.length;t++)
			{
				Template template = templates[t];
				if (template.pattern.canMatch(nodeType))
				{
					String condition = compiler.matchesNodeType(template.matchText, template.pattern, nodeType, template.prefixMapping);
					if (condition=="true")
					{
						out.statement(template.evalMethodName());
						return true;
					}
					compiler.addBaseUriIfDocumentCall(out, template.matchText);
					out.ifStatement(condition);
					out.statement(template.evalMethodName());
					out.emitReturn();
					out.endBlock();
				}
			}
			return false;
		}
		
		static boolean equalOrBothNull(String a,String b)
		{
			if (a==null) return b==null;
			return a.equals(b);
		}

		
		/**
		 * Emits the dispatch of an element to the matching template; templates
		 * matching known names are dispatched by a switch on the hashed expanded name.
		 */
		private void emitElementDispatch(JavaCodeWriter out, Template[] allTemplates, StylesheetCompiler2 compiler)
		{
			// Only templates whose patterns can match elements take part.
			ArrayList h = new ArrayList();
			for (int t=0;t<allTemplates.length;t++)
			{
				Template template = allTemplates[t];
				if (template.pattern.canMatch(Node.ELEMENT_NODE))
				{
					h.add(template);
				}
			}
			Template[] templates = new Template[h.size()];
			h.toArray(templates);

			// Splits the sorted templates into a leading unnamed run, tested in order before the
			// switch; a named range from the first to the last template with a matched name,
			// dispatched by hashed name; and the unnamed rest after it. Unnamed templates inside
			// the named range are tested in every case, keeping priority order.
			int numberOfNameTemplates=0;
			int baseOfNameTemplates=0;
			int endOfNameTemplates=0;
			
			HashMap names = new HashMap();
			ElementMatcher[] matchers = new ElementMatcher[templates.length];
			for (int t=0;t<templates.length;t++)
			{
				Template tp = templates[t];
				ExpandedName en;
				ElementMatcher matcher=elementMatcherFor(tp);
				matchers[t]=matcher;
				if (matcher!=null)
				{
					en = matcher.name;
					numberOfNameTemplates++;
				}
				else 
				{
					en = tp.pattern.getExpandedNameMatched();
				}
				
				if (en==null)
				{
					// baseOfNameTemplates only grows while unnamed templates are contiguous from
					// index 0.
					if (baseOfNameTemplates==t) baseOfNameTemplates++;
				}
				else 
				{
					names.put(en, "");
					endOfNameTemplates=t;
				}
			}

			boolean emitted=false;
			
			if (templates.length>0)
			{
				boolean useHash = (numberOfNameTemplates>0||names.size()>0);
				if (useHash)
				{
					out.statement("final ExpandedName xn = expandedName()");
				}
				else
				{
					// Make sure these are not included during emitCase() if hashing is not enabled
					for (int c=0;c<matchers.length;c++) matchers[c]=null;
				}
				
				// Emit unhashed
				int t;
				for (t=0;t<baseOfNameTemplates;t++)
				{
					Template tp = templates[t];
					String condition=compiler.matchesCode(tp.matchText, tp.pattern, tp.prefixMapping);
					// An unconditional test ends the code here, because no later template could be
					// reached.
					emitted=(condition=="true");
					if (emitted)
					{
						out.ifStatement(condition);
						out.statement(tp.evalMethodName());
						out.emitReturn();
						out.endBlock();
						break;
					}
					compiler.addBaseUriIfDocumentCall(out, tp.matchText);
					out.ifStatement(condition);
					out.statement(tp.evalMethodName());
					out.emitReturn();
					out.endBlock();
				}
				
				if (!emitted)
				{
					if (!useHash)
					{
						for (;t<=endOfNameTemplates;t++)
						{
							Template tp = templates[t];
							String condition=compiler.matchesCode(tp.matchText, tp.pattern, tp.prefixMapping);
							emitted=(condition=="true");
							if (emitted)
							{
								out.ifStatement(condition);
								out.statement(tp.evalMethodName());
								out.emitReturn();
								out.endBlock();
								break;
							}
							compiler.addBaseUriIfDocumentCall(out, tp.matchText);
							out.ifStatement(condition);
							out.statement(tp.evalMethodName());
							out.emitReturn();
							out.endBlock();
						}
					}
					else
					{
						// switch on the hashed expanded name; the table size is a prime chosen by the number of names
						int hashSize;
						// Example: 30 names give a table of 29 and 12 names a table of 11; names
						// sharing a table index share a case.
						int contentsCount=names.size();
						if (contentsCount > 157) hashSize=157;
						else if (contentsCount > 127) hashSize=127;
						else if (contentsCount >  83) hashSize=83;
						else if (contentsCount >  61) hashSize=61;
						else if (contentsCount >  47) hashSize=47;
						else if (contentsCount >  37) hashSize=37;
						else if (contentsCount >  29) hashSize=29;
						else if (contentsCount >  23) hashSize=23;
						else if (contentsCount >  17) hashSize=17;
						else if (contentsCount >  13) hashSize=13;
						else hashSize=11;

						
						for (int ti2=0;ti2<matchers.length;ti2++)
						{
							ElementMatcher matcher=matchers[ti2];
							if (matcher==null) continue;
							matcher.tableIndex=matcher.name.tableIndex(hashSize);
							for (int chain=ti2;chain-->0;)
							{
								ElementMatcher prior = matchers[chain];
								if (prior==null)
								{
									ExpandedName en = templates[chain].pattern.getExpandedNameMatched();
									if (en == null || en.tableIndex(hashSize)==matcher.tableIndex) break;
								}
								else
								{
									if (prior.tableIndex == matcher.tableIndex) break;
								}
							}
						}

						out.line("switch(xn.tableIndex("+hashSize+")) {");
						for (int index=0;index<hashSize;index++)
						{
							// A case is written only for a table index some named template maps
							// to, or for every index when an unnamed template sits in the range.
							boolean test = true;
							for (int ti=baseOfNameTemplates;ti<=endOfNameTemplates;ti++)
							{
								ElementMatcher matcher=matchers[ti];
								Template tp=templates[ti];
								
								if (matcher!=null)
								{
									if (matcher.tableIndex == index) 
									{
										test=false;
										break;
									}									
								} 
								else
								{
									String local = tp.pattern.getLocalNameMatched();
									String namespace = tp.pattern.getNamespaceURIMatched();
									if (local==null || ExpandedName.get(namespace, local).tableIndex(hashSize)==index)
									{
										test=false;
										break;
									}
								}
							}
							
							if (test) continue;		//no select cases can match the given tableIndex
							out.line("case "+index+":{");
							
							emitted=false;
							boolean breaks=false;
							for (int ti=baseOfNameTemplates;ti<=endOfNameTemplates;ti++)
							{
								ElementMatcher matcher=matchers[ti];
								Template tp = templates[ti];
								if (matcher!=null)
								{
									// A matcher is emitted once, in the case of its own table
									// index.
									if (!matcher.emitted && matcher.tableIndex==index) matcher.emitCase(out, tp.evalMethodName(), compiler);
									continue;
								}
							
								ExpandedName en = tp.pattern.getExpandedNameMatched();
								if (en==null || en.tableIndex(hashSize)==index)
								{
									String condition = compiler.matchesCode(tp.matchText,tp.pattern, tp.prefixMapping);
									emitted=(condition=="true");
									if (emitted)
									{
										out.statement(tp.evalMethodName());
										out.emitReturn();
										breaks=true;
										break;
									}
									compiler.addBaseUriIfDocumentCall(out, tp.matchText);
									out.ifStatement(condition);
									out.statement(tp.evalMethodName());
									out.emitReturn();
									out.endBlock();
								}
							}

							if (!breaks) out.statement("break");
							out.endBlock();
						}

						out.statement("default: break");
						out.endBlock();
					}
					
					if (!emitted)
					{
						// Trailing unnamed templates are tested after the switch, for elements no
						// case handled.
						for (t=endOfNameTemplates+1;t<templates.length;t++)
						{
							Template tp = templates[t];
							String condition=compiler.matchesCode(tp.matchText, tp.pattern, tp.prefixMapping);
							emitted=(condition=="true");
							if (emitted)
							{
								out.ifStatement(condition);
								out.statement(tp.evalMethodName());
								out.emitReturn();
								out.endBlock();
								break;
							}
							compiler.addBaseUriIfDocumentCall(out, tp.matchText);
							out.ifStatement(condition);
							out.statement(tp.evalMethodName());
							out.emitReturn();
							out.endBlock();
						}
					}
				}
			}
		}
	}
	
	static class ElementMatcher
	{
		/**
		 * Fast element test for a name or parent/name pattern; tableIndex is filled by
		 * emitElementDispatch for the chosen table size.
		 */
		ExpandedName name;
		ExpandedName parentName;
		int tableIndex;
		boolean anyDescendant;
		boolean emitted;
		
		ElementMatcher(String namespaceURI, String localName)
		{
			name=ExpandedName.get(namespaceURI, localName);
		}

		ElementMatcher(String namespaceURI, String localName, String parentNamespaceURI, String parentLocalName)
		{
			this(namespaceURI, localName);
			parentName=ExpandedName.get(parentNamespaceURI, parentLocalName);
		}
		
		void emitCase(JavaCodeWriter out, String templateCall, StylesheetCompiler2 compiler)
		{
			out.ifStatement(conditionText(compiler));
			out.statement(templateCall);
			out.emitReturn();
			out.endBlock();
			emitted=true;
		}

		String conditionText(StylesheetCompiler2 compiler)
		{
			// Compares the element's expanded name by identity with the shared field, e.g.
			// "xn==en3", and adds a parent-name check for parent/name patterns.
			if (anyDescendant)
			{
				if (parentName==null) return "true";
				return "xpHasParentExpandedElementName("+quote(parentName.namespaceURI)+','+quote(parentName.localName)+')';
			}
			
			if (parentName!=null)
			{
				return "xn=="+compiler.expandedNameVarFor(name)+" && "+"xpHasParentExpandedElementName("+quote(parentName.namespaceURI)+','+quote(parentName.localName)+')';
			}
			else
			{
				return "xn=="+compiler.expandedNameVarFor(name);
			}
		}
	}
	
	static class Template
	{
		/**
		 * id names the evalTemplate method; priority stays NaN until emitMode assigns the pattern
		 * default; emitted is set once the body has been written.
		 */
		private int id;
		String matchText;
		XPathPattern pattern;
		PrefixMapping prefixMapping;
		double priority=Double.NaN;
		String mode;
		int importPrecedence;
		boolean emptyBody;
		boolean emitted;

		Template(int id)
		{
			this.id=id;
		}
		

		public String evalMethodName()
		{
			return "evalTemplate"+id+"()";
		}
	}

	/**
		Stores all unique PrefixMapping(s) (subscopes) needed by expression/pattern compilers.
	*/
	static class PrefixMappings 
	{
		PrefixMapping current;
		HashMap names = new HashMap();				// PrefixMapping(Object) -> String(name)
		private ArrayList declarations = new ArrayList();
		Stack stack = new Stack();
		
		private String nameFor(PrefixMapping m)
		{
			// Names a mapping on first request after naming its parent chain, so declarations hold
			// parents before children, as triples of name, parent name and mapping. Example: a
			// mapping whose parent is still unnamed yields the parent as pm0 and itself as pm1.
			if (m==null) return null;
			String name=(String)names.get(m);
			if (name==null)
			{
				String parent=nameFor(m.prev);
				name="pm"+names.size();
				names.put(m, name);
				declarations.add(name);
				declarations.add(parent);
				declarations.add(m);
			}
			return name;
		}

		String currentName()
		{
			return nameFor(current);
		}

		String nameOf(PrefixMapping m)
		{
			return nameFor(m);
		}

		String namespaceFor(String prefix)
		{
			// Resolves against the innermost mapping in scope.
			return current.getNamespaceForPrefix(prefix);
		}

		void pushScope()
		{
			// Starts a fresh scope with no mappings for an imported or included document; popScope
			// brings back the saved one.
			stack.push(current);
			current=null;
		}
		
		void popScope()
		{
			current=(PrefixMapping)stack.pop();
		}
		
		final void enterElement(Element node)
		{
			// Always pushes once, even with no xmlns: attributes, so every call must be matched by
			// one popScope. Each xmlns:p attribute chains a new mapping onto current; a plain
			// xmlns default declaration adds nothing.
			stack.push(current);
			NamedNodeMap attrs = node.getAttributes();
			if (attrs!=null && attrs.getLength() > 0)
			{
				for (int t = 0; t < attrs.getLength(); t++)
				{
					final Node n = attrs.item(t);
					
					String name = n.getNodeName();
					if (!name.startsWith("xmlns:")) continue;
					
					current = new PrefixMapping(current, name.substring(6).intern(), attrs.item(t).getNodeValue().intern());
				}
			}
		}
		

		/*
			Emits a static field for every named prefix mapping, parents first.
		*/
		final void emitDeclarations(JavaCodeWriter out)
		{
			ArrayList h = declarations;
			if (h.size()>0)
			{
				out.line("// Prefix Mappings Required by XPath Expressions/Patterns:");
				for (int t=0;t<h.size();)
				{
					String name=(String)h.get(t++);
					String parent=(String)h.get(t++);
					PrefixMapping m = (PrefixMapping)h.get(t++);
					out.declaration("final static PrefixMapping", name, "new PrefixMapping("+parent+','+quote(m.prefix)+','+quote(m.uri)+')');
				}
				out.newLine();
			}
		}
	}
}
