package com.britelin.xsltc;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/**
    Provides environment data for calling extension method.
*/
public abstract class ExtensionElementCall {
  /**
     Indicates there was no such attribute for evalAttribute.
  */
  public final static int ATTRIBUTE_NOT_FOUND = 0; // No such attribute
  /**
     Indicates that evalAttribute was aborted intentionally by the
     visitor.
  */
  public final static int EVAL_ABORTED = 1; // Abort requested by visitor
  /**
     Indicates that evalAttribute completed normally with the visitor.
  */
  public final static int EVAL_COMPLETE = 2; // Operation completed normally
 
  /**
     Gets a plain string attribute.

     @param name expanded name of the attribute to get
     @return string value of the attribute or <code>null</code> if
     <code>name</code> is not an attribute on the element
  */
  public abstract String getAttribute (ExpandedName name);

  /**
     An overloaded version of <code>getAttribute (ExpandedName)</code>
     that returns a default if the attribute is not found.
     @param name expanded name of the attribute to get
     @param defaultValue string value to return if the attribute is
     not found
     @return string value of the attribute or <code>defaultValue</code>
     if the attribute is not found.
  */
  public final String getAttribute (ExpandedName name, String defaultValue) {
    // Only a null result counts as absent; an attribute that is present but empty returns "" and
    // the default is not used.
    String ret = getAttribute (name);
    // If defaultValue is itself null, this behaves exactly like the one-argument form.
    return (ret != null) ? ret : defaultValue;
  }
  
  /**
     Gets the string value of the specified attribute, evaluated as an
     attribute value template.

     @param name expanded name of the attribute to get
     @return string value of the attribute or <code>null</code> if
     <code>name</code> is not defined
  */
  public abstract String getAttributeAVT(ExpandedName name)
    throws TransformerException;

  /**
   * An overloaded version of getAttributeAVT(ExpandedName) that returns
   * a default if the attribute is not found.
   * @param name expanded name of the attribute to get
   * @param defaultValue string value to return if the attribute is not
   * found
   * @return string value of the attribute or <code>defaultValue</code>,
   *  if the attribute is not found.
  */
  public final String getAttributeAVT(ExpandedName name, String defaultValue)
    throws TransformerException {
    // The template is evaluated before the null check, so an evaluation failure propagates as
    // TransformerException instead of falling back to defaultValue.
    String ret = getAttributeAVT(name);
    // As with getAttribute, only null selects the default; a template that evaluates to "" is
    // returned as is.
    return (ret != null) ? ret : defaultValue;
  }
  
  /**
     Gets an XValue for an attribute expression.
     @param name expanded name of the attribute that contains the
     expression to get the XValue from.
     @return XValue of the attribute
  */
  public abstract XValue evalAttribute(ExpandedName name)
    throws TransformerException;

  /**
     Gets an XValue for an attribute expression, evaluated with the
     given node.
     @param node node to evaluate with
     @param attName expanded name of the attribute that contains the
     expression to get the XValue from.
     @return XValue of the specified expression
  */
  public abstract XValue evalAttribute(Node node, ExpandedName attName)
    throws TransformerException;

  /**
     Evaluates an attribute expression using the specified visitor.
     @param name expanded name of the attribute that contains the
     expression to evaluate.
     @return int indicating if the operation was completed, aborted,
     or the attribute was not found.
  */
  public abstract int evalAttribute(ExpandedName name,
                                    XVisitor v, boolean toString)
    throws TransformerException;


  /**
     Evaluates the child templates of the current element.
  */
  public abstract void evalChildTemplates ()
    throws TransformerException;

  /**
     Evaluates the child templates of the current element into the
     specified result, using the given output properties.
  */
  public abstract void evalChildTemplates (Result out, Properties format)
    throws TransformerException;
  
  /** Sets the current context node, position and size.
      @param n current node to use
      @param p context position
      @param size context size
  */
  public abstract void setContext(XNode n, int p, int size);

  /**
     Sets the context from the given source.
     @param src source to use as the context.
  */
  public abstract boolean setContext (Source src) throws TransformerException;
  
  /**
    Gets the current context node.
  */
  public abstract XNode getContextNode();
  
  /** Gets the context position.
  */
  public abstract int getContextPosition();

  /** Gets the context size.
  */
  public abstract int getContextSize();
  
  /**
     Outputs text content.
  */
  public abstract void write (String s)
    throws TransformerException;
  
  /**
     Outputs content without escaping.
  */
  public abstract void writeRaw (String s)
    throws TransformerException;
  
  /**
     Outputs a range of characters.
  */
  public abstract void write (char[] buf, int start, int end)
    throws TransformerException;
  
  /**
     Processes a start tag.
  */
  public abstract void startElement(String uri, String lname, String name)
    throws TransformerException;

  /**
     Processes an end tag.
  */
  public abstract void endElement()
    throws TransformerException;
  
  /**
     Sets an attribute name and value for the caller's context.
     @param name can be any object that implements equals().
     @param value an Object that can be retrieved from the caller's context.
  */
  public abstract Object setContextAttribute (Object name, Object value);
  
  /**
     Gets an object value for a given name from the caller's context.
     Use getAttribute if you actually want a named XML attribute.
     @param name can be any object that implements equals().
  */
  public abstract Object getContextAttribute (Object name);

  /**
     Gets the prefix resolver for the current element.
  */
  public abstract PrefixResolver getPrefixResolver();
  
}
