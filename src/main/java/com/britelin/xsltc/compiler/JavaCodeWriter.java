/*
 * Builds Java source text in a growable char buffer, indenting each line with indentLevel tabs.
 * Every emitting method first reserves room with ensureCapacity and then writes straight into the
 * buffer. Openers such as ifStatement and whileStatement raise the level and endBlock or
 * endBlockWith lowers it, so calls must pair up to keep indentation right. Text stays in the
 * buffer until flushTo writes it out and empties it; getLength and setLength let a caller mark a
 * point and drop later text.
 */
package com.britelin.xsltc.compiler;

import java.io.IOException;
import java.io.Writer;

public final class JavaCodeWriter {

   /**
    * Starts at 1024 chars and is replaced by a larger copy when needed.
    */
   char[] buffer = new char[1024];
   int length;
   int indentLevel;

   JavaCodeWriter() {  }
   
   JavaCodeWriter(int indentLevel) {
      this.indentLevel = indentLevel;
   }

   private void ensureCapacity(int plus) {
      if(length + plus > buffer.length) {
         char[] oldBuffer = buffer;
         // Grows to at least one and a half times the old size: with 1024 chars, length 1000 and
         // plus 100, the new size is max(1100, 1536) = 1536.
         int newSize = Math.max(length + plus, buffer.length + (buffer.length >> 1));
         buffer = new char[newSize];
         System.arraycopy(oldBuffer, 0, buffer, 0, length);
      }
   }
   
   /**
    * appendChar, appendString and appendChars do no bounds checks, so their callers must call
    * ensureCapacity with the full size first.
    */
   private void appendChar(char c) {
      buffer[length++] = c;
   }
   
   private void appendString(String s) {
      int slen = s.length();
      s.getChars(0, slen, buffer, length);
      length += slen;
   }
   
   private void appendChars(char[] s) {
      System.arraycopy(s, 0, buffer, length, s.length);
      length += s.length;
   }
   
   private void writeIndent() {
      // Counts down from indentLevel, writing one tab per level and none at level zero.
      for(int i = indentLevel; i-- > 0;) {
         buffer[length++] = '\t';
      }
   }
   
   static final char[] IF_OPEN = "if (".toCharArray();
   static final char[] IF_CLOSE = ") {\n".toCharArray();
   static final char[] ELSE_OPEN = 
      "} else {\n".toCharArray(); // startWith('}') indents -1 and endWith('{') indents +1.
   static final char[] WHILE_OPEN = "while (".toCharArray();
   static final char[] RETURN_KEYWORD = "return ".toCharArray();

   public void ifStatement(String condition) {
      // 10 covers the eight characters of "if (" and ") {\n" with two to spare, plus one tab per
      // level.
      ensureCapacity(10 + condition.length() + indentLevel);
      writeIndent();
      appendChars(IF_OPEN);
      appendString(condition);
      appendChars(IF_CLOSE);
      indentLevel++;
   }

   public void whileStatement(String condition) {
      ensureCapacity(WHILE_OPEN.length + IF_CLOSE.length + condition.length() + indentLevel);
      writeIndent();
      appendChars(WHILE_OPEN);
      appendString(condition);
      appendChars(IF_CLOSE);
      indentLevel++;
   }

   public void elseStatement() {
      // Writes the "} else {" line one level out, then restores the level so the else body lines
      // up with the if body.
      indentLevel--;
      ensureCapacity(12 + indentLevel);
      writeIndent();
      appendChars(ELSE_OPEN);
      indentLevel++;
   }

   public void endBlock() {
      // The level drops before indenting so the closing brace lines up with the statement that
      // opened the block.
      indentLevel--;
      ensureCapacity(2 + indentLevel);
      writeIndent();
      appendChar('}');
      appendChar('\n');
   }

   /**
    * suffix follows the brace on the same line, so endBlockWith(";") writes "};".
    */
   public void endBlockWith(String suffix) {
      indentLevel--;
      ensureCapacity(2 + indentLevel + suffix.length());
      writeIndent();
      appendChar('}');
      appendString(suffix);
      appendChar('\n');
   }

   public void newLine() {
      ensureCapacity(1);
      // A bare newline with no indentation.
      buffer[length++] = '\n';
   }

   public void assignment(String target, String value) {
      int tlen = target.length();
      int vlen = value.length();
      ensureCapacity(indentLevel + tlen + vlen + 5); // + ' ' + '=' + ' ' + ';' + '\n'
      writeIndent();
      target.getChars(0, tlen, buffer, length);
      length += tlen;
      buffer[length++] = ' ';
      buffer[length++] = '=';
      buffer[length++] = ' ';
      value.getChars(0, vlen, buffer, length);
      length += vlen;
      buffer[length++] = ';';
      buffer[length++] = '\n';
   }
   
   public void declaration(String type, String target, String value) {
      int tlen = type.length();
      int nlen = target.length();
      int vlen = value.length();
      ensureCapacity(indentLevel + tlen + nlen + vlen + 6); // + ' ' + ' ' + '=' + ' ' + ';' + '\n'
      writeIndent();
      type.getChars(0, tlen, buffer, length);
      length += tlen;
      buffer[length++] = ' ';
      target.getChars(0, nlen, buffer, length);
      length += nlen;
      buffer[length++] = ' ';
      buffer[length++] = '=';
      buffer[length++] = ' ';
      value.getChars(0, vlen, buffer, length);
      length += vlen;
      buffer[length++] = ';';
      buffer[length++] = '\n';
   }

   /**
    * The semicolon is added here, so value must not end with one.
    */
   public void statement(String value) {
      int vlen = value.length();
      ensureCapacity(indentLevel + vlen + 2); // + ';' + '\n'
      writeIndent();
      value.getChars(0, vlen, buffer, length);
      length += vlen;
      buffer[length++] = ';';
      buffer[length++] = '\n';
   }

   public void emitReturn() {
      // Writes "return;" at the current indentation.
      statement("return"); 
   }

   public void returnStatement(String value) {
      int vlen = value.length();
      ensureCapacity(indentLevel + vlen + 2 + RETURN_KEYWORD.length);
      writeIndent();
      appendChars(RETURN_KEYWORD);
      value.getChars(0, vlen, buffer, length);
      length += vlen;
      buffer[length++] = ';';
      buffer[length++] = '\n';
   }

   public void line(String value) {
      int vlen = value.length();
      // An empty value writes nothing, not even a newline.
      if(vlen == 0) return;
      // The dedent for a leading '}' happens before indenting and the indent for a trailing '{'
      // after writing, so only the lines that follow are affected; no semicolon is added.
      if(value.charAt(0) == '}') indentLevel--;
      ensureCapacity(indentLevel + vlen + 2);
      writeIndent();
      value.getChars(0, vlen, buffer, length);
      length += vlen;
      buffer[length++] = '\n';
      if(value.charAt(vlen - 1) == '{') indentLevel++;  
   }

   public int getLength() {
      return length;
   }
   
   /**
    * Passing a value taken from an earlier getLength drops all text written after that point;
    * indentLevel is left as it is.
    */
   public void setLength(int l) {
      length = l;
   }

   /**
    * Replaces the first occurrence of text, such as a method header written before, with
    * replacement.
    */
   final void replaceFirst(String text, String replacement) {
      // For buffer "abcXYdef", text "XY" and replacement "Q": at is 3, rest is "def", length is
      // cut to 3, and the buffer ends as "abcQdef".
      int at = new String(buffer, 0, length).indexOf(text);
      String rest = new String(buffer, at + text.length(), length - at - text.length());
      length = at;
      ensureCapacity(replacement.length() + rest.length());
      appendString(replacement);
      appendString(rest);
   }

   final void flushTo(Writer w) throws IOException {
      // Length goes back to zero while the buffer keeps its size and indentLevel keeps its value,
      // so writing can go on for a new output.
      if(length > 0) { w.write(buffer, 0, length); }
      length = 0;
   }
}
