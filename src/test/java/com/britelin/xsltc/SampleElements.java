package com.britelin.xsltc;

import com.britelin.jaxp.ExpandedName;

import javax.xml.transform.TransformerException;

/**
 * Extension elements of the tests, bound to a namespace by the stylesheets.
 */
public class SampleElements {

  /**
   * Writes an element "echo" with the AVT of attribute text, the string of the expression in
   * select, the context position and the output of the children.
   */
  public static void echo(ExtensionElementCall call) throws TransformerException {
    call.startElement(null, null, "echo");
    call.write(call.getAttributeAVT(ExpandedName.get(null, "text")) + "|");
    call.write(call.evalAttribute(ExpandedName.get(null, "select")).asString() + "|");
    call.write(call.getContextPosition() + "|");
    call.evalChildTemplates();
    call.endElement();
  }
}
