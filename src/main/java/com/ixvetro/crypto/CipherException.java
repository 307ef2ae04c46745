package com.ixvetro.crypto;

/**
 * Thrown when data cannot be encrypted or decrypted: no password, a wrong password or corrupt data.
 */
public class CipherException extends Exception {

  /**
   * Makes the exception with a message.
   */
  public CipherException(String msg) {
    super(msg);
  }
}
