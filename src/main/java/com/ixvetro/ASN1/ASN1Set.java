package com.ixvetro.ASN1;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A SET. Elements are written in the order they were added (no sorting).
 */
public class ASN1Set extends ASN1Constructed {

  /**
   * Creates an empty SET.
   */
  public ASN1Set() {
    super(new Vector());
  }

  /**
   * Creates a SET of the elements of the Vector, which must all be ASN1Objects. The Vector is
   * used, not copied.
   */
  public ASN1Set(Vector elements) {
    super(elements);
  }

  /**
   * Creates a SET of the enumerated elements.
   */
  public ASN1Set(Enumeration elements) {
    this();
    while (elements.hasMoreElements())
      this.elements.addElement(elements.nextElement());
  }

  /**
   * Creates a SET holding exactly this one element.
   */
  public ASN1Set(ASN1Object singleElement) {
    this();
    elements.addElement(singleElement);
  }

  ASN1Set(ASN1Utils.Element e, int depth) throws IOException {
    super(e, depth);
  }

  int tagClass() {
    return ASN1Utils.UNIVERSAL;
  }

  int tag() {
    return 17;
  }
}
