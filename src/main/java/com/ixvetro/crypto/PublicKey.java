package com.ixvetro.crypto;

/**
 * A public key, encoded as a SubjectPublicKeyInfo.
 */
public interface PublicKey extends Key {
}
