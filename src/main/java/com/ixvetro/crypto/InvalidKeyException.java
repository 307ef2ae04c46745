package com.ixvetro.crypto;

/**
 * Thrown when a key cannot be used for the operation asked of it.
 */
public class InvalidKeyException extends Exception {

  /**
   * Makes the exception with a message.
   */
  public InvalidKeyException(String msg) {
    super(msg);
  }
}
