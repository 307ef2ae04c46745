package com.ixvetro.utils;

/**
 * Unchecked: thrown when an object cannot be encoded, from methods that declare no exception.
 */
public class StreamableOutputException extends RuntimeException {

  public StreamableOutputException(String msg) {
    super(msg);
  }
}
