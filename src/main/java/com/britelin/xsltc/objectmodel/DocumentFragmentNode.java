/*
 * A document fragment node: a ParentNode bound to its owning DocumentRoot that reports the
 * fragment node type and the fixed name #document-fragment.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.DocumentFragment;

public class DocumentFragmentNode extends ParentNode implements DocumentFragment {

	public DocumentFragmentNode(DocumentRoot owner) {
		super(owner);
	}

	public short getNodeType() {
		return DOCUMENT_FRAGMENT_NODE;
	}

	public String getNodeName() {
		return "#document-fragment";
	}

	public String getLocalName() {
		return "#document-fragment";
	}

}
