package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.util.Hashtable;

/**
 * The algorithm OIDs this package knows, with the JDK names that implement them.
 */
final class Algorithms {

  private static final Hashtable<String, String> digests = new Hashtable<String, String>();
  private static final Hashtable<String, String> signatures = new Hashtable<String, String>();

  static {
    digests.put("1.2.840.113549.2.2", "MD2");
    digests.put("1.2.840.113549.2.5", "MD5");
    digests.put("1.3.14.3.2.26", "SHA-1");
    digests.put("2.16.840.1.101.3.4.2.4", "SHA-224");
    digests.put("2.16.840.1.101.3.4.2.1", "SHA-256");
    digests.put("2.16.840.1.101.3.4.2.2", "SHA-384");
    digests.put("2.16.840.1.101.3.4.2.3", "SHA-512");

    signatures.put("1.2.840.113549.1.1.2", "MD2withRSA");
    signatures.put("1.2.840.113549.1.1.4", "MD5withRSA");
    signatures.put("1.2.840.113549.1.1.5", "SHA1withRSA");
    signatures.put("1.3.14.3.2.29", "SHA1withRSA");
    signatures.put("1.2.840.113549.1.1.14", "SHA224withRSA");
    signatures.put("1.2.840.113549.1.1.11", "SHA256withRSA");
    signatures.put("1.2.840.113549.1.1.12", "SHA384withRSA");
    signatures.put("1.2.840.113549.1.1.13", "SHA512withRSA");
  }

  private Algorithms() { }

  /** The JDK digest name for a digest OID, or null. */
  static String digestName(ASN1ObjectID oid) {
    return oid == null ? null : digests.get(oid.toStringCompact());
  }

  /** The JDK signature name for a signature OID, or null. All of them are RSA signatures. */
  static String signatureName(ASN1ObjectID oid) {
    return oid == null ? null : signatures.get(oid.toStringCompact());
  }

  /** The JDK HMAC name for a JDK digest name, or null. */
  static String hmacName(String digestName) {
    if (digestName == null || digestName.equals("MD2"))
      return null;
    return "Hmac" + digestName.replace("-", "");
  }

  /** The block size v in bytes of a digest, as RFC 7292 appendix B.2 gives it. */
  static int blockSize(String digestName) {
    return (digestName.equals("SHA-384") || digestName.equals("SHA-512")) ? 128 : 64;
  }

  /**
   * True for the RSA, OIW and NIST hash OIDs, whose identifiers carry NULL parameters.
   */
  static boolean takesNullParameters(ASN1ObjectID oid) {
    String s = oid.toStringCompact();
    return s.startsWith("1.2.840.113549.") || s.startsWith("1.3.14.3.2.")
        || s.startsWith("2.16.840.1.101.3.4.2.");
  }
}
