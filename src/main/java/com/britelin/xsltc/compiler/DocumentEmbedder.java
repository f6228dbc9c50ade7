/*
 * XPath function for document() that acts when the compiler copies it. When the single argument is
 * a compile-time constant, the URI is resolved against the stylesheet's href. If embedding is on,
 * that document is parsed, reserialized and written as a resource next to the generated classes. A
 * static table entry in the generated class then maps the resolved URI to that resource's name. It
 * shares state with StylesheetCompiler2 through currentHref, needStandaloneDocuments, className,
 * packageName, outFile and methodFields.
 */
package com.britelin.xsltc.compiler;

import com.britelin.plugin.PluginRegistry;
import com.britelin.util.UriResolver;
import com.britelin.xpath.Operator;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

class DocumentEmbedder extends XFunction {
   
   /**
    * Numbers this embedder's resource files: each embedded document takes the next value.
    */
   int embedCount;
   private final boolean embed;
   private final StylesheetCompiler2 compiler;
   
   DocumentEmbedder(StylesheetCompiler2 compiler, boolean embed) {
      this.compiler = compiler;
      this.embed = embed;
   }
   
   public int getResultType() {
      return 5;
   }

   public boolean requiresXContext() {
      return true;
   }
   
   protected XFunction copy(XPathQuery xpq, Operator[] ops) {
      
      // Only the one-argument form is examined; any other argument count is returned as it is,
      // with nothing embedded.
      if(ops.length != 1) { return this; }

      XValue xv = ops[0].getConstValue();
      // A null constant value means the argument is only known at run time, so nothing can be
      // embedded here.
      if(xv == null) { 
         if(embed) { compiler.logLine("WARNING: Note that document(relative URI) may cause problems during runtime!"); }
         return this;
      }
      String s = xv.asString();
      String doc = compiler.currentHref;
      // An empty string keeps the stylesheet's own href, so document("") refers to the stylesheet
      // itself; any other value is resolved against that href.
      if(!"".equals(s)) { doc = UriResolver.resolve(s, doc); }

      // write the referenced document next to the generated classes and register it in the stylesheet
      if(embed) {
         System.out.println("***********************");
         System.out.println("Embedding: " + doc);
         try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The parser factory is looked up by name in PluginRegistry, then set to be namespace
            // aware, expand entities, merge CDATA into text and skip validation.
            DocumentBuilderFactory dbf = (DocumentBuilderFactory)
               PluginRegistry.getInstance("DocumentBuilderFactory");
            dbf.setNamespaceAware(true);
            dbf.setExpandEntityReferences(true);
            dbf.setCoalescing(true);
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            
            Document document = builder.parse(doc);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            ByteArrayOutputStream cbaos = new ByteArrayOutputStream(1024);
            // The identity transformer serializes the parsed DOM back to bytes in baos; those
            // bytes are what gets written to the resource file.
            t.transform(new DOMSource(document), new StreamResult(baos));
            
            // The deflated copy in cbaos feeds only the compressed size printed below.
            DeflaterOutputStream deflater = new DeflaterOutputStream(cbaos);
            byte[] bytes = baos.toByteArray();
            deflater.write(bytes);
            deflater.finish();
            deflater.close();
            System.out.println("original   size = " + bytes.length + " bytes");
            // the resource stays uncompressed, since loadDocument parses it as it is
            System.out.println("compressed size = " + cbaos.size());
            // needStandaloneDocuments is a once-only flag. The first embedded document adds the sod
            // table and getStandalone, then clears it.
            if(compiler.needStandaloneDocuments) {
               compiler.needStandaloneDocuments = false;
               compiler.addField("final static Hashtable sod = new Hashtable()");
               compiler.methodFields.line("protected String getStandalone(String s) { return (String) sod.get(s); } ");
            }
            
            // For class "Style" with embedCount 2 this gives "Style.r2", and the counter moves on
            // to 3.
            String embedFile =  compiler.className + ".r" + (embedCount++);
            String packagePath = "";
            if(compiler.packageName != null) {
               // Package "a.b" becomes "/a/b" with '/' as separator, so the resource sits in the
               // same directory as the generated class file.
               packagePath = '/' + compiler.packageName.replace('.', File.separatorChar);
            }
            File embedDest = new File(compiler.outFile, packagePath + '/' + embedFile);
            // Missing package directories are created first, since FileOutputStream cannot create
            // them.
            if(!embedDest.getParentFile().exists()) { embedDest.getParentFile().mkdirs(); }
            FileOutputStream fos = new FileOutputStream(embedDest);
            fos.write(bytes);
            fos.close();
            // Adds a static initializer to the generated class that puts the resolved URI and
            // resource name into sod, which the first embedding declared.
            compiler.methodFields.line("static { sod.put(" + StylesheetCompiler2.quote(doc) + "," +
              StylesheetCompiler2.quote(embedFile) + "); } ");
            
         } catch(Exception ex) {
            // Any failure is printed and swallowed; copy still returns this, so compilation goes
            // on without that resource.
            ex.printStackTrace();
         }
         System.out.println("***********************");
      }
      
      return this;
   }
}
