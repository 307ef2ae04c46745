package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * The password-based encryption of a PKCS #12 safe mode: 0 none (data is passed through),
 * -1 pbeWithMD5AndDES-CBC, -2 pbeWithMD2AndDES-CBC, n &gt; 0 the PKCS #12 algorithm n. Each
 * instance has a fresh random salt; a positive mode other than 1 to 6 fails on encrypt and decrypt.
 */
public class PKCS5 extends PBE {

  /**
   * Makes the PBE for a safe mode.
   */
  public PKCS5(int mode) {
    super(mode == 0 ? null : new PBEAlgorithmIdentifier(oidOf(mode)));
  }

  private static ASN1ObjectID oidOf(int mode) {
    if (mode == -2)
      return PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC;
    if (mode == -1)
      return PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC;
    if (mode < 0)
      throw new IllegalArgumentException("Unknown mode " + mode);
    return new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, mode);
  }
}
