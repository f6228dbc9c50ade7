/*
 * Sends the output of an extension element's child templates to a file whose path is the string
 * value of its select attribute, creating missing parent directories first.
 */
package com.britelin.xsltc.elements;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xpath.XValue;
import com.britelin.xsltc.ExtensionElementCall;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class RedirectElement {
  
  static final ExpandedName selectName = ExpandedName.get(null, "select");

  /**
   * The element write of the redirect namespace that the compiler binds in advance.
   */
  public static void write(ExtensionElementCall call) throws TransformerException {
    redirectOutput(call);
  }
  
  public static void redirectOutput(ExtensionElementCall call) throws TransformerException{

    // Without a select attribute nothing happens and the child templates are not evaluated.
    if (call.getAttribute(selectName) != null) {
      XValue select = call.evalAttribute(selectName );
      // A relative path is resolved against the JVM's working directory, and an existing file is
      // overwritten.
      File file = new File(select.asString());
      File parentDir = file.getParentFile();
      if (parentDir != null) parentDir.mkdirs();
      OutputStream os = null;
      try{
          os = new BufferedOutputStream(new FileOutputStream(file));
          call.evalChildTemplates(new StreamResult(os), null);
      }catch (IOException ioe) {
          throw new TransformerException(ioe);
      }finally{
          try{
              // The stream is closed in every case so buffered output is flushed and the file
              // released.
              if (os != null) os.close();
          }catch(IOException ioe2){
              throw new TransformerException(ioe2);
          }
      }
    }          
  }
}
