package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A SET. Elements are written in the order they were added (no sorting).
 */
public class ASN1Set implements ASN1Object {

  private Vector elements;
  private ASN1Utils.Element kept;

  /**
   * Creates an empty SET.
   */
  public ASN1Set() {
    elements = new Vector();
  }

  /**
   * Creates a SET of the elements of the Vector, which must all be ASN1Objects. The Vector is
   * used, not copied.
   */
  public ASN1Set(Vector elements) {
    this.elements = elements;
  }

  /**
   * Creates a SET of the enumerated elements.
   */
  public ASN1Set(Enumeration elements) {
    this.elements = new Vector();
    while (elements.hasMoreElements())
      this.elements.addElement(elements.nextElement());
  }

  /**
   * Creates a SET holding exactly this one element.
   */
  public ASN1Set(ASN1Object singleElement) {
    elements = new Vector();
    elements.addElement(singleElement);
  }

  ASN1Set(ASN1Utils.Element e, int depth) throws IOException {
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
   * Returns the number of bytes that output writes.
   */
  public int length() {
    return ASN1Utils.constructedLength(kept, ASN1Utils.UNIVERSAL, 17, elements);
  }

  /**
   * Writes the SET.
   */
  public void output(OutputStream out) throws IOException {
    ASN1Utils.outputConstructed(out, kept, ASN1Utils.UNIVERSAL, 17, elements);
  }

  /**
   * Returns the elements as text.
   */
  public String toString() {
    return ASN1Utils.listString(elements);
  }
}
