package com.ixvetro.crypto;

/**
 * Thrown when an authentication cannot be carried out or is refused (a signature check
 * answers false instead when the signature is merely bad).
 */
public class AuthenticationException extends Exception {

  /**
   * Makes the exception with a message.
   */
  public AuthenticationException(String msg) {
    super(msg);
  }
}
