/*
 * Placeholder XPath function for names unknown at compile time; it keeps the factory that made it.
 */
package com.britelin.xsltc.compiler;

import com.britelin.xpath.XFunction;

class UnknownFunction extends XFunction {
   
   private final UnknownFunctionFactory factory;

   UnknownFunction(UnknownFunctionFactory uff) {
      factory = uff;
   }

   public int getResultType() {
      return 0;
   }
}
