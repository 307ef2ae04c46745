package com.ixvetro.crypto;

/**
 * A public or private key.
 */
public interface Key {

  /**
   * Returns the DER encoding of the key: a SubjectPublicKeyInfo for a public key, a PKCS #8
   * PrivateKeyInfo for a private key.
   */
  byte[] getEncoded();

  /**
   * Returns the name of the key's algorithm, for example "RSA".
   */
  String getAlgorithm();
}
