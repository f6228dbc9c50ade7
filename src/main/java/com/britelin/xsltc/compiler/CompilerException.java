/*
 * Checked exception for compiler failures that keeps an optional cause in its own field, which
 * getCause returns in place of the superclass's.
 */
package com.britelin.xsltc.compiler;

public class CompilerException extends Exception {
    
    Throwable cause;
    
    public CompilerException() { }
    
    public CompilerException(String s) { super(s); }
    public CompilerException(String s, Throwable t) { super(s); cause = t; }
    public CompilerException(Throwable t) { cause = t; }
    
    public Throwable getCause() { return cause; }
    
}
