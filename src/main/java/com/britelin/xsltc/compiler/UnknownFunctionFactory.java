/*
 * Function factory that never returns null: a name the base factory lacks gets a logged warning
 * and a placeholder, registered under that uri and name through addFunction.
 */
package com.britelin.xsltc.compiler;

import com.britelin.xpath.XFunction;
import com.britelin.xpath.XPathFactory;

class UnknownFunctionFactory extends XPathFactory {

   private final StylesheetCompiler2 compiler;

   UnknownFunctionFactory(StylesheetCompiler2 comp) {
      compiler = comp;
   }
   
   public XFunction getFunction(String uri, String name) {

      XFunction xf = super.getFunction(uri, name);
      if(xf == null) {
         compiler.logLine("WARNING: Unknown XPath function at compile time: " + uri + ":" + name);
         xf = new UnknownFunction(this);
         addFunction(uri, name, xf);
      }
      
      return xf;
   }
}
