package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown when input is not a well formed encoding of what was expected.
 */
public class ASN1FormatException extends IOException {

  /**
   * Creates the exception with a message.
   */
  public ASN1FormatException(String msg) {
    super(msg);
  }
}
