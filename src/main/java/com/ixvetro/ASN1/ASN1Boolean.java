package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * A BOOLEAN.
 */
public class ASN1Boolean extends ASN1Primitive {

  private boolean value;

  /**
   * Creates a BOOLEAN with this value.
   */
  public ASN1Boolean(boolean value) {
    this.value = value;
  }

  ASN1Boolean(ASN1Utils.Element e) throws IOException {
    if (e.contents.length != 1)
      throw new ASN1FormatException("BOOLEAN must have one contents octet");
    value = e.contents[0] != 0;
    if (!e.reencodes(derContents()))
      encoding = e.encoding;
  }

  /**
   * Reads one BOOLEAN and returns its value.
   */
  public static boolean inputValue(InputStream in) throws IOException {
    return new ASN1Boolean(ASN1Utils.readUniversal(in, 1, false, "BOOLEAN")).value;
  }

  byte[] derContents() {
    return new byte[] {(byte) (value ? 0xff : 0)};
  }

  int tag() {
    return 1;
  }

  /**
   * Returns "true" or "false".
   */
  public String toString() {
    return String.valueOf(value);
  }
}
