package com.ixvetro.crypto;

/**
 * An RSA private key.
 */
public interface RSAPrivateKey extends PrivateKey {
}
