package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A constructed element with a context-specific tag <code>[tag]</code>: either an EXPLICIT
 * wrapper around one value or an IMPLICIT SEQUENCE/SET OF whose elements are its contents.
 * Decoding also gives this class for other constructed elements it has no class for, keeping
 * their tag class.
 */
public class ASN1GenericConstructed implements ASN1Object {

  private Vector elements;
  private int tag;
  private int tagClass;
  private ASN1Utils.Element kept;

  /**
   * Creates an empty <code>[tag]</code>, to be filled with addElement.
   */
  public ASN1GenericConstructed(int tag) {
    this(new Vector(), tag);
  }

  /**
   * Creates the EXPLICIT tag <code>[tag]</code> around <code>content</code>.
   */
  public ASN1GenericConstructed(ASN1Object content, int tag) {
    this(new Vector(), tag);
    elements.addElement(content);
  }

  /**
   * Creates the IMPLICIT <code>[tag]</code> whose contents are the elements of the Vector. The
   * Vector is used, not copied.
   */
  public ASN1GenericConstructed(Vector contents, int tag) {
    this(contents, tag, ASN1Utils.CONTEXT);
  }

  ASN1GenericConstructed(Vector contents, int tag, int tagClass) {
    if (tag < 0)
      throw new IllegalArgumentException("Negative tag");
    this.elements = contents;
    this.tag = tag;
    this.tagClass = tagClass;
  }

  ASN1GenericConstructed(ASN1Utils.Element e, int depth) throws IOException {
    elements = ASN1Utils.decodeContents(e, depth);
    tag = e.tag;
    tagClass = e.tagClass;
    kept = ASN1Utils.keptHeader(e);
  }

  /**
   * Appends a content element.
   */
  public void addElement(ASN1Object o) {
    elements.addElement(o);
  }

  /**
   * Returns the content element at index <code>i</code>.
   */
  public ASN1Object elementAt(int i) {
    return (ASN1Object) elements.elementAt(i);
  }

  /**
   * Returns the content elements (the Vector itself).
   */
  public Vector elements() {
    return elements;
  }

  /**
   * Returns the number of content elements.
   */
  public int size() {
    return elements.size();
  }

  /**
   * Returns the tag number.
   */
  public int getTag() {
    return tag;
  }

  /**
   * Returns the number of bytes that output writes.
   */
  public int length() {
    return ASN1Utils.constructedLength(kept, tagClass, tag, elements);
  }

  /**
   * Writes the element.
   */
  public void output(OutputStream out) throws IOException {
    ASN1Utils.outputConstructed(out, kept, tagClass, tag, elements);
  }

  /**
   * Returns the tag number and the elements as text.
   */
  public String toString() {
    return "[" + tag + "] " + ASN1Utils.listString(elements);
  }
}
