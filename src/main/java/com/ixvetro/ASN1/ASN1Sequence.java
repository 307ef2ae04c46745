package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A SEQUENCE: an ordered list of ASN1Objects. A decoded SEQUENCE holds typed elements and
 * re-encodes to the bytes it was read from.
 */
public class ASN1Sequence extends ASN1Constructed {

  /**
   * Creates an empty SEQUENCE.
   */
  public ASN1Sequence() {
    super(new Vector());
  }

  /**
   * Creates a SEQUENCE of the elements of the Vector, which must all be ASN1Objects. The Vector
   * is used, not copied.
   */
  public ASN1Sequence(Vector elements) {
    super(elements);
  }

  /**
   * Reads one SEQUENCE from the stream and decodes its elements.
   */
  public ASN1Sequence(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 16, true, "SEQUENCE"), 0);
  }

  ASN1Sequence(ASN1Utils.Element e, int depth) throws IOException {
    super(e, depth);
  }

  int tagClass() {
    return ASN1Utils.UNIVERSAL;
  }

  int tag() {
    return 16;
  }
}
