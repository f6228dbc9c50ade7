/*
 * A CDATA section node that keeps its character data through the TextNode constructors and differs
 * from a text node only in the node type and fixed names it reports.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.CDATASection;

public class CDataNode extends TextNode implements CDATASection {

	public CDataNode(DocumentRoot owner, String data) {
		super(owner, data);
	}

	public CDataNode(DocumentRoot owner, char[] buffer, int offset, int length) {
		super(owner, buffer, offset, length);
	}

	public short getNodeType() {
		return CDATA_SECTION_NODE;
	}

	public String getNodeName() {
		return "#cdata-section";
	}

	public String getLocalName() {
		return "#cdata-section";
	}

}
