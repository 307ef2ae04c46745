package com.ixvetro.crypto;

/**
 * Thrown when an algorithm identifier names an algorithm that is unknown or not supported,
 * or carries bad parameters.
 */
public class AlgorithmIdentifierException extends Exception {

  /**
   * Makes the exception with a message.
   */
  public AlgorithmIdentifierException(String msg) {
    super(msg);
  }
}
