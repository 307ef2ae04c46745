package com.ixvetro.ASN1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of one constructed element from its parent stream, element by element.
 * It takes from the parent only the bytes of this element, so a parent that is itself an
 * ASN1ConstructedInputStream counts what its children read. Definite and indefinite lengths are
 * accepted.
 */
public class ASN1ConstructedInputStream extends InputStream {

  private InputStream in;
  private boolean indefinite;
  /** Contents octets (definite length) not yet taken from the parent. */
  private long remaining;
  /** Bytes taken from the parent (or put in place of a tag) and not yet handed out. */
  private byte[] ahead = new byte[8];
  private int aheadPos;
  private int aheadLen;
  private boolean terminated;

  /**
   * Opens the next element of <code>in</code>, which must be constructed, whatever its tag.
   */
  public ASN1ConstructedInputStream(InputStream in) throws IOException {
    this(in, -1, -1);
  }

  /**
   * Opens the next element of <code>in</code>, which must be the context-specific constructed
   * <code>[tag]</code>.
   */
  public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException {
    this(in, ASN1Utils.CONTEXT, tag);
  }

  /** Opens the next element; a tag class of -1 accepts any constructed element. */
  ASN1ConstructedInputStream(InputStream in, int expectedClass, int expectedTag)
      throws IOException {
    this.in = in;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    ASN1Utils.Element e = ASN1Utils.readHeader(in, raw);
    indefinite = e.indefinite;
    int len = e.contentsLength;
    if (!e.constructed
        || (expectedClass >= 0 && (e.tagClass != expectedClass || e.tag != expectedTag)))
      throw new ASN1FormatException("Expected "
          + (expectedClass < 0 ? "a constructed element"
             : (expectedClass == ASN1Utils.CONTEXT ? "constructed [" + expectedTag + "]"
                : expectedTag == 16 ? "SEQUENCE" : expectedTag == 17 ? "SET"
                : "constructed tag " + expectedTag))
          + ", found identifier 0x" + Integer.toHexString(raw.toByteArray()[0] & 0xff));
    remaining = indefinite ? 0 : len;
    if (!indefinite && in instanceof ASN1ConstructedInputStream) {
      ASN1ConstructedInputStream p = (ASN1ConstructedInputStream) in;
      if (!p.indefinite && len > p.remaining + (p.aheadLen - p.aheadPos))
        throw new ASN1FormatException("Element longer than the element holding it");
    }
  }

  /** Takes one byte from the parent; -1 at the end of a definite length. */
  private int take() throws IOException {
    if (terminated || (!indefinite && remaining <= 0))
      return -1;
    int b = in.read();
    if (b < 0)
      throw new ASN1FormatException("Unexpected end of input");
    if (!indefinite)
      remaining--;
    return b;
  }

  /** Returns the i-th byte ahead without handing it out, or -1 if the contents end first. */
  private int peek(int i) throws IOException {
    while (aheadLen - aheadPos <= i) {
      int b = take();
      if (b < 0)
        return -1;
      if (aheadPos > 0) {
        System.arraycopy(ahead, aheadPos, ahead, 0, aheadLen - aheadPos);
        aheadLen -= aheadPos;
        aheadPos = 0;
      }
      if (aheadLen == ahead.length) {
        byte[] a = new byte[2 * ahead.length];
        System.arraycopy(ahead, 0, a, 0, aheadLen);
        ahead = a;
      }
      ahead[aheadLen++] = (byte) b;
    }
    return ahead[aheadPos + i] & 0xff;
  }

  /** Number of identifier octets of the next element (already peeked). */
  private int identifierLength() throws IOException {
    int b = peek(0);
    if ((b & 0x1f) != 0x1f)
      return 1;
    int i = 1;
    int c;
    do {
      c = peek(i++);
      if (c < 0)
        throw new ASN1FormatException("Unexpected end of input");
    } while ((c & 0x80) != 0);
    return i;
  }

  /**
   * Reads one contents byte, or -1 at the end of a definite-length element.
   */
  public int read() throws IOException {
    if (aheadPos < aheadLen)
      return ahead[aheadPos++] & 0xff;
    return take();
  }

  /**
   * Reads contents bytes into <code>b</code>; -1 at the end of a definite-length element.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (aheadPos < aheadLen) {
      int n = Math.min(len, aheadLen - aheadPos);
      System.arraycopy(ahead, aheadPos, b, off, n);
      aheadPos += n;
      return n;
    }
    if (terminated || (!indefinite && remaining <= 0))
      return -1;
    if (!indefinite)
      len = (int) Math.min(len, remaining);
    int n = in.read(b, off, len);
    if (n < 0)
      throw new ASN1FormatException("Unexpected end of input");
    if (!indefinite)
      remaining -= n;
    return n;
  }

  /**
   * Returns how many bytes can be read without blocking.
   */
  public int available() throws IOException {
    int n = aheadLen - aheadPos;
    if (terminated || indefinite)
      return n;
    return n + (int) Math.min(in.available(), remaining);
  }

  /**
   * Returns the tag number of the next element without reading it, or -1 at the end of the
   * contents.
   */
  public int getCurrentTag() throws IOException {
    int b = peek(0);
    if (b <= 0)
      return -1;
    if ((b & 0x1f) != 0x1f)
      return b & 0x1f;
    int n = identifierLength();
    int t = 0;
    for (int i = 1; i < n; i++)
      t = (t << 7) | (peek(i) & 0x7f);
    return t;
  }

  /**
   * Makes the next element read as universal tag <code>tag</code> (keeping its constructed
   * bit), so an implicitly tagged field can be read by the reader of its universal type.
   */
  public void setCurrentTag(int tag) throws IOException {
    int b = peek(0);
    if (b <= 0)
      throw new ASN1FormatException("No element to retag");
    int n = identifierLength();
    byte[] id = ASN1Utils.identifier(ASN1Utils.UNIVERSAL, (b & 0x20) != 0, tag);
    int rest = aheadLen - aheadPos - n;
    byte[] a = new byte[Math.max(ahead.length, id.length + rest)];
    System.arraycopy(id, 0, a, 0, id.length);
    System.arraycopy(ahead, aheadPos + n, a, id.length, rest);
    ahead = a;
    aheadPos = 0;
    aheadLen = id.length + rest;
  }

  /**
   * True while contents remain to be read (before the end-of-contents octets for an
   * indefinite length).
   */
  public boolean hasMoreData() throws IOException {
    if (!indefinite)
      return aheadPos < aheadLen || remaining > 0;
    return peek(0) > 0;
  }

  /**
   * Ends the element: throws ASN1FormatException if contents remain unread, and reads the
   * end-of-contents octets of an indefinite length, leaving the parent after the element.
   */
  public void terminate() throws IOException {
    if (terminated)
      return;
    if (!indefinite) {
      if (aheadPos < aheadLen || remaining > 0)
        throw new ASN1FormatException("Unread data left in element");
    } else {
      if (peek(0) != 0)
        throw new ASN1FormatException("Unread data left in element");
      if (peek(1) != 0)
        throw new ASN1FormatException("Malformed end-of-contents");
      aheadPos += 2;
    }
    terminated = true;
  }
}
