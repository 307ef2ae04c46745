package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An OCTET STRING. Input may be primitive or constructed (BER segments, which are joined).
 */
public class ASN1OctetString extends ASN1Primitive {

  private byte[] value;

  /**
   * Creates an OCTET STRING holding these bytes.
   */
  public ASN1OctetString(byte[] value) {
    if (value == null)
      throw new IllegalArgumentException("null value");
    this.value = value;
  }

  /**
   * Reads one OCTET STRING.
   */
  public ASN1OctetString(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 4, true, "OCTET STRING"), 0);
  }

  ASN1OctetString(ASN1Utils.Element e, int depth) throws IOException {
    value = ASN1Utils.joinSegments(e, depth);
    if (!e.reencodes(value))
      encoding = e.encoding;
  }

  /**
   * Reads one OCTET STRING and returns its bytes.
   */
  public static byte[] inputValue(InputStream in) throws IOException {
    return new ASN1OctetString(in).value;
  }

  /**
   * Returns the bytes.
   */
  public byte[] getValue() {
    return value;
  }

  byte[] derContents() {
    return value;
  }

  int tag() {
    return 4;
  }

  /**
   * Returns the bytes in hex.
   */
  public String toString() {
    return Utils.toHexString(value);
  }
}
