package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What the primitive values share: DER contents octets, and the encoding read from input, kept
 * so that a decoded value that was not DER re-encodes to the bytes it was read from.
 */
abstract class ASN1Primitive implements ASN1Object {

  byte[] encoding;

  /** The DER contents octets. */
  abstract byte[] derContents();

  /** The tag class bits (0x00, 0x40, 0x80 or 0xC0). */
  int tagClass() {
    return ASN1Utils.UNIVERSAL;
  }

  /** The tag number. */
  abstract int tag();

  /**
   * Returns the number of bytes that output writes.
   */
  public int length() {
    if (encoding != null)
      return encoding.length;
    return ASN1Utils.totalLength(tag(), derContents().length);
  }

  /**
   * Writes the element.
   */
  public void output(OutputStream out) throws IOException {
    if (encoding != null) {
      out.write(encoding);
      return;
    }
    byte[] c = derContents();
    ASN1Utils.writeHeader(out, tagClass(), false, tag(), c.length);
    out.write(c);
  }
}
