package com.ixvetro.crypto;

/**
 * Thrown when a signature cannot be computed.
 */
public class SignatureException extends Exception {

  /**
   * Makes the exception with a message.
   */
  public SignatureException(String msg) {
    super(msg);
  }
}
