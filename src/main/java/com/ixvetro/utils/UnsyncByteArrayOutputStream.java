package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized stream that writes into a growing byte array.
 */
public class UnsyncByteArrayOutputStream extends OutputStream {

  private byte[] buf = new byte[64];
  private int count;

  /**
   * An empty stream.
   */
  public UnsyncByteArrayOutputStream() { }

  private void ensure(int extra) {
    if (count + extra > buf.length) {
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + extra));
    }
  }

  /**
   * Appends one byte.
   */
  public void write(int b) throws IOException {
    ensure(1);
    buf[count++] = (byte) b;
  }

  /**
   * Appends <code>len</code> bytes of <code>b</code>.
   */
  public void write(byte[] b, int off, int len) {
    ensure(len);
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  /**
   * Returns a copy of the bytes written.
   */
  public byte[] toByteArray() {
    return Arrays.copyOf(buf, count);
  }
}
