package com.ixvetro.crypto;

/**
 * An RSA public key.
 */
public interface RSAPublicKey extends PublicKey {
}
