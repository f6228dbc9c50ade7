package com.britelin.xsltc.output;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.TransformerException;

/**
 * Result handler that writes only the character content to a Writer.
 * Elements, attributes, comments and processing instructions are dropped;
 * text and cdata sections are written without escaping.
 */

public final class WriterResultHandler extends WriterOutputHandler {

  /**
   * Constructor with the most important state presets.
   */
  public WriterResultHandler(ResultHandler next, Writer writer, char encodingLimit) {
    super(next, writer, encodingLimit);
  }

  /** Start the document. */
  public void processStartDocument() throws TransformerException {
  }

  /** End the document. */
  public void processEndDocument() throws TransformerException {
    try {
      // flushBuffer runs before writer.flush so both levels reach the output. An IOException is
      // wrapped as TransformerException.
      flushBuffer();
      this.writer.flush();
    } catch (IOException io) {
      throw new TransformerException(io);
    }
  }

  /** Push a cdata node. */
  public void emitCdata(String text) throws TransformerException {
    // The CDATA content goes through writeRawString, like ordinary text.
    writeRawString(text);
  }

  /** Push a comment node. */
  public void emitComment(String text) throws TransformerException {
  }

  /** Push a PI node. */
  public void emitPi(String name, String data) throws TransformerException {
  }

  /**
   * Writes the characters unescaped.
   * 
   * @throws TransformerException
   */
  public final void characters(String text) throws TransformerException {
    // Overrides the public method, so flushStartElement is never called. Since startElement does
    // nothing, no start tag is ever pending.
    writeRawString(text);
  }

  /**
   * Writes the characters unescaped.
   * 
   * @throws TransformerException
   */
  public void characters(char[] chars, int offset, int len)
    throws TransformerException {
    writeRawChars(chars, offset, len);
  }

  /**
   * Writes the text unescaped; the character is not written.
   * 
   * @throws TransformerException
   */
  public void characters(String text, char code) throws TransformerException {
    writeRawString(text);
  }

  /**
   * Writes the string as is.
   */
  public final void rawCharacters(String text) throws TransformerException {
    writeRawString(text);
  }

  /**
   * Elements and attributes are dropped; only character content reaches the writer.
   */
  public void startElement(String uri, String prefix, String localName)
    throws TransformerException {

  }

  public void endElement() throws TransformerException {

  }

  public void addAttribute(String uri, String prefix, String localName, String value) {

  }

  public void addAttribute(String localName, String value) {

  }

}
