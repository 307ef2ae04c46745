package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that writes itself to a stream. <code>length()</code> is the exact number of bytes
 * that <code>output()</code> writes.
 */
public interface Streamable {

  /**
   * Returns the number of bytes that <code>output</code> writes.
   */
  int length();

  /**
   * Writes the object to the stream.
   */
  void output(OutputStream out) throws IOException;
}
