package com.ixvetro.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over a digest, used through the {@link MessageDigest} methods:
 * <code>computeDigest(data)</code> returns the MAC of the data.
 */
public class HMAC extends MessageDigest {

  /**
   * Makes an HMAC over the digest identified, with the key given.
   *
   * @throws AlgorithmIdentifierException if there is no HMAC for the digest
   */
  public HMAC(AlgorithmIdentifier digestAlgID, SymmetricKey key)
      throws AlgorithmIdentifierException {
    super(mac(digestAlgID, key));
  }

  private static Mac mac(AlgorithmIdentifier digestAlgID, SymmetricKey key)
      throws AlgorithmIdentifierException {
    String name = Algorithms.hmacName(
        digestAlgID == null ? null : Algorithms.digestName(digestAlgID.getOID()));
    if (name == null)
      throw new AlgorithmIdentifierException("No HMAC for digest algorithm " + digestAlgID);
    try {
      Mac mac = Mac.getInstance(name);
      mac.init(new SecretKeySpec(key.getBytes(), name));
      return mac;
    } catch (GeneralSecurityException e) {
      throw new AlgorithmIdentifierException(e.toString());
    } catch (IllegalArgumentException e) {
      throw new AlgorithmIdentifierException("Bad HMAC key: " + e.getMessage());
    }
  }
}
