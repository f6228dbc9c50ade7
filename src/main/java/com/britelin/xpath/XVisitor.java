package com.britelin.xpath;

/**
 * Receives the nodes an expression selects, in document order; returning true from visit stops
 * the evaluation.
 */
public abstract class XVisitor extends XNodeVisitor {
}
