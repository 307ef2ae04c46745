package com.ixvetro.utils;

/**
 * Thrown when a string does not have the expected format.
 */
public class InvalidFormatException extends IllegalArgumentException {

  public InvalidFormatException(String msg) {
    super(msg);
  }
}
