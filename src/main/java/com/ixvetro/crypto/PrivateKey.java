package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;

/**
 * A private key. As an ASN.1 object it is its PKCS #8 PrivateKeyInfo.
 */
public interface PrivateKey extends Key, ASN1Object {
}
