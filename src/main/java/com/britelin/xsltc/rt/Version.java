/*
 * Holds this runtime's version as a single int constant.
 */
package com.britelin.xsltc.rt;

final class Version {
  static final int version = 50352137;
}
