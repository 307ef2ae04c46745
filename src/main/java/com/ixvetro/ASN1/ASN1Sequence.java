package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A SEQUENCE: an ordered list of ASN1Objects. A decoded SEQUENCE holds typed elements and
 * re-encodes to the bytes it was read from.
 */
public class ASN1Sequence implements ASN1Object {

  private Vector elements;
  private ASN1Utils.Element kept;

  /**
   * Creates an empty SEQUENCE.
   */
  public ASN1Sequence() {
    elements = new Vector();
  }

  /**
   * Creates a SEQUENCE of the elements of the Vector, which must all be ASN1Objects. The Vector
   * is used, not copied.
   */
  public ASN1Sequence(Vector elements) {
    this.elements = elements;
  }

  /**
   * Reads one SEQUENCE from the stream and decodes its elements.
   */
  public ASN1Sequence(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 16, true, "SEQUENCE"), 0);
  }

  ASN1Sequence(ASN1Utils.Element e, int depth) throws IOException {
    elements = ASN1Utils.decodeContents(e, depth);
    kept = ASN1Utils.keptHeader(e);
  }

  /**
   * Appends an element.
   */
  public void addElement(ASN1Object o) {
    elements.addElement(o);
  }

  /**
   * Returns the element at index <code>i</code>.
   */
  public ASN1Object elementAt(int i) {
    return (ASN1Object) elements.elementAt(i);
  }

  /**
   * Returns the elements (the Vector itself).
   */
  public Vector elements() {
    return elements;
  }

  /**
   * Returns the number of elements.
   */
  public int size() {
    return elements.size();
  }

  /**
   * Returns the number of bytes that output writes.
   */
  public int length() {
    return ASN1Utils.constructedLength(kept, ASN1Utils.UNIVERSAL, 16, elements);
  }

  /**
   * Writes the SEQUENCE.
   */
  public void output(OutputStream out) throws IOException {
    ASN1Utils.outputConstructed(out, kept, ASN1Utils.UNIVERSAL, 16, elements);
  }

  /**
   * Returns the elements as text.
   */
  public String toString() {
    return ASN1Utils.listString(elements);
  }
}
