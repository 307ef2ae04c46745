package com.ixvetro.crypto;

/**
 * A secret key given as raw bytes, for example an HMAC key.
 */
public class SymmetricKey {

  private byte[] keyBytes;

  /**
   * Makes a key from a copy of the bytes given.
   */
  public SymmetricKey(byte[] keyBytes) {
    this.keyBytes = keyBytes.clone();
  }

  /** The key bytes (not copied). */
  byte[] getBytes() {
    return keyBytes;
  }
}
