/*
 * Turns XPath expressions and attribute value templates from a stylesheet into Java source
 * fragments. translateExpression first tries to inline an expression as Java code. If that is not
 * possible, it registers a CompiledExpression that becomes a static field xpN and returns a call
 * on that field. Expressions that need no prefix resolver are shared by their text, and
 * emitDeclarations writes the registered fields in the order they were registered. translateAvt
 * splits an attribute value template into literal and expression parts and joins them with string
 * concatenation.
 */
package com.britelin.xsltc.compiler;

import com.britelin.xpath.XFunction;
import com.britelin.xpath.XPathException;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathJavaGenerator;
import com.britelin.xpath.XPathQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

class XPathCompiler {
	/**
	 * Holds only expressions that need no prefix resolver, since their meaning does not depend on
	 * the namespace mappings in scope.
	 */
	private HashMap expressionsByText = new HashMap();
	private ArrayList expressions = new ArrayList();

	/**
	 * Counts of inlined and newly compiled expressions; cache hits add to neither.
	 */
	int inlinedCount;
	int compiledCount;
	private int nextIndex;
	StylesheetCompiler2.PrefixMappings prefixMappings;
	XPathFactory factory;

	int getExpressionCount() {
		return (expressions.size());
	}

	String getDeclaration(int i) {
		return ((CompiledExpression) expressions.get(i)).getDeclaration();
	}

	/**
	 * Writes one xpN field per entry. Expressions that depend on prefixes also get the name of the
	 * resolver that was current when they were registered.
	 */
	final void emitDeclarations(JavaCodeWriter out) {
		int size = expressions.size();
		if (size > 0) {
			out.line("// Compiled XPath Expressions:");
			for (int i = 0; i < size; i++) {
				CompiledExpression ce = (CompiledExpression) expressions.get(i);
				String init;
				if (ce.resolverRef == null) {
					init = "compile(" + StylesheetCompiler2.quote(ce.text) + ")";
				} else {
					init = "compile(" + StylesheetCompiler2.quote(ce.text)
							+ ", " + ce.resolverRef + ")";
				}
				out.declaration("final static XPathExpression", "xp" + ce.index,
						init);
			}
			out.newLine();
		}
	}

	static class CompiledExpression {
		String text;
		XPathExpression compiled;
		String resolverRef;
		int index;

		/**
		 * Builds the same text as emitDeclarations, as a single line ending in a semicolon.
		 */
		String getDeclaration() {
			if (resolverRef == null) {
				return ("final static XPathExpression xp" + index + " = "
						+ "compile(" + StylesheetCompiler2.quote(text) + ");");
			} else {
				return ("final static XPathExpression xp" + index + " = "
						+ "compile(" + StylesheetCompiler2.quote(text) + ", "
						+ resolverRef + ");");
			}
		}

		String getEvalCall(String contextPrefix, int returnType) {
			return ("xp" + index + getEvalMethod(returnType, contextPrefix));
		}

		String getVisitorCall(String contextPrefix, String visitorClass,
				String visitor) {
			return ("xp" + index + ".evalVisitor(" + contextPrefix + ", "
					+ visitorClass + ", " + visitor + ')');
		}

		/**
		 * Picks the evaluation call from the requested return type: 1 boolean, 2 number, 3 string,
		 * 4 object, 5 node set, -2 visitor; every other value gets a plain eval.
		 */
		private String getEvalMethod(int returnType, String contextPrefix) {
			switch (returnType) {
			default:
				return (".eval(" + contextPrefix + ")");
			case 1:
				return (".evalBoolean(" + contextPrefix + ")");
			case 2:
				return (".evalNumber(" + contextPrefix + ")");
			case 3:
				return (".evalString(" + contextPrefix + ")");
			case 4:
				return (".eval(" + contextPrefix + ").asObject()");
			case 5:
				return (".evalNodeSet(" + contextPrefix + ", true)");
			case -2:
				return (".evalVisitor(" + contextPrefix + ")");
			}
		}
	};

	XPathCompiler(StylesheetCompiler2.PrefixMappings prefixMappings,
			XPathFactory factory) {
		this.prefixMappings = prefixMappings;
		this.factory = factory;
		// The result types registered here match the branches in getEvalMethod: format-number
		// gives a string, key gives a node set, and element-available gives a boolean.
		this.factory.addFunction("format-number",
				new XFunction() {
					public int getResultType() {
						return 3;
					}

					public boolean requiresXContext() {
						return (true);
					}
				});
		this.factory.addFunction("key", new XFunction() {
			public int getResultType() {
				return 5;
			}
		});
		this.factory.addFunction("element-available",
				new XFunction() {
					public int getResultType() {
						return 1;
					}
				});
	}

	/**
	 * Null text gives null. Otherwise the text is parsed with the current prefix mappings, then
	 * inlined, reused from the cache, or registered as a new xpN in that order.
	 */
	String translateExpression(StylesheetCompiler2 sc, String text,
			int returnType) {
		if (text == null) {
			return (null);
		}
		XPathExpression expr = null;
		try {
			expr = factory.createExpression(text, prefixMappings.current);
		} catch (XPathException ex) {
			// Only the parser's message is kept; the XPathException itself is not chained.
			throw new RuntimeException(ex.getMessage());
		}
		// -2 requests a visitor evaluation, which is never inlined
		if (returnType != -2) {
			String result = XPathJavaGenerator.generate(sc.contextPrefix, expr,
					sc, returnType);
			if (result != null) {
				inlinedCount++;
				return (result);
			}
		}
		// A cache hit reuses the existing field, but the eval call is still built for this call's
		// return type.
		if (!((XPathQuery) expr).requiresPrefixResolver()) {
			CompiledExpression cached = (CompiledExpression) expressionsByText
					.get(text);
			if (cached != null) {
				return (cached.getEvalCall(sc.contextPrefixOrThis(),
						returnType));
			}
		}
		CompiledExpression entry = new CompiledExpression();
		entry.text = text;
		entry.compiled = expr;
		entry.index = nextIndex++;
		// The resolver name is taken from the mappings current at this call, so callers must set
		// those mappings before translating.
		entry.resolverRef = (((XPathQuery) expr).requiresPrefixResolver() ? prefixMappings
				.currentName() : null);
		expressions.add(entry);
		if (!((XPathQuery) expr).requiresPrefixResolver()) {
			expressionsByText.put(text, entry);
		}
		compiledCount++;
		return (entry.getEvalCall(sc.contextPrefixOrThis(), returnType));
	}

	String translateVisitorCall(StylesheetCompiler2 sc, String text,
			String visitorClass, String visitor) {
		if (text == null) {
			return (null);
		}
		XPathExpression expr = null;
		try {
			expr = factory.createExpression(text, prefixMappings.current);
		} catch (XPathException ex) {
			throw new RuntimeException(ex.getMessage());
		}
		if (!((XPathQuery) expr).requiresPrefixResolver()) {
			CompiledExpression cached = (CompiledExpression) expressionsByText
					.get(text);
			if (cached != null) {
				return (cached.getVisitorCall(sc.contextPrefixOrThis(),
						visitorClass, visitor));
			}
		}
		CompiledExpression entry = new CompiledExpression();
		entry.text = text;
		entry.compiled = expr;
		entry.index = nextIndex++;
		entry.resolverRef = (((XPathQuery) expr).requiresPrefixResolver() ? prefixMappings
				.currentName() : null);
		expressions.add(entry);
		if (!((XPathQuery) expr).requiresPrefixResolver()) {
			expressionsByText.put(text, entry);
		}
		compiledCount++;
		return (entry.getVisitorCall(sc.contextPrefixOrThis(), visitorClass,
				visitor));
	}

	/**
	 * Always registers a new entry and returns only the field name, with no inlining and no cache
	 * lookup.
	 */
	String compileExpression(String text) {
		XPathExpression expr = null;
		try {
			expr = factory.createExpression(text, prefixMappings.current);
		} catch (XPathException ex) {
			throw new RuntimeException(ex.getMessage());
		}
		CompiledExpression entry = new CompiledExpression();
		entry.text = text;
		entry.compiled = expr;
		entry.index = nextIndex++;
		entry.resolverRef = (((XPathQuery) expr).requiresPrefixResolver() ? prefixMappings
				.currentName() : null);
		expressions.add(entry);
		compiledCount++;
		return ("xp" + entry.index);
	}

	/**
	 * Quote characters are tokenized as well so that braces inside string literals within an
	 * expression are not treated as delimiters.
	 */
	String translateAvt(StylesheetCompiler2 sc, String avt, boolean intern) {
		if (avt == null) {
			return (null);
		}
		StringTokenizer st = new StringTokenizer(avt, "{}\"'", true);
		// With fewer than two tokens the text holds no delimiter at all, so it is returned as a
		// single quoted literal.
		if (st.countTokens() < 2) {
			return (StylesheetCompiler2.quote(avt));
		}
		ArrayList values = new ArrayList();
		StringBuffer quote = new StringBuffer();
		StringBuffer expr = new StringBuffer();
		String gobble = null;
		String tok = null;
		// tok holds a token read ahead after a single '}' so that it is handled on the next pass.
		while (tok != null || st.hasMoreTokens()) {
			if (tok != null) {
				gobble = tok;
				tok = null;
			} else {
				gobble = st.nextToken();
			}
			if (gobble.length() == 1) {
				switch (gobble.charAt(0)) {
				case '{':
					gobble = st.nextToken();
					// A doubled brace is a literal '{': for example "{{x}}" produces the literal
					// {x}.
					if (gobble.equals("{")) {
						quote.append(gobble);
						gobble = null;
					} else {
						if (quote.length() > 0) {
							values.add(StylesheetCompiler2.quote(quote
									.toString()));
							quote.setLength(0);
						}
						expr.setLength(0);
						while (null != gobble) {
							if (gobble.length() == 1) {
								switch (gobble.charAt(0)) {
								// A quoted string is copied in full up to its matching delimiter,
								// so "{concat('}', x)}" stays one expression.
								case '"':
								case '\'':
									expr.append(gobble);
									String delim = gobble;
									gobble = st.nextToken();
									while (!gobble.equals(delim)) {
										expr.append(gobble);
										gobble = st.nextToken();
									}
									expr.append(gobble);
									gobble = st.nextToken(); // consume
																// matched
																// delimiter
									break;
								// Each expression part is translated with return type 3, so it
								// produces a string.
								case '}':
									quote.setLength(0);
									values.add(translateExpression(sc, expr
											.toString(), 3));
									gobble = null;
									break;
								// A '{' inside an expression is rejected as a nested template.
								case '{':
									throw new RuntimeException(
											"Syntax Error in AVT: " + avt);
								default:
									expr.append(gobble);
									gobble = st.nextToken();
								}
							} else {
								expr.append(gobble);
								gobble = st.nextToken();
							}
						}
					}
					break;
				// A doubled '}' gives one literal '}', and a single one is also kept as a literal
				// '}'.
				case '}':
					tok = st.nextToken();
					if (tok.equals("}")) {
						quote.append(tok);
						tok = null;
					} else {
						quote.append("}");
					}
					break;
				case '"':
				case '\'':
				default:
					quote.append(gobble);
				}
			} else {
				quote.append(gobble);
			}
		}
		if (quote.length() > 0) {
			values.add(StylesheetCompiler2.quote(quote.toString()));
			quote.setLength(0);
		}
		avt = "";
		int size = values.size();
		// For "a{@x}b" the parts are the quoted a, the string call for @x, and the quoted b,
		// joined with '+'; a single part is returned as it is.
		if (size == 1) {
			avt = values.get(0).toString();
		} else {
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					avt += "+";
				}
				avt += values.get(i);
			}
		}
		return (intern ? "(" + avt + ").intern()" : avt);
	}
}
