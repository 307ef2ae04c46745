package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An INTEGER, encoded in minimal two's complement.
 */
public class ASN1Integer extends ASN1Primitive {

  private BigInteger value;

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

  int tag() {
    return 2;
  }

  /**
   * Returns the value in decimal.
   */
  public String toString() {
    return value.toString();
  }
}
