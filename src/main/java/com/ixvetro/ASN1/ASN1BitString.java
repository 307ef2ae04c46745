package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BIT STRING. Bit 0 is the most significant bit of the first contents octet. A built string
 * keeps the number of bits it was given (trailing zero bits are not trimmed).
 */
public class ASN1BitString extends ASN1Primitive {

  private byte[] bytes;
  private int bitLength;

  /**
   * Creates a BIT STRING of whole octets (no unused bits).
   */
  public ASN1BitString(byte[] value) {
    if (value == null)
      throw new IllegalArgumentException("null value");
    bytes = value;
    bitLength = 8 * value.length;
  }

  /**
   * Creates an all-zero BIT STRING of exactly <code>bitLength</code> bits.
   */
  public ASN1BitString(int bitLength) {
    if (bitLength < 0)
      throw new IllegalArgumentException("Negative bit length");
    bytes = new byte[(bitLength + 7) / 8];
    this.bitLength = bitLength;
  }

  /**
   * Reads one BIT STRING.
   */
  public ASN1BitString(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 3, true, "BIT STRING"), 0);
  }

  ASN1BitString(ASN1Utils.Element e, int depth) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int unused = join(e, data, depth);
    bytes = data.toByteArray();
    if (unused > 0 && bytes.length == 0)
      throw new ASN1FormatException("BIT STRING with unused bits but no data");
    bitLength = 8 * bytes.length - unused;
    if (!e.reencodes(derContents()))
      encoding = e.encoding;
  }

  /** Appends the data bits of e to out and returns the unused bit count of the last part. */
  private static int join(ASN1Utils.Element e, ByteArrayOutputStream out, int depth)
      throws IOException {
    if (!e.constructed) {
      byte[] c = e.contents;
      if (c.length == 0 || (c[0] & 0xff) > 7)
        throw new ASN1FormatException("Bad BIT STRING unused bits octet");
      out.write(c, 1, c.length - 1);
      return c[0];
    }
    if (depth > ASN1Utils.MAX_DEPTH)
      throw new ASN1FormatException("Elements nested too deeply");
    int unused = 0;
    ByteArrayInputStream in = new ByteArrayInputStream(e.contents);
    while (in.available() > 0) {
      if (unused != 0)
        throw new ASN1FormatException("Unused bits inside a BIT STRING");
      unused = join(ASN1Utils.readElement(in, depth + 1), out, depth + 1);
    }
    return unused;
  }

  /**
   * Reads one BIT STRING and returns its contents octets (without the unused bits octet).
   */
  public static byte[] inputValue(InputStream in) throws IOException {
    return new ASN1BitString(in).bytes;
  }

  /**
   * Returns the number of bits.
   */
  public int bitLength() {
    return bitLength;
  }

  /**
   * Tests bit <code>i</code>; throws ArrayIndexOutOfBoundsException when it lies beyond the
   * contents octets.
   */
  public boolean testBit(int i) {
    return (bytes[i >> 3] & (0x80 >>> (i & 7))) != 0;
  }

  /**
   * Sets bit <code>i</code>; the string grows to hold it if needed.
   */
  public void setBit(int i) {
    if (i < 0)
      throw new ArrayIndexOutOfBoundsException(i);
    if (i >= bitLength) {
      if ((i >> 3) >= bytes.length) {
        byte[] b = new byte[(i >> 3) + 1];
        System.arraycopy(bytes, 0, b, 0, bytes.length);
        bytes = b;
      }
      bitLength = i + 1;
    }
    bytes[i >> 3] |= (byte) (0x80 >>> (i & 7));
    encoding = null;
  }

  byte[] derContents() {
    byte[] c = new byte[bytes.length + 1];
    c[0] = (byte) (8 * bytes.length - bitLength);
    System.arraycopy(bytes, 0, c, 1, bytes.length);
    return c;
  }

  int tag() {
    return 3;
  }

  /**
   * Returns the bits as 0s and 1s.
   */
  public String toString() {
    StringBuffer b = new StringBuffer(bitLength);
    for (int i = 0; i < bitLength; i++)
      b.append(testBit(i) ? '1' : '0');
    return b.toString();
  }
}
