package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OCTET STRING. Input may be primitive or constructed (BER segments, which are joined).
 */
public class ASN1OctetString implements ASN1Object {

  private byte[] value;
  private byte[] encoding;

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

  /**
   * Returns the number of bytes that output writes.
   */
  public int length() {
    if (encoding != null)
      return encoding.length;
    return ASN1Utils.totalLength(4, value.length);
  }

  /**
   * Writes the OCTET STRING.
   */
  public void output(OutputStream out) throws IOException {
    if (encoding != null) {
      out.write(encoding);
      return;
    }
    ASN1Utils.writeHeader(out, ASN1Utils.UNIVERSAL, false, 4, value.length);
    out.write(value);
  }

  /**
   * Returns the bytes in hex.
   */
  public String toString() {
    return Utils.toHexString(value);
  }
}
