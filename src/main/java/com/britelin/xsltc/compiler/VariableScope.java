/*
 * Records the XSLT variables and parameters seen while compiling a stylesheet and writes the Java
 * declarations for them. Globals, locals and with-param entries are kept in separate maps keyed by
 * expanded name. Two linked chains, one for in-scope locals and one for globals, are used to
 * resolve references, and each local chain is unwound when its owning node is flushed.
 * emitInitGlobals has to run before emitDeclarations, because emitDeclarations sets all three maps
 * and both chains to null and leaves the object unusable afterwards.
 */
package com.britelin.xsltc.compiler;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xsltc.rt.PrefixMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class VariableScope {
	private HashMap globals = new HashMap();
	private HashMap locals = new HashMap();
	private HashMap params = new HashMap();
	/**
	 * Maps each owner node to a list whose element 0 is the local chain head saved before that
	 * node's first local, followed by the statements queued for that node.
	 */
	private final HashMap nodeLists = new HashMap();

	/**
	 * The result is sorted by javaName as strings, so par10 comes before par2.
	 */
	static private Variable[] sortedValues(HashMap map) {
		Variable[] vars = new Variable[map.size()];
		map.values().toArray(vars);
		Arrays.sort(vars);
		return vars;
	}

	/**
	 * next links this entry into either the local chain or the global chain; compareTo orders
	 * entries by generated Java name only.
	 */
	static final class Variable implements Comparable {
		Variable next;
		ExpandedName name;
		String initValue;
		String javaName;
		boolean isParam;
		boolean isGlobal;
		Element element;
		PrefixMapping prefixMapping;

		public Variable(Variable next, ExpandedName name, String javaName) {
			this.next = next;
			this.name = name;
			this.javaName = javaName;
		}

		public Variable(ExpandedName name, String initValue, String javaName) {
			this.name = name;
			this.initValue = initValue;
			this.javaName = javaName;
		}

		public int compareTo(Object o) {
			Variable v = (Variable) o;
			return (javaName.compareTo(v.javaName));
		}
	}

	private Variable globalHead;

	private Variable localHead;

	Variable getGlobalHead() {
		return globalHead;
	}

	Variable getLocalHead() {
		return localHead;
	}

	/**
	 * The statement is queued before the push so that the first call for a node saves the head as
	 * it was before this variable.
	 */
	void pushLocal(ExpandedName name, String javaName, String initValue,
			Node owner) {
		addToNode(owner, initValue);
		localHead = new Variable(localHead, name, javaName);
	}

	void addToNode(Node owner, String line) {
		ArrayList lines = (ArrayList) nodeLists.get(owner);
		if (lines == null) {
			nodeLists.put(owner, lines = new ArrayList());
			lines.add(localHead);
		}
		lines.add(line);
	}

	/**
	 * Statements are written from last to first: a list [head, "a", "b"] writes "b", then "a".
	 * Resetting localHead to the saved head then drops every local pushed under this node.
	 */
	void flushNode(JavaCodeWriter out, Node owner) {
		ArrayList lines = (ArrayList) nodeLists.remove(owner);
		if (lines != null) {
			int i = lines.size();
			while (--i > 0) {
				out.statement(lines.get(i).toString());
			}
			localHead = (Variable) lines.get(0);
			out.newLine();
		}
	}

	/**
	 * Returns the javaName of the last param in sorted order, or "null" when there are no params,
	 * for use as the stack frame.
	 */
	final String emitDeclarations(JavaCodeWriter out) {
		String stackFrame = "null";
		Variable[] vars;
		int i;
		Variable v;
		if (params.size() > 0) {
			out.line("// with-param variables");
			vars = sortedValues(params);
			String lastStackframe = "null";
			// Each VarInf gets the previous one as its parent, which chains them into a stack
			// frame; the first one gets null.
			for (i = 0; i < vars.length; i++) {
				v = vars[i];
				out.declaration("final VarInf", v.javaName, "new VarInf("
						+ lastStackframe + ", " + v.initValue + ")");
				lastStackframe = v.javaName;
			}
			stackFrame = lastStackframe;
			out.newLine();
		}
		params = null;

		if (globals.size() > 0) {
			out.line("// global variables and parameters");
			vars = sortedValues(globals);
			for (i = 0; i < vars.length; i++) {
				v = vars[i];
				out.statement("final VarInf " + v.javaName + " = addGlobal"
						+ (v.isParam ? "Param" : "Var") + "(" + v.initValue
						+ ")");
			}
			out.newLine();
		}
		if (locals.size() > 0) {
			out.line("// local variables and parameters");
			vars = sortedValues(locals);
			for (i = 0; i < vars.length; i++) {
				v = vars[i];
				// When a global has the same name, its field is passed to addLocal as a second
				// argument.
				Variable gv = (Variable) globals.get(v.name);
				out.declaration(
						"final VarInf",
						v.javaName,
						"addLocal("
								+ v.initValue
								+ (gv == null ? "" : ", " + gv.javaName) + ")");
			}
			out.newLine();
		}
		locals = null;
		localHead = null;
		globals = null;
		globalHead = null;
		return stackFrame;
	}

	/**
	 * Must run before emitDeclarations, which sets globals to null. Only globals with an element
	 * get a branch, and xn is compared by reference. Each is compiled with the namespace prefixes
	 * in scope where it was declared.
	 */
	final void emitInitGlobals(JavaCodeWriter out, StylesheetCompiler2 sc) {
		out.line("final protected XValue initGlobalVariable(ExpandedName xn) throws TransformerException {");
		Variable[] vars = sortedValues(globals);
		PrefixMapping outside = sc.prefixMappings.current;
		for (int i = 0; i < vars.length; i++) {
			Variable v = vars[i];
			if (v.element != null) {
				sc.prefixMappings.current = v.prefixMapping;
				out.ifStatement("xn==" + sc.expandedNameVarFor(v.name));
				out.returnStatement(sc.selectOrTree(out, v.element));
				out.endBlock();
			}
		}
		sc.prefixMappings.current = outside;
		out.returnStatement("null");
		out.endBlockWith("// end of of initGlobalVariable\n\n");
	}

	/**
	 * Names are compared by reference. Locals are searched before globals, so a local hides a
	 * global of the same name.
	 */
	private Variable findVariable(ExpandedName name) {
		for (Variable v = localHead; v != null; v = v.next) {
			if (v.name == name) {
				return (v);
			}
		}
		for (Variable v = globalHead; v != null; v = v.next) {
			if (v.name == name) {
				return (v);
			}
		}
		return (null);
	}

	String getVariableName(ExpandedName name) {
		Variable v = findVariable(name);
		return (v == null ? null : v.javaName);
	}

	/**
	 * Returns true only if the name already had a declaring element. A placeholder made by
	 * getVariableRef has none, so filling it counts as a first declaration.
	 */
	boolean addGlobal(Element element, boolean isParam, ExpandedName name,
			String initValue, PrefixMapping prefixMapping) {
		Variable v = (Variable) globals.get(name);
		boolean redef = false;
		if (v != null) {
			redef = v.element != null;
		} else {
			// The number is the map size before insertion, so names run gvar0, gvar1 and so on,
			// and stay unique because entries are never removed.
			String jname = "gvar" + globals.size();
			v = globalHead = new Variable(globalHead, name, jname);
			globals.put(name, v);
		}
		// Also fills a placeholder that getVariableRef made for a reference before this declaration.
		v.initValue = initValue;
		v.element = element;
		v.prefixMapping = prefixMapping;
		v.isGlobal = true;
		v.isParam = isParam;
		return (redef);
	}

	/**
	 * Repeated calls for the same name return the same lvarN; the initial value is the generated
	 * expanded-name reference.
	 */
	String getLocalName(ExpandedName name, StylesheetCompiler2 sc) {
		Variable v = (Variable) locals.get(name);
		if (v == null) {
			v = new Variable(name, sc.expandedNameVarFor(name), "lvar"
					+ locals.size());
			locals.put(name, v);
		}
		return (v.javaName);
	}

	String getParamName(ExpandedName name, StylesheetCompiler2 sc) {
		Variable v = (Variable) params.get(name);
		if (v == null) {
			v = new Variable(name, sc.expandedNameVarFor(name), "par"
					+ params.size());
			params.put(name, v);
		}
		return (v.javaName);
	}

	/**
	 * A name that resolves nowhere becomes a global placeholder, so later code can refer to it
	 * before it is declared.
	 */
	String getVariableRef(String contextPrefix, ExpandedName name) {
		Variable v = findVariable(name);
		if (v == null) {
			String jname = "gvar" + globals.size();
			v = globalHead = new Variable(globalHead, name, jname);
			v.isGlobal = true;
			globals.put(name, v);
		}
		// A global's value is read without arguments, while a local or param needs the context's
		// stackframe.
		return (v.isGlobal ? contextPrefix + v.javaName + ".getValue()"
				: contextPrefix + v.javaName + ".getValue(" + contextPrefix
						+ "stackframe)");
	}
}
