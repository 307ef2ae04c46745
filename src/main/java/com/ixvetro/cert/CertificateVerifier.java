package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

/**
 * Finds and validates the certificate of a signer under some trust policy.
 */
public interface CertificateVerifier {

  /**
   * Returns the certificate identified by <code>signerID</code> once it is validated, or null
   * when no such certificate is known.
   *
   * @exception AuthenticationException if the certificate is known but cannot be validated.
   */
  X509 getValidCertificate(IssuerAndSerialNo signerID) throws AuthenticationException;
}
