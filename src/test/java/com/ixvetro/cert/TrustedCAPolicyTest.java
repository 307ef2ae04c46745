/*
 * Exercises TrustedCAPolicy verifiers built over the /pki chain. A certificate is looked up by
 * issuer and serial number. It is accepted only if its chain reaches the trusted root and passes
 * the CRL, CA-flag and validity checks that the flags ask for. The helpers build a fresh policy
 * trusting only root on every call. They return either the valid certificate or the
 * AuthenticationException message, which the tests match by substring.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Root, intermediate and end-entity of /pki; CRLs made with openssl ca -gencrl: root's is
 * empty, the intermediate's revokes the end-entity certificate. Certificates are read afresh for
 * every verifier, since verifying sets the issuer certificate and CRL on them.
 */
class TrustedCAPolicyTest {

  static X509 cert(String name) throws Exception {
    return TestPEM.cert("/pki/" + name + ".pem");
  }

  static CRL crl(String name) throws Exception {
    return new CRL(new UnsyncByteArrayInputStream(TestPEM.der("/policy/" + name + ".pem", "X509 CRL")));
  }

  static Vector v(Object... o) {
    return new Vector(Arrays.asList(o));
  }

  /**
   * requireCRL and requireCA are passed to the policy unchanged. The lookup key comes from
   * signer's issuer and serial number.
   */
  static X509 valid(boolean requireCRL, boolean requireCA, Vector certs, Vector crls,
      X509 signer) throws Exception {
    return new TrustedCAPolicy(v(cert("root")), requireCRL, requireCA)
        .makeCertificateVerifier(certs, crls)
        .getValidCertificate(new IssuerAndSerialNo(signer.getIssuer(), signer.getSerialNo()));
  }

  static String rejected(boolean requireCRL, boolean requireCA, Vector certs, Vector crls,
      X509 signer) {
    return assertThrows(AuthenticationException.class,
        () -> valid(requireCRL, requireCA, certs, crls, signer)).getMessage();
  }

  @Test
  void endEntityAcceptedThroughIntermediate() throws Exception {
    X509 ee = cert("ee");
    assertSame(ee, valid(false, true, v(ee, cert("inter")), null, ee));
    X509 root = cert("root");
    // The trusted root itself is returned even though CRLs are required and none are given.
    assertSame(root, valid(true, true, v(root), null, root));
    // A serial number matching no supplied certificate yields null rather than an exception.
    assertNull(new TrustedCAPolicy(v(cert("root")), false, true)
        .makeCertificateVerifier(v(cert("ee"), cert("inter")), null)
        .getValidCertificate(new IssuerAndSerialNo(ee.getIssuer(), BigInteger.valueOf(4098))));
  }

  @Test
  void chainMustEndAtTrustedCA() throws Exception {
    X509 ee = cert("ee");
    TrustedCAPolicy none = new TrustedCAPolicy(new Vector(), false, false);
    // the walk runs out of issuers, or loops at the self-signed root
    for (Vector certs : Arrays.asList(v(ee, cert("inter")), v(ee, cert("inter"), cert("root"))))
      assertThrows(AuthenticationException.class, () -> none.makeCertificateVerifier(certs, null)
          .getValidCertificate(new IssuerAndSerialNo(ee)));
  }

  @Test
  void crlsRequiredAndRevocation() throws Exception {
    X509 inter = cert("inter");
    assertSame(inter, valid(true, true, v(inter), v(crl("root-crl"), crl("inter-crl")), inter));
    // Without the root's CRL the intermediate cannot be checked once CRLs are required.
    assertTrue(rejected(true, true, v(cert("inter")), v(crl("inter-crl")), inter)
        .contains("CRL not found"));
    X509 ee = cert("ee");
    // The intermediate's CRL revokes ee, which fails even though CRLs are optional here.
    assertTrue(rejected(false, true, v(ee, cert("inter")), v(crl("inter-crl")), ee)
        .contains("invalid"));
  }

  @Test
  void intermediateWithoutCAFlagOrExpired() throws Exception {
    X509 root = cert("root"), inter = cert("inter");
    // v1 copies of the intermediate (same name and key, no basic constraints) signed by root
    X509 noFlag = new X509(inter.getSubject(), inter.getPublicKey(), root.getSubject(),
        TestPEM.privateKey("/pki/root.pem"), BigInteger.valueOf(3), 30);
    X509 ee = cert("ee");
    assertTrue(rejected(false, true, v(ee, noFlag), null, ee).contains("not a CA"));
    ee = cert("ee");
    // With requireCA false the same issuer without a CA flag is accepted.
    assertSame(ee, valid(false, false, v(ee, noFlag), null, ee));
    Date past = new Date(System.currentTimeMillis() - 86400000L);
    // Valid from the epoch to a day ago, so this otherwise identical issuer has expired.
    X509 expired = new X509(inter.getSubject(), inter.getPublicKey(), root.getSubject(),
        TestPEM.privateKey("/pki/root.pem"), BigInteger.valueOf(3), new Date(0), past);
    ee = cert("ee");
    assertTrue(rejected(false, false, v(ee, expired), null, ee).contains("invalid"));
  }
}
