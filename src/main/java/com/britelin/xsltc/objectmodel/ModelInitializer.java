package com.britelin.xsltc.objectmodel;

import com.britelin.xpath.XSource;

/**
 * Registers the XSource factory of this object model with the XPath engine.
 */
class ModelInitializer {
  ModelInitializer() {
    XSource.Factory.register(new DomSourceFactory());
  }
}
