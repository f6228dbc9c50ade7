/*
 * Command-line entry point that compiles one stylesheet into a jar through JarBuilder and then
 * prints two usage hints: how to run that jar from the command line, and a Java snippet that loads
 * the compiled class through a "class:" system id.
 */
package com.britelin.xsltc;

import com.britelin.xsltc.compiler.JarBuilder;

import java.io.File;

public class StylesheetCommandLine {

    /**
     * Compiles a stylesheet and packages it as a jar, then prints how to use
     * it. args[0]: stylesheet file, args[1]: transformer class name
     */
    public static void main(String[] args) {
        try {
            // Exactly two arguments are required; with any other count the usage text is printed
            // and the JVM exits with status 1 before anything is compiled.
            if (args.length != 2) {
                System.err
                        .println("Usage: java com.britelin.xsltc.StylesheetCommandLine stylesheet-file "
                                + "transformer-class-name");
                System.exit(1);
            }
            String className = args[1];

            // Any exception from compiling or packaging is caught below, so the usage hints are
            // printed only after a successful build.
            JarBuilder.compileAndPackage(new File(args[0]), className);

            System.out.println("Command Line Usage of Stylesheet Class:");
            // The printed jar name is "xsltc_" followed by the class name, for example
            // "xsltc_MyStyle.jar" for class name MyStyle.
            System.out.println("  java -jar xsltc_" + className
                    + ".jar input-document output-file");

            System.out.println("\nJava API usage:");
            System.out.println("// import javax.xml.transform.*;");
            System.out
                    .println("public static void transform(Source source, Result result) throws TransformerException {");
            System.out
                    .println("\tTransformerFactory tf = new com.britelin.xsltc.TransformerFactoryImpl();");
            // The "class:" prefix makes TransformerClassCache load the named class directly
            // instead of compiling a stylesheet.
            System.out.println("\tTemplates          t  = tf."
                    + "newTemplates(new javax.xml.transform.stream.StreamSource(\"class:" + className + "\"));");
            System.out.println("\tt.newTransformer().transform(source, result);");
            System.out.println("}");

        } catch (Exception e) {
            // Errors are only printed and not turned into an exit status, so a failed build still
            // ends the JVM normally.
            e.printStackTrace();
        }
    }

}
