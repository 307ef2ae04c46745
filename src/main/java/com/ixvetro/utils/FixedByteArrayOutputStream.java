package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that writes into a byte array of a fixed size.
 */
public class FixedByteArrayOutputStream extends OutputStream {

  private final byte[] buf;
  private int count;

  /**
   * A stream that takes exactly <code>size</code> bytes.
   */
  public FixedByteArrayOutputStream(int size) {
    buf = new byte[size];
  }

  /**
   * Writes one byte.
   *
   * @throws IOException if the buffer is full
   */
  public void write(int b) throws IOException {
    if (count >= buf.length) {
      throw new IOException("Buffer of " + buf.length + " bytes is full");
    }
    buf[count++] = (byte) b;
  }

  /**
   * Returns the buffer.
   *
   * @throws IOException if fewer bytes were written than its size
   */
  public byte[] getBytes() throws IOException {
    if (count != buf.length) {
      throw new IOException(count + " bytes written to a buffer of " + buf.length);
    }
    return buf;
  }
}
