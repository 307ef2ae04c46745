package com.ixvetro.utils;

/**
 * Unchecked: thrown when stored input cannot be decoded, from methods that declare no exception.
 */
public class StreamableInputException extends RuntimeException {

  public StreamableInputException(String msg) {
    super(msg);
  }
}
