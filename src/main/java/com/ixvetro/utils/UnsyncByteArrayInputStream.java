package com.ixvetro.utils;

import java.io.InputStream;

/**
 * An unsynchronized stream that reads from a byte array.
 */
public class UnsyncByteArrayInputStream extends InputStream {

  private final byte[] buf;
  private int pos;
  private int mark;

  /**
   * Reads the bytes of <code>buf</code>, which is not copied.
   */
  public UnsyncByteArrayInputStream(byte[] buf) {
    this.buf = buf;
  }

  /**
   * Returns the next byte, or -1 at the end.
   */
  public int read() {
    return (pos < buf.length) ? (buf[pos++] & 0xff) : -1;
  }

  /**
   * Reads up to <code>len</code> bytes; returns -1 at the end.
   */
  public int read(byte[] b, int off, int len) {
    if (pos >= buf.length) {
      return (len == 0) ? 0 : -1;
    }
    int n = Math.min(len, buf.length - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }

  /**
   * Returns the number of bytes left.
   */
  public int available() {
    return buf.length - pos;
  }

  /**
   * Skips up to <code>n</code> bytes.
   */
  public long skip(long n) {
    long k = Math.max(0, Math.min(n, buf.length - pos));
    pos += (int) k;
    return k;
  }

  /**
   * Marks are supported.
   */
  public boolean markSupported() {
    return true;
  }

  /**
   * Marks the current position.
   */
  public void mark(int readLimit) {
    mark = pos;
  }

  /**
   * Goes back to the marked position.
   */
  public void reset() {
    pos = mark;
  }
}
