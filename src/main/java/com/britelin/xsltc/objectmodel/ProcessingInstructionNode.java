/*
 * Represents a processing instruction as a leaf node whose target serves as both its DOM node name
 * and local name and whose data serves as its value.
 */
package com.britelin.xsltc.objectmodel;

import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A node representing an XML processing instruction.
 */
public class ProcessingInstructionNode
    extends SiblingNode
    implements ProcessingInstruction {

    private String target;
    private String data;

    ProcessingInstructionNode(DocumentRoot owner,
                              String target, String data) {
        super(owner);
        this.target = target;
        this.data = data;
    }

    public String getLocalName() {
        return target;
    }

    public String getNodeName() {
        return target;
    }

    public short getNodeType() {
        return PROCESSING_INSTRUCTION_NODE;
    }


    public String getTarget() {
        return target;
    }

    public String getData() {
        return data;
    }

    public String getNodeValue() {
        return data;
    }


    /**
     * Sends only the data, as a single characters event covering the whole string; the target is
     * not passed to the handler.
     */
    public void sendTo(ContentHandler consumer) throws SAXException {
        char[] buf = data.toCharArray();

        consumer.characters(buf, 0, buf.length);
    }

    /**
     * A null name matches any processing instruction; otherwise the target must equal the name
     * exactly.
     */
    public boolean xIsPI(String name) {
        return name == null || name.equals(target);
    }
}
