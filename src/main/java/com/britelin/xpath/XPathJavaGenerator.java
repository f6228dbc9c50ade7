/*
 * Translates a parsed XPath operator tree into the text of a Java expression, or returns null when
 * any part cannot be translated. generate stores the caller's prefix in shared static state and
 * then hands the root operator to generateExpression. generateExpression recurses over the tree,
 * asking each operand for the type code it needs. It then passes its own fragment, with that
 * fragment's natural type, to convertResult, which wraps it into the requested type. Steps on the
 * context node are turned into calls on generated members by buildContextAccess, and string
 * literals are written by quote.
 */
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

import java.util.Hashtable;

public class XPathJavaGenerator {
  
  /**
   * Negative type code for a single node, kept apart from the non-negative codes that
   * getResultType returns; buildConversion reaches it by taking item 0 and leaves it through
   * XValue helpers.
   */
  static final int TYPE_NODE = -1;
  static final int TYPE_UNKNOWN = -2;
  
  /**
   * Turns the ExpandedName of a name node (opcode 49) into Java source, which generateExpression
   * then treats as a type 0 value.
   */
  public interface NameResolver {
    public String resolve (ExpandedName name);
  }
  
  /**
   * Prepended to every reference the generated code makes to its context (contextNode,
   * contextSize, contextPosition, isLast(), the xp… accessors); it is static, so generate must set
   * it before recursing and is synchronized so that concurrent calls do not overwrite it.
   */
  static String contextPrefix;
  static final boolean[] charFlags = new boolean[256];
  static final Hashtable lookupTable = new Hashtable();
  static Hashtable auxTable;
  
  /**
   * Casts expr to XPathQuery, so only that implementation is accepted; a null result means the
   * expression, or one of its operands, has no Java translation here.
   */
  static public synchronized String generate (String prefix, XPathExpression expr, 
      NameResolver resolver, int requiredType)
  {
    contextPrefix = prefix;
    Operator main = ((XPathQuery) expr).rootOperator;
    return generateExpression (main, resolver, requiredType);
  }
  
  /**
   * True for result types 0 and 5; LT and LE refuse to translate when either operand has one of
   * these types.
   */
  private static boolean isNodeSetType (Operator main)
  {
    int type = main.getResultType();
    return type == 0 || type == 5;
  }
  
  private static String quote (String str)
  {
    if (str == null) {
      return "null";
    }
    StringBuffer result = new StringBuffer (str.length() + 4);
    result.append ('\"');
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '\n':
          result.append ("\\n");
          break;
        case '\r':
          result.append ("\\r");
          break;
        case '\t':
          result.append ("\\t");
          break;
        case '\\':
          result.append ("\\\\");
          break;
        case '\"':
          result.append ("\\\"");
          break;
        default:
          if (c < ' ' || c > '\u007f') {
            result.append ("\\u" + toHex4 (c));
          }
          else {
            result.append (c);
          }
      }
    }
    result.append ('\"');
    return result.toString();
  }
  
  /**
   * Left-pads the lowercase hex form to four digits, for example 0xe9 gives "e9" and then "00e9";
   * a char never exceeds 0xffff, so the result never has more than four digits.
   */
  private static String toHex4 (int i)
  {
    String str = Integer.toString (i, 16);
    while (str.length() < 4) {
      str = '0' + str;
    }
    return str;
  }
  
  // Converting ---------------
  
  private static String convertResult (String src, int actualType, int requiredType)
  {
    // Every generated fragment passes through here, so a null fragment from a failed
    // sub-expression stays null all the way up.
    return (buildConversion (src, actualType, requiredType));
  }
  
  // Returns Java source converting src from actualType to requiredType, or null if not supported
  private static String buildConversion (String src, int actualType, int requiredType)
  {
    // Passing null through lets each caller hand a possibly failed sub-result straight in without
    // checking it first.
    if (src == null) {
      return null;
    }
    // Equal codes, including TYPE_NODE to TYPE_NODE, return the source untouched, so the identity
    // cases inside the switch below are never reached.
    if (actualType == requiredType) {
      return src;
    }
    
    switch (requiredType) {
      
      // A single node can only be taken from types 0 and 5, as their item at index 0; every other
      // source fails.
      case TYPE_NODE:
        switch (actualType) {
          case 0:
            return src + ".asNodeSet().xitem(0)";
          case 5:
            return src + ".xitem(0)";
        }
        return null;
      
      // Primitive-like sources (1, 2, 3) are wrapped by XValue.get, type 4 by XValue.getObject,
      // and type 5 by the generated class's xpXvalue helper.
      case 0:
        switch (actualType) {
          case TYPE_NODE:
            return "XValue.getNodeSet(" + src + ")";
          case 1:
            return "XValue.get("+ src + ")";
          case 2:
            return "XValue.get("+ src + ")";
          case 3:
            return "XValue.get("+ src + ")";
          case 4:
            return "XValue.getObject(" + src + ")";
          case 5:
            return "xpXvalue(" + src + ")";
        }
        return null;
      
      // Every other known type goes through the generated xpBool helper; type 1 itself was already
      // returned unchanged above.
      case 1:
        switch (actualType) {
          case TYPE_NODE:
          case 0:
          case 2:
          case 3:
          case 4:
          case 5:
            return "xpBool(" + src + ')';
        }
        return null;
      
      // Type 4 is first turned into a string with String.valueOf, and type 5 contributes only its
      // first item.
      case 2:
        switch (actualType) {
          case TYPE_NODE:
            return "XValue.asNumber(" + src + ")";
          case 0:
            return src + ".asNumber()";
          case 1:
            return "XValue.asNumber(" + src + ")";
          case 2:
            return src;
          case 3:
            return "XValue.asNumber(" + src + ")";
          case 4:
            return "XValue.asNumber(String.valueOf(" + src + "))";
          case 5:
            return "XValue.asNumber(" + src +".xitem(0))";
        }
        return null;
        
      // Mirrors the number case, except that type 4 needs only String.valueOf.
      case 3:
        switch (actualType) {
          case TYPE_NODE:
            return "XValue.asString(" + src + ")";
          case 0:
            return src + ".asString()";
          case 1:
            return "XValue.asString(" + src + ")";
          case 2:
            return "XValue.asString(" + src + ")";
          case 3:
            return src;
          case 4:
            return "String.valueOf(" + src + ")";
          case 5:
            return "XValue.asString(" + src +".xitem(0))";
        }
        return null;
      
      // No conversion into type 4 is produced, so a request for it succeeds only when the source
      // already has type 4.
      case 4:
        return null;
        
      case 5:
        switch (actualType) {
          // A TYPE_NODE value is first wrapped with XValue.getNodeSet and then viewed as a node
          // set.
          case TYPE_NODE:
            return "XValue.getNodeSet(" + src + ").asNodeSet()";
          case 0:
            return src + ".asNodeSet()";
          case 5:
            return src;
        }
        return null;
    }
    // An unrecognised requiredType gives null.
    return null;
  }
  
  private static String convertAndLog (String src, int actualType, int requiredType)
  {
    return logAndReturn (convertResult (src, actualType, requiredType));
  }
  
  // _________________ Node access __________________
  
  private static boolean isAtomicType (int type)
  {
    // Operands of types 3, 2 or 0 are accepted directly by EQ and NE; any other type must be an
    // attribute step that has a name.
    return type == 3 || type == 2 || type == 0;
  }
  
  /**
   * Builds a member name from contextPrefix, "xp", a type-specific infix and cmdId; for example,
   * prefix "c." with cmdId Attribute(null,"id") gives c.xpStringAttribute(null,"id") for type 3,
   * c.xpHasAttribute(...) for type 1, and XValue.asNumber(c.xpStringAttribute(...)) for type 2.
   */
  private static String buildContextAccess (String cmdId, int resultingType)
  {
    // A null cmdId means the step's node test had no accessor, so the whole step fails.
    if (cmdId == null) {
      return null;
    }
    String xpPrefix = contextPrefix + "xp";
    if (resultingType == 5) {
      return xpPrefix + cmdId;
    }
    if (resultingType == 1) {
      return xpPrefix + "Has" + cmdId;
    }
    if (resultingType == 3) {
      return xpPrefix + "String" + cmdId;
    }
    if (resultingType == 2) {
      return "XValue.asNumber(" + xpPrefix + "String" + cmdId + ")";
    }
    // Types 0 and TYPE_NODE, as well as any other code, use the plain accessor treated as type 5
    // and converted, for example c.xpChildren().xitem(0) for TYPE_NODE.
    if (resultingType == 0) {
      return convertResult (xpPrefix + cmdId, 5, resultingType); 
    }
    return convertResult (xpPrefix + cmdId, 5, resultingType); 
  }
   
  // _________________ Other __________________
  
  private static String generateExpression (Operator main, NameResolver resolver, int requiredType)
  {
    // Each case translates its operands first and returns null as soon as one fails; only then
    // does it convert its own result to requiredType, so untranslatable pieces are never half
    // emitted.
    String arg1, arg2;
    
    // The context node is matched by identity before the opcode switch and is treated as a
    // TYPE_NODE source.
    if (main == Operator.CONTEXT_NODE) {
      return convertResult (contextPrefix + "contextNode", TYPE_NODE, requiredType);
    }
    switch (main.opCode) {
      // Only a self step applied directly to the context node is translated; text(), all-element,
      // element-name and element-QName tests map to SelfText or SelfElement, and any other test
      // leaves cmdId null.
      case Step.SELF: {
        SelfStep sStep = (SelfStep) main;
        if (sStep.input != Operator.CONTEXT_NODE) {
          return null;
        }
        NodeTestSpec whatToSelect = sStep.nodeTest;
        String cmdId = null;
        if (whatToSelect == NodeTestSpec.NODE_TEST_TEXT) {
          cmdId = "SelfText()";
        }
        else if (whatToSelect == NodeTestSpec.NODE_TEST_ALL_ELEMENTS) {
          cmdId = "SelfElement()";
        }
        else if (whatToSelect instanceof NodeTestSpec.ElementNameTest) {
          NodeTestSpec.ElementNameTest spec = (NodeTestSpec.ElementNameTest) whatToSelect;
          // An unqualified element name is passed with a null namespace argument.
          cmdId = "SelfElement(null," + quote(spec.name) + ")";
        }
        else if (whatToSelect instanceof NodeTestSpec.ElementQNameTest) {
          NodeTestSpec.ElementQNameTest spec = (NodeTestSpec.ElementQNameTest) whatToSelect;
          cmdId = "SelfElement(" + quote(spec.namespaceUri) + "," + quote (spec.localName) + ")";
        }
        return buildContextAccess (cmdId, requiredType);
      }
      // The step's nodeIndex is emitted as a long literal; for example, nodeIndex 3 with name item
      // gives ElementChildren(3l, null,"item").
      case Step.CHILD: {
        ChildStep cStep = (ChildStep) main;
        if (cStep.input != Operator.CONTEXT_NODE) {
          return null;
        }
        NodeTestSpec whatToSelect = cStep.nodeTest;
        String cmdId = null;
        if (whatToSelect == NodeTestSpec.NODE_TEST_NODE) {
          cmdId = "Children()";
        }
        else if (whatToSelect == NodeTestSpec.NODE_TEST_ALL_ELEMENTS) {
          cmdId = "ElementChildren()";
        }
        else if (whatToSelect instanceof NodeTestSpec.ElementNameTest) {
          NodeTestSpec.ElementNameTest spec = (NodeTestSpec.ElementNameTest) whatToSelect;
          cmdId = "ElementChildren(" + cStep.nodeIndex + "l" + 
                   ", null," + quote (spec.name) + ")";
        }
        else if (whatToSelect instanceof NodeTestSpec.ElementQNameTest) {
          NodeTestSpec.ElementQNameTest spec = (NodeTestSpec.ElementQNameTest) whatToSelect;
          cmdId = "ElementChildren(" + cStep.nodeIndex + "l" + 
                   ", " + quote (spec.namespaceUri) + "," + quote (spec.localName) + ")";
        }
        return buildContextAccess (cmdId, requiredType);
      }
      // Only the node() test on the context node's parent is supported.
      case Step.PARENT: {
        ParentStep pStep = (ParentStep) main;
        if (pStep.input != Operator.CONTEXT_NODE) {
          return null;
        }
        NodeTestSpec whatToSelect = pStep.nodeTest;
        String cmdId = null;
        if (whatToSelect == NodeTestSpec.NODE_TEST_NODE) {
          cmdId = "Parent()";
        }
        return buildContextAccess (cmdId, requiredType);
      }
      // The all-attributes test gives Attributes(), and name tests give Attribute(namespace,
      // local), with null as the namespace for an unqualified name.
      case Step.ATTRIBUTE: {
        AttributeStep aStep = (AttributeStep) main;
        if (aStep.input != Operator.CONTEXT_NODE) {
          return null;
        }
        NodeTestSpec whatToSelect = aStep.nodeTest;
        String cmdId = null;
        if (whatToSelect == NodeTestSpec.NODE_TEST_ALL_ATTRIBUTES) {
          cmdId = "Attributes()";
        }
        if (whatToSelect instanceof NodeTestSpec.AttributeNameTest) {         // NO namespace prefix!!
          NodeTestSpec.AttributeNameTest spec = (NodeTestSpec.AttributeNameTest) whatToSelect;
          cmdId = "Attribute(null," + quote (spec.name) + ")";
        }
        if (whatToSelect instanceof NodeTestSpec.AttributeQNameTest) {
          NodeTestSpec.AttributeQNameTest spec = (NodeTestSpec.AttributeQNameTest) whatToSelect;
          cmdId = "Attribute(" + quote (spec.namespaceUri) + "," + quote (spec.localName) + ")";
        }
        return buildContextAccess (cmdId, requiredType);
      }
      case 14:
      case 15: {
        // Both operands are generated as type 1 and joined inside parentheses with && for opcode
        // 14 or || for opcode 15, so the generated code short-circuits the way Java does.
        BinaryOperators.BinaryOperands andOr = (BinaryOperators.BinaryOperands) main;
        // Checks arguments types as well
        arg1 = generateExpression (andOr.left, resolver, 1);
        if (arg1 == null) {
          return null;
        }
        arg2 = generateExpression (andOr.right, resolver, 1);
        if (arg2 == null) {
          return null;
        }
        String oper = " && ";
        if (main.opCode == 15) {
          oper = " || ";
        }
        return convertResult ("(" + arg1 + oper + arg2 + ")", 1, requiredType);
      }
      // Opcodes 17 and 18 become the Java literals true and false.
      case 17: {
        return convertResult ("true", 1, requiredType);
      }
      case 18: {
        return convertResult ("false", 1, requiredType);
      }
      case XPath.EQ:
      case XPath.NE: {
        // An operand whose type is not atomic is accepted only if it is an attribute step with a
        // non-null attributeName, and it is then fetched as a type 3 string before the atomic
        // checks below.
        OpCmp comparison = (OpCmp) main;
        arg1 = null;
        arg2 = null;
        int type1 = comparison.left.getResultType();
        if (! isAtomicType (type1)) {
          if (comparison.left.opCode == Step.ATTRIBUTE) {
            if (((AttributeStep) comparison.left).attributeName != null) {
              arg1 = generateExpression (comparison.left, resolver, 3);
            }
          }
          if (arg1 == null) {
            return null;
          }
        }
        int type2 = comparison.right.getResultType();
        if (! isAtomicType (type2)) {
          if (comparison.right.opCode == Step.ATTRIBUTE) {
            if (((AttributeStep) comparison.right).attributeName != null) {
              arg2 = generateExpression (comparison.right, resolver, 3);
            }
          }
          if (arg2 == null) {
            return null;
          }
        }
        // A type 0 operand is allowed on at most one side, and only when it is a name node (opcode
        // 49).
        if (type1 == 0 && type2 == 0) {
          return null;
        }
        if (type1 == 0 && comparison.left.opCode != 49) {
          return null;
        }
        if (type2 == 0 && comparison.right.opCode != 49) {
          return null;
        }
        // arg1 may already hold the string form from the attribute path above; otherwise the
        // operand is generated in its own result type, and opEQ or opNEQ in the generated class
        // must accept that pairing.
        if (arg1 == null) {
          arg1 = generateExpression (comparison.left, resolver, type1);
        }
        if (arg1 == null) {
          return null;
        }
        if (arg2 == null) {
          arg2 = generateExpression (comparison.right, resolver, type2);
        }
        if (arg2 == null) {
          return null;
        }
        String oper = "opEQ";
        if (main.opCode == XPath.NE) {
          oper = "opNEQ";
        }
        return convertResult (oper + "(" + arg1  + "," + arg2 + ")", 1, requiredType);
      }
      case XPath.LT:
      case XPath.LE: {
        OpCmp comparison = (OpCmp) main;
        // The operands are coerced to numbers and compared with Java < or <=; a node-set operand
        // on either side fails instead.
        if (isNodeSetType (comparison.left) || isNodeSetType (comparison.right)) {
          return null;
        }
        arg1 = generateExpression (comparison.left, resolver, 2);
        if (arg1 == null) {
          return null;
        }
        arg2 = generateExpression (comparison.right, resolver, 2);
        if (arg2 == null) {
          return null;
        }
        String oper = " < ";
        if (main.opCode == XPath.LE) {
          oper = " <= ";
        }
        return convertResult ("(" + arg1 + oper + arg2 + ")", 1, requiredType);
      }
      case 26:
      case 27:
      case 28:
      case 29:
      case 30: {
        // Opcode 26 keeps the default +, while 27 to 30 replace it with -, *, / and %; both
        // operands are coerced to type 2 first.
        ArithmeticOperation arithmetic = (ArithmeticOperation) main;
        arg1 = generateExpression (arithmetic.leftOperand, resolver, 2);
        if (arg1 == null) {
          return null;
        }
        arg2 = generateExpression (arithmetic.rightOperand, resolver, 2);
        if (arg2 == null) {
          return null;
        }
        String oper = " + ";
        if (main.opCode == 27) {
          oper = " - ";
        }
        if (main.opCode == 28) {
          oper = " * ";
        }
        if (main.opCode == 29) {
          oper = " / ";
        }
        if (main.opCode == 30) {
          oper = " % ";
        }
        return convertResult ("(" + arg1 + oper + arg2 + ")", 2, requiredType);
      }
      case 31: {
        LiteralStringOperation stringOp = (LiteralStringOperation) main;
        // The literal is re-quoted as Java source, and its type is 3.
        return convertResult (quote (stringOp.value), 3, requiredType);
      }
      case 32: {
        NumberConstant constOp = (NumberConstant) main;
        double d = constOp.value;
        // When type 0 is required, the constants 0 and 1 are named directly as XV0 and XV1, which
        // the generated class must define, and skip conversion.
        if (requiredType == 0) {
          if (d == 0) {
            return "XV0";
          }
          if (d == 1) {
            return "XV1";
          }
        }
        String v = null;
        // NaN and the infinities need named constants, because Double.toString gives NaN or
        // Infinity, which are not Java literals; finite values such as 2.5 or 1.0E21 are valid as
        // they stand.
        if (Double.isNaN (d)) {
          v = "Double.NaN";         
        }
        else if (d == Double.NEGATIVE_INFINITY) {
          v = "Double.NEGATIVE_INFINITY";         
        }
        else if (d == Double.POSITIVE_INFINITY) {
          v = "Double.POSITIVE_INFINITY";         
        }
        else {
          v = Double.toString (d);
        }
        return convertResult (v, 2, requiredType);
      }
      case 47: {
        FunctionCall call = (FunctionCall) main;
        Operator[] args = call.args;
        int argCount = args.length;
        // Interning lets each == below match the interned literal function names.
        String name = call.functionName.intern();
        if (name == "contains") {
          arg1 = generateExpression (args[0], resolver, 3);
          if (arg1 == null) {
            return null;
          }
          arg2 = generateExpression (args[1], resolver, 3);
          if (arg2 == null) {
            return null;
          }
          // contains becomes indexOf >= 0 on the two string operands, and starts-with below uses
          // indexOf == 0.
          return convertResult ("(" + arg1 + ".indexOf(" + arg2 + ")>=0)",
              1, requiredType);
        }
        if (name == "not") {
          arg1 = generateExpression (args[0], resolver, 1);
          if (arg1 == null) {
            return null;
          }
          return convertResult ("(!" + arg1 + ")",
              1, requiredType);
        }
        if (name == "number") {
          if (argCount == 0) {
            return convertResult ("XValue.asNumber(" + contextPrefix + 
                "contextNode)", 2, requiredType);
          }
          // When the inner generation fails, its null flows through convertResult as null.
          return convertResult (generateExpression (args[0], resolver, 2),
              2, requiredType);
        }          
        if (name == "floor") {
          arg1 = generateExpression (args[0], resolver, 2);
          if (arg1 == null) {
            return null;
          }
          return convertResult ("Math.floor(" + arg1 + ")",
              2, requiredType);
        }          
        if (name == "ceiling") {
          arg1 = generateExpression (args[0], resolver, 2);
          if (arg1 == null) {
            return null;
          }
          return convertResult ("Math.ceil(" + arg1 + ")",
              2, requiredType);
        }          
        if (name == "string") {
          if (argCount == 0) {
            return convertResult ("XValue.asString(" + contextPrefix + 
                "contextNode)", 3, requiredType);
          }
          return convertResult (generateExpression (args[0], resolver, 3),
              3, requiredType);
        }
        if (name == "local-name") {
          String nodeSrc;
          if (argCount == 0) {
            nodeSrc = contextPrefix + "contextNode";
          }
          else {
            // The argument is requested as a single node, so only node sources or types 0 and 5
            // (taking their first item) can succeed.
            nodeSrc = generateExpression (args[0], resolver, TYPE_NODE);
          }
          if (nodeSrc == null) {
            return null;
          }
          return convertResult ("XPath.getLocalName(" + nodeSrc + ")", 3, requiredType);
        }
        if (name == "name") { 
          String nodeSrc;
          if (argCount == 0) {
            nodeSrc = contextPrefix + "contextNode";
          }
          else {
            nodeSrc = generateExpression (args[0], resolver, TYPE_NODE);
          }
          if (nodeSrc == null) {
            return null;
          }
          return convertResult ("XPath.getName(" + nodeSrc + ")", 3, requiredType);
        }
        if (name == "substring-before") {
          arg1 = generateExpression (args[0], resolver, 3);
          if (arg1 == null) {
            return null;
          }
          arg2 = generateExpression (args[1], resolver, 3);
          if (arg2 == null) {
            return null;
          }
          return convertResult ("XPath.getSubstringBefore(" + arg1 + ',' + arg2 + ")",
              3, requiredType);
        }          
        if (name == "substring-after") {
          arg1 = generateExpression (args[0], resolver, 3);
          if (arg1 == null) {
            return null;
          }
          arg2 = generateExpression (args[1], resolver, 3);
          if (arg2 == null) {
            return null;
          }
          return convertResult ("XPath.getSubstringAfter(" + arg1 + ',' + arg2 + ")",
              3, requiredType);
        }          
        if (name == "normalize-space") {
          String str;
          if (argCount == 0) {
            str = "XValue.asString(" + contextPrefix + "contextNode)";
          }
          else {
            str = generateExpression (args[0], resolver, 3);
          }
          if (str == null) {
            return null;
          }
          return convertResult ("XPath.getNormalizeSpace(" + str + ")",
              3, requiredType);
        }          
        if (name == "concat") {
          // Joins the string forms with Java +; for example concat('a', @x) gives
          // ("a"+c.xpStringAttribute(null,"x")).
          String str = "(";
          for (int i = 0; i < argCount; i++) {
            String arg = generateExpression (args[i], resolver, 3);
            if (arg == null) {
              return null;
            }
            if (i > 0) {
              str += '+' + arg;
            }
            else {
              str += arg;
            }
          }
          return convertResult (str + ')', 3, requiredType);
        }
        if (name == "string-length") {
          String str;
          if (argCount == 0) {
            str = "XValue.asString(" + contextPrefix + "contextNode)";
          }
          else {
            str = generateExpression (call.args[0], resolver, 3);
          }
          if (str == null) {
            return null;
          }
          // The length is cast to double so that the fragment really has type 2.
          return convertResult ("((double)XPath.length(" + str + "))",
              2, requiredType);
        }          
        if (name == "substring") {
          String str = generateExpression (args[0], resolver, 3);
          if (str == null) {
            return null;
          }
          // A number-constant position (opcode 32) is inlined as the text of its constant value;
          // any other position is generated as a type 2 expression.
          if (args[1].opCode == 32) {
            arg2 = args[1].getConstValue().asString();
          }
          else {
            arg2 = generateExpression (args[1], resolver, 2);
          }
          if (arg2 == null) {
            return null;
          }
          // Two arguments call the two-argument xpSubstring, and three arguments append the length
          // computed the same way.
          if (argCount == 2) {
            return convertResult ("xpSubstring(" + str + ',' + arg2 + ')', 3, requiredType);
          }
          String arg3;
          if (args[2].opCode == 32) {
            arg3 = args[2].getConstValue().asString();
          }
          else {
            arg3 = generateExpression (args[2], resolver, 2);
          }
          if (arg3 == null) {
            return null;
          }
          return convertResult ("xpSubstring(" + str + ',' + arg2 + ',' + arg3 + ')',
              3, requiredType);
        }       
        if (name == "starts-with") {
          arg1 = generateExpression (args[0], resolver, 3);
          if (arg1 == null) {
            return null;
          }
          arg2 = generateExpression (args[1], resolver, 3);
          if (arg2 == null) {
            return null;
          }
          return convertResult ("(" + arg1 + ".indexOf(" + arg2 + ")==0)",
              1, requiredType);
        }
        if (name == "key") {
          // The key name must be a constant whose string form contains no ':'; otherwise the call
          // fails.
          XValue arg1Const = args[0].getConstValue(); 
          if (arg1Const == null || arg1Const.asString().indexOf (':') >= 0) { 
            return null;
          }
          arg1 = generateExpression (args[0], resolver, 3);
          if (arg1 == null) {
            return null;
          }
          int arg2Type = args[1].getResultType();
          // A second argument of type 0 or 5 is passed as type 0, and any other as a string; the
          // getKeyNodes result is typed 5.
          if (arg2Type == 0 || arg2Type == 5) {
            arg2 = generateExpression (args[1], resolver, 0);
          }
          else {
            arg2 = generateExpression (args[1], resolver, 3);
          }
          if (arg2 == null) {
            return null;
          }
          
          return convertResult ("getKeyNodes(null," + arg1 + "," + arg2 + ")", 
              5, requiredType);
        }
        return null;
      }
      case 49: {
        NameNode nameNode = (NameNode) main;
        // Only an unqualified name, or one based on the context node, is passed to the resolver,
        // and its source is typed 0.
        if (nameNode.base != null && nameNode.base != Operator.CONTEXT_NODE) {
          return null;
        }
        return convertResult (resolver.resolve (nameNode.name), 0, requiredType);
      }
      case 54: {
        // A string request reads the context field through String.valueOf, skipping the double
        // cast and the number-to-string conversion.
        if (requiredType == 3) {
          return "String.valueOf(" + contextPrefix + "contextSize)";
        }
        return convertResult ("((double)" + 
            contextPrefix + "contextSize)", 2, requiredType);
      }
      case 55: {
        if (requiredType == 3) {
          return "String.valueOf(" + contextPrefix + "contextPosition)";
        }
        return convertResult ("((double)" + 
            contextPrefix + "contextPosition)", 2, requiredType);
      }
      case 56: {
        // Opcode 56 maps to isLast() and opcode 57 to its negation, both typed 1.
        return convertResult (contextPrefix + "isLast()", 1, requiredType);
      }
      case 57: {
        return convertResult ("(!" + contextPrefix + "isLast())", 1, requiredType);
      }
      default: {
        // opName is compared with ==, so this matches only when it is the same string object as
        // the literal; rel-eval simply translates its inner expression.
        if (main.opName == "rel-eval") {
          return generateExpression (((OpCmp.OpRelEval) main).expression, resolver, requiredType);
        }
        if (main.opName == "op-count") {
         // The counted operand is requested as type 5, and its getLength() is cast to double.
         String nodes = generateExpression (((NodeSetOperators.CountOperation) main).nodeSet, resolver, 5);
         if (nodes == null) {
           return null;
         }
         return convertResult ("((double)" + nodes + ".getLength())", 
             2, requiredType);
        }
      }
    }
    // Any opcode or function not handled above has no translation.
    return null;
  }
  
  /**
   * Prints the fragment, which may be null, to standard output and returns it unchanged.
   */
  static String logAndReturn (String message)
  {
    System.out.println (message);
    return message;
  }
}
