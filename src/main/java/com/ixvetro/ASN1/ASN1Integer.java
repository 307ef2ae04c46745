package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An INTEGER, encoded in minimal two's complement.
 */
public class ASN1Integer implements ASN1Object {

  private BigInteger value;
  private byte[] encoding;

  /**
   * Creates an INTEGER with this value.
   */
  public ASN1Integer(long value) {
    this(BigInteger.valueOf(value));
  }

  /**
   * Creates an INTEGER with this value.
   */
  public ASN1Integer(BigInteger value) {
    if (value == null)
      throw new IllegalArgumentException("null value");
    this.value = value;
  }

  /**
   * Reads one INTEGER.
   */
  public ASN1Integer(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 2, false, "INTEGER"));
  }

  ASN1Integer(ASN1Utils.Element e) throws IOException {
    if (e.contents.length == 0)
      throw new ASN1FormatException("INTEGER without contents");
    value = new BigInteger(e.contents);
    if (!e.reencodes(derContents()))
      encoding = e.encoding;
  }

  /**
   * Reads one INTEGER and returns its value.
   */
  public static BigInteger inputValue(InputStream in) throws IOException {
    return new ASN1Integer(in).value;
  }

  /**
   * Returns the value.
   */
  public BigInteger getValue() {
    return value;
  }

  /**
   * Returns the value as an int (low 32 bits).
   */
  public int intValue() {
    return value.intValue();
  }

  byte[] derContents() {
    return value.toByteArray();
  }

  /**
   * Returns the number of bytes that output writes.
   */
  public int length() {
    if (encoding != null)
      return encoding.length;
    return ASN1Utils.totalLength(2, value.bitLength() / 8 + 1);
  }

  /**
   * Writes the INTEGER.
   */
  public void output(OutputStream out) throws IOException {
    if (encoding != null) {
      out.write(encoding);
      return;
    }
    byte[] c = derContents();
    ASN1Utils.writeHeader(out, ASN1Utils.UNIVERSAL, false, 2, c.length);
    out.write(c);
  }

  /**
   * Returns the value in decimal.
   */
  public String toString() {
    return value.toString();
  }
}
