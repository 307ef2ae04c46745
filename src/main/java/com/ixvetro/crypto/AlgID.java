package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Identifiers of the digest and signature algorithms the library names.
 */
public class AlgID {

  private AlgID() { }

  /** MD2, 1.2.840.113549.2.2. */
  public static final AlgorithmIdentifier md2 = id("1.2.840.113549.2.2");

  /** MD5, 1.2.840.113549.2.5. */
  public static final AlgorithmIdentifier md5 = id("1.2.840.113549.2.5");

  /** OIW SHA, 1.3.14.3.2.18 (the first SHA, which the JDK does not compute). */
  public static final AlgorithmIdentifier sha = id("1.3.14.3.2.18");

  /** SHA-1, 1.3.14.3.2.26. */
  public static final AlgorithmIdentifier sha_1 = id("1.3.14.3.2.26");

  /** md2WithRSAEncryption, 1.2.840.113549.1.1.2. */
  public static final AlgorithmIdentifier md2WithRSAEncryption = id("1.2.840.113549.1.1.2");

  /** md5WithRSAEncryption, 1.2.840.113549.1.1.4. */
  public static final AlgorithmIdentifier md5WithRSAEncryption = id("1.2.840.113549.1.1.4");

  /** sha1WithRSAEncryption, 1.2.840.113549.1.1.5. */
  public static final AlgorithmIdentifier sha_1WithRSAEncryption = id("1.2.840.113549.1.1.5");

  /** rsaEncryption, 1.2.840.113549.1.1.1. */
  public static final AlgorithmIdentifier rsaEncryption = id("1.2.840.113549.1.1.1");

  private static AlgorithmIdentifier id(String dotted) {
    return new AlgorithmIdentifier(new ASN1ObjectID(dotted));
  }
}
