/*
 * Implements the JAXP TransformerFactory by asking TransformerClassCache for a cached transformer
 * class for each stylesheet source and wrapping the result in a Templates. The cache lookup is
 * given the factory's class file directory, its stylesheet directory and the two javac attributes,
 * all read at the moment newTemplates runs, so setters must be called first. LazyTemplates reloads
 * its cached class on every newTransformer before instantiating it, while ClassTemplates
 * instantiates a caller-supplied CompiledTransformer subclass as is. Both templates copy the
 * factory's URI resolver when constructed, so later setURIResolver calls leave existing templates
 * unchanged.
 */
package com.britelin.xsltc;

import com.britelin.util.logging.Logger;
import com.britelin.xsltc.rt.CompiledTransformer;
import com.britelin.xsltc.rt.DocServer;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

/**
 * The XSLTC TransformerFactory implementation.
 */
public class TransformerFactoryImpl extends TransformerFactory {
  
  static final Logger logger = Logger.getLogger("com.britelin.xsltc");
  
  // Default directory where the transformer java class files are written
  private static final File defaultRepositoryDirectory = 
    new File(new File(System.getProperty("java.io.tmpdir")), "xsltc-repository").getAbsoluteFile();
  
  // Default directory to find the stylesheet 
  private static final File workingDirectory =
    new File("").getAbsoluteFile();
  
  /**
   * Copied into each templates object at construction and then applied to every transformer those
   * templates create.
   */
  URIResolver uriResolver;
  private File classFileDestinationDirectory;
  private File stylesheetSourceDirectory;
  String javacClasspath;
  /**
   * Defaults to true until setAttribute changes it with "javac.debug".
   */
  boolean javacDebug = true;
  
  ErrorListener errorListener;

  /**
   * The default repository directory under java.io.tmpdir is created here if it does not yet
   * exist.
   */
  public TransformerFactoryImpl() {
    setClassFileDestinationDirectory(defaultRepositoryDirectory);
    setStylesheetSourceDirectory(workingDirectory);
  }

  public File getClassFileDestinationDirectory () {
    return classFileDestinationDirectory;
  }
  
  /**
   * Creates the directory and any parents when absent before storing it; a null argument throws
   * NullPointerException.
   */
  public void setClassFileDestinationDirectory(File classFileDestinationDirectory) {
    if (!classFileDestinationDirectory.exists()) {
      classFileDestinationDirectory.mkdirs();
    }
    this.classFileDestinationDirectory = classFileDestinationDirectory;
  }
  
  public File getStylesheetSourceDirectory() {
    return stylesheetSourceDirectory;
  }

  public void setStylesheetSourceDirectory(File stylesheetSourceDirectory) {
    this.stylesheetSourceDirectory = stylesheetSourceDirectory;
  }

  // javax.xml.transform.TransformerFactory overrides 
  
  public javax.xml.transform.Transformer newTransformer(Source source) throws TransformerConfigurationException {
    // Each call goes through newTemplates, so a new cache lookup and a new templates object are
    // made for every transformer.
    return newTemplates(source).newTransformer();
  }
  
  public javax.xml.transform.Transformer newTransformer() throws TransformerConfigurationException {
    // The result has no stylesheet class from the cache and no URI resolver from this factory.
    return new CompiledTransformer();
  }

  public Templates newTemplates(Source source) throws TransformerConfigurationException {
    return new LazyTemplates (this, TransformerClassCache.getTransformerClass(source, classFileDestinationDirectory, stylesheetSourceDirectory, javacClasspath, javacDebug));
  }

  public Source getAssociatedStylesheet(Source source, String media, String title, String charSetEncoding) throws TransformerConfigurationException {
    // No associated stylesheet lookup is done; callers always receive null.
    return null;
  }
  
  public void setURIResolver(URIResolver resolver) {
    this.uriResolver = resolver;
  }

  public URIResolver getURIResolver() {
    return uriResolver;
  }

  /**
   * Every feature name reports false, in line with setFeature rejecting all of them.
   */
  public boolean getFeature (String feature) {
    return false;
  }

  public void setFeature (String feature, boolean value) throws TransformerConfigurationException {
    // No feature is supported, so none can be set.
    throw new TransformerConfigurationException ("Feature " + feature + " not supported!");
  }

  public void setAttribute (String attName, Object value) throws IllegalArgumentException {
    // Interning lets the == tests below match the string literals, which Java interns; for example
    // setAttribute("javac.debug", Boolean.FALSE) sets javacDebug to false, a non-Boolean value
    // throws ClassCastException and a null one throws NullPointerException.
    String name = attName.intern();
    if (name == "javac.classpath") {
      javacClasspath = (String)value;
    }
    else if (name == "javac.debug") {
      javacDebug = ((Boolean)value).booleanValue();
    }
    else
      throw new IllegalArgumentException ("Attribute " + name + " not supported!");
  }

  public Object getAttribute (String attName) throws IllegalArgumentException {
    String name = attName.intern();
    if (name == "javac.classpath") {
      return javacClasspath;
    }
    else if (name == "javac.debug") {
      // Returns the shared Boolean constants, so callers get the same object for the same setting.
      return javacDebug ? Boolean.TRUE : Boolean.FALSE;
    }
    else
      throw new IllegalArgumentException ("Attribute " + name + " not supported!");
  }

  public void setErrorListener (ErrorListener l) throws IllegalArgumentException {
    this.errorListener = l;
  }
  
  public ErrorListener getErrorListener () {
    return errorListener;
  }

  /**
   * Static, so the setting is applied to DocServer as a whole rather than to this factory alone.
   */
  public static void setInputCaching (boolean enabled) {
    DocServer.setCacheEnabled (enabled);
  }

  public static boolean getInputCaching () {
    return DocServer.isCacheEnabled ();
  }

  /**
   * Static; the class cache is cleared for every factory, not only this one.
   */
  public static void clearTransformerClassCache () {
    TransformerClassCache.clearCache();
  }
  
  /**
   * Templates backed by a cached transformer class, which is reloaded
   * each time newTransformer() is called.
   */  
  static class LazyTemplates implements Templates {
    /**
     * Replaced by the reload result each time newTransformer runs.
     */
    TransformerClassCache.CachedTransformerClass transformerClass;
    URIResolver uriResolver;
    File classFileDestination;
    File stylesheetSourceDirectory;
    
    /**
     * Takes a snapshot of the factory's resolver and directories so later factory changes do not
     * reach these templates.
     */
    LazyTemplates (TransformerFactoryImpl factory, TransformerClassCache.CachedTransformerClass transformerClass) {
      this.transformerClass = transformerClass;
      this.uriResolver = factory.uriResolver;
      this.classFileDestination = factory.classFileDestinationDirectory;
      this.stylesheetSourceDirectory = factory.stylesheetSourceDirectory;
    }

    private Transformer createTransformer () throws TransformerConfigurationException {
      try {
        CompiledTransformer tr = transformerClass.newTransformerInstance();
        tr.setURIResolver(uriResolver);
        return tr;
      }
      catch (ExceptionInInitializerError ex) {
        // getException gives the throwable thrown by the static initializer, which becomes the
        // cause of the configuration exception.
        throw new TransformerConfigurationException (ex.getException());
      }
      catch (InstantiationException ext) {
        throw new TransformerConfigurationException (ext);
      }
      catch (IllegalAccessException ext) {
        throw new TransformerConfigurationException (ext);
      }
    }
    
    /**
     * Synchronized because reload replaces the transformerClass field that createTransformer then
     * reads.
     */
    public synchronized Transformer newTransformer() throws TransformerConfigurationException{
      // The reloaded class replaces the field before createTransformer reads it, so the new
      // instance comes from the latest class.
      transformerClass = transformerClass.reload (classFileDestination, stylesheetSourceDirectory);
      return createTransformer ();
    }

    public Properties getOutputProperties() {
      try {
        // A full transformer, reload included, is built just to read its output properties; a
        // checked failure is rethrown as an unchecked RuntimeException.
        return newTransformer().getOutputProperties();
      }
      catch (TransformerConfigurationException ex) {
        throw new RuntimeException ("Failed to create transformer to obtain properties");
      }
    }
  }
  
  /**
   * Templates over a fixed class that is never reloaded; each newTransformer makes a fresh
   * instance of it.
   */
  static class ClassTemplates implements Templates {
    Class transformerClass;
    URIResolver uriResolver;
    
    ClassTemplates(TransformerFactoryImpl factory, Class transformerClass) {
      this.transformerClass = transformerClass;
      this.uriResolver = factory.uriResolver;
    }

    public synchronized Transformer newTransformer() throws TransformerConfigurationException {
      try {
        // The cast holds because newTemplates(Class) accepts only CompiledTransformer or its
        // subclasses; newInstance needs an accessible no-argument constructor.
        CompiledTransformer tr = (CompiledTransformer)transformerClass.newInstance();
        tr.setURIResolver(uriResolver);
        return tr;
      }
      catch (ExceptionInInitializerError ex) {
        throw new TransformerConfigurationException (ex.getException());
      }
      catch (InstantiationException ext) {
        throw new TransformerConfigurationException (ext);
      }
      catch (IllegalAccessException ext) {
        throw new TransformerConfigurationException (ext);
      }
    }
    
    public Properties getOutputProperties() {
      try {
        return newTransformer().getOutputProperties();
      }
      catch (TransformerConfigurationException ex) {
        throw new RuntimeException ("Failed to create transformer to obtain properties");
      }
    }
  }
  
  public Templates newTemplates(Class transformerClass) throws TransformerConfigurationException {
    // isAssignableFrom is true for CompiledTransformer itself as well as for its subclasses.
    if (CompiledTransformer.class.isAssignableFrom(transformerClass)) {
      return new ClassTemplates(this, transformerClass);
    }
    throw new TransformerConfigurationException ("Transformer class is not a subclass of CompiledTransformer");
  }

}
