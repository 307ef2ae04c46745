package com.ixvetro.cert;

import java.util.Vector;

/**
 * A rule for accepting certificates.
 */
public interface CertificateTrustPolicy {

  /**
   * Returns a verifier that applies this policy to the given certificates (X509) and CRLs.
   */
  CertificateVerifier makeCertificateVerifier(Vector certs, Vector crls);
}
