package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when input cannot be read into the expected object.
 */
public class InvalidInputException extends IOException {

  public InvalidInputException(String msg) {
    super(msg);
  }

  public InvalidInputException(Throwable cause) {
    super(cause == null ? null : cause.toString(), cause);
  }
}
