package com.ixvetro.crypto;

/**
 * A public key and the private key that goes with it.
 */
public class KeyPair {

  private PublicKey publicKey;
  private PrivateKey privateKey;

  /**
   * Pairs a public key with its private key.
   */
  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  /**
   * Returns the public key.
   */
  public PublicKey getPublic() {
    return publicKey;
  }

  /**
   * Returns the private key.
   */
  public PrivateKey getPrivate() {
    return privateKey;
  }
}
