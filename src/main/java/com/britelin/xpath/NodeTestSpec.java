package com.britelin.xpath;

import org.w3c.dom.Node;

/**
 * The node test of a location step. nodeType is the DOM type of the nodes the test can match, 0
 * for any.
 */
public abstract class NodeTestSpec {

  final short nodeType;

  NodeTestSpec(short nodeType) {
    this.nodeType = nodeType;
  }

  abstract boolean matches(XNode node);

  /** node() */
  public static final NodeTestSpec NODE_TEST_NODE = new KindTest((short) 0, null);
  /** text() */
  public static final NodeTestSpec NODE_TEST_TEXT = new KindTest(Node.TEXT_NODE, null);
  /** comment() */
  static final NodeTestSpec NODE_TEST_COMMENT = new KindTest(Node.COMMENT_NODE, null);
  /** processing-instruction() */
  static final NodeTestSpec NODE_TEST_PI = new KindTest(Node.PROCESSING_INSTRUCTION_NODE, null);
  /** "*" on an axis of elements */
  public static final NodeTestSpec NODE_TEST_ALL_ELEMENTS = new KindTest(Node.ELEMENT_NODE, null);
  /** "*" on the attribute axis */
  public static final NodeTestSpec NODE_TEST_ALL_ATTRIBUTES = new KindTest(Node.ATTRIBUTE_NODE, null);

  /**
   * A test by node kind; target is the name a processing instruction must have, or null.
   */
  static final class KindTest extends NodeTestSpec {
    final String target;

    KindTest(short nodeType, String target) {
      super(nodeType);
      this.target = target;
    }

    boolean matches(XNode node) {
      switch (nodeType) {
      case 0:
        return true;
      case Node.ELEMENT_NODE:
        return node.xIsElement();
      case Node.ATTRIBUTE_NODE:
        return node.xIsAttribute();
      case Node.TEXT_NODE:
        short type = node.getNodeType();
        return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
      case Node.PROCESSING_INSTRUCTION_NODE:
        return node.getNodeType() == nodeType && (target == null || target.equals(node.getNodeName()));
      default:
        return node.getNodeType() == nodeType;
      }
    }
  }

  /**
   * An element name without a prefix.
   */
  public static final class ElementNameTest extends NodeTestSpec {
    public final String name;

    ElementNameTest(String name) {
      super(Node.ELEMENT_NODE);
      this.name = name;
    }

    boolean matches(XNode node) {
      return node.xIsElementWithExpandedName(null, name);
    }
  }

  /**
   * A prefixed element name.
   */
  public static final class ElementQNameTest extends NodeTestSpec {
    public final String namespaceUri;
    public final String localName;

    ElementQNameTest(String namespaceUri, String localName) {
      super(Node.ELEMENT_NODE);
      this.namespaceUri = namespaceUri;
      this.localName = localName;
    }

    boolean matches(XNode node) {
      return node.xIsElementWithExpandedName(namespaceUri, localName);
    }
  }

  /**
   * An attribute name without a prefix.
   */
  public static final class AttributeNameTest extends NodeTestSpec {
    public final String name;

    AttributeNameTest(String name) {
      super(Node.ATTRIBUTE_NODE);
      this.name = name;
    }

    boolean matches(XNode node) {
      return node.xIsAttributeWithExpandedName(null, name);
    }
  }

  /**
   * A prefixed attribute name; with the namespace of namespace declarations it also names
   * namespace nodes.
   */
  public static final class AttributeQNameTest extends NodeTestSpec {
    public final String namespaceUri;
    public final String localName;

    AttributeQNameTest(String namespaceUri, String localName) {
      super(Node.ATTRIBUTE_NODE);
      this.namespaceUri = namespaceUri;
      this.localName = localName;
    }

    boolean matches(XNode node) {
      return node.xIsAttributeWithExpandedName(namespaceUri, localName);
    }
  }

  /**
   * "prefix:*": any element, or attribute, of one namespace.
   */
  static final class NamespaceTest extends NodeTestSpec {
    final String namespaceUri;

    NamespaceTest(short nodeType, String namespaceUri) {
      super(nodeType);
      this.namespaceUri = namespaceUri;
    }

    boolean matches(XNode node) {
      return (nodeType == Node.ELEMENT_NODE ? node.xIsElement() : node.xIsAttribute())
          && node.xNamespaceURI() == namespaceUri;
    }
  }
}
