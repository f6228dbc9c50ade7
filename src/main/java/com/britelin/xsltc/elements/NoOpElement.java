/*
 * Declares an empty class with no members or behavior.
 */
package com.britelin.xsltc.elements;

public class NoOpElement {}
