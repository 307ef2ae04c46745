package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * What SEQUENCE, SET and context-specific constructed elements share: a list of elements, and
 * the header read from input, kept so that a decoded element re-encodes to the bytes it was read
 * from.
 */
abstract class ASN1Constructed implements ASN1Object {

  Vector elements;
  ASN1Utils.Element kept;

  ASN1Constructed(Vector elements) {
    this.elements = elements;
  }

  ASN1Constructed(ASN1Utils.Element e, int depth) throws IOException {
    elements = ASN1Utils.decodeContents(e, depth);
    kept = ASN1Utils.keptHeader(e);
  }

  /** The tag class bits (0x00, 0x40, 0x80 or 0xC0). */
  abstract int tagClass();

  /** The tag number. */
  abstract int tag();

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

  private int contentsLength() {
    int len = 0;
    for (int i = 0; i < elements.size(); i++)
      len += ((ASN1Object) elements.elementAt(i)).length();
    return len;
  }

  /**
   * Returns the number of bytes that output writes. A header kept from the input is used while
   * it still fits: always for indefinite length, else while the contents length is unchanged.
   */
  public int length() {
    int len = contentsLength();
    if (kept != null && kept.indefinite)
      return kept.header.length + len + 2;
    if (kept != null && kept.contentsLength == len)
      return kept.header.length + len;
    return ASN1Utils.totalLength(tag(), len);
  }

  /**
   * Writes the element.
   */
  public void output(OutputStream out) throws IOException {
    int len = contentsLength();
    if (kept != null && (kept.indefinite || kept.contentsLength == len))
      out.write(kept.header);
    else
      ASN1Utils.writeHeader(out, tagClass(), true, tag(), len);
    for (int i = 0; i < elements.size(); i++)
      ((ASN1Object) elements.elementAt(i)).output(out);
    if (kept != null && kept.indefinite) {
      out.write(0);
      out.write(0);
    }
  }

  /**
   * Returns the elements as text: "{ a, b, c }".
   */
  public String toString() {
    StringBuffer s = new StringBuffer("{ ");
    for (int i = 0; i < elements.size(); i++) {
      if (i > 0)
        s.append(", ");
      s.append(elements.elementAt(i));
    }
    return s.append(" }").toString();
  }
}
