/*
 * Checks that extensions of an OpenSSL-made CA certificate decode into their typed classes and
 * re-encode byte for byte, that built CRL extensions read back through X509Extension.inputInstance
 * as the same class and value, and that a CRL with one revoked entry answers isRevoked and writes
 * its bytes back. pem() picks the PEM label from the file name, and contains() searches the
 * certificate bytes for a re-encoded part.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.*;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ExtensionAndCRLTest {

  static byte[] pem(String name) throws Exception {
    // Names starting with "crl" get the "X509 CRL" label, so crl-one-revoked.pem reads as a CRL
    // and extset-ca.pem as a certificate.
    return TestPEM.der("/cert/" + name, name.startsWith("crl") ? "X509 CRL" : "CERTIFICATE");
  }

  /**
   * Tries every start offset at which part still fits, so a part longer than big gives false and
   * an empty part matches at offset 0.
   */
  static boolean contains(byte[] big, byte[] part) {
    for (int i = 0; i + part.length <= big.length; i++)
      if (Arrays.equals(big, i, i + part.length, part, 0, part.length)) return true;
    return false;
  }

  @Test
  void extensionsOfAnOpensslCertificateReadAsTypedClasses() throws Exception {
    byte[] der = pem("extset-ca.pem");
    X509ExtensionSet set = new X509(der).getExtensionSet();
    assertEquals(6, set.size());
    // the set and every extension in it re-encode to the bytes in the certificate
    assertTrue(contains(der, Utils.toBytes(set)));

    BasicConstraintsExtension bc =
      (BasicConstraintsExtension) set.getExtension(PKIX.id_ce_basicConstraints);
    assertTrue(bc.getCA() && bc.getCritical());
    assertEquals(BigInteger.ONE, bc.getPathLenConstraint());
    // Building the same values anew must give the bytes that were read, which pins the encoding of
    // the critical flag and the path length.
    assertArrayEquals(Utils.toBytes(bc),
                      Utils.toBytes(new BasicConstraintsExtension(true, BigInteger.ONE, true)));

    KeyUsageExtension ku = (KeyUsageExtension) set.getExtension(PKIX.id_ce_keyUsage);
    assertTrue(ku.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN) && ku.hasUsageFlag(KeyUsageExtension.CRL_SIGN));

    SubjectKeyIDExtension ski =
      (SubjectKeyIDExtension) set.getExtension(PKIX.id_ce_subjectKeyIdentifier);
    AuthorityKeyIDExtension aki =
      (AuthorityKeyIDExtension) set.getExtension(PKIX.id_ce_authorityKeyIdentifier);
    // The key identifier is 20 bytes long.
    assertEquals(20, ski.getKeyID().length);
    // The authority key ID equals the subject key ID, so the CA names itself as its own authority.
    assertArrayEquals(ski.getKeyID(), aki.getAuthorityKeyID());
    assertArrayEquals(Utils.toBytes(ski), Utils.toBytes(new SubjectKeyIDExtension(ski.getKeyID())));

    AuthorityInfoAccess aia = ((AuthorityInfoAccessExtension)
      set.getExtension(PKIX.id_pe_authorityInfoAccess)).getAuthorityInfoAccess();
    assertTrue(aia.hasAccessMethod(PKIX.id_ad_ocsp) && aia.hasAccessMethod(PKIX.id_ad_caIssuers));

    X509Extension unknown = set.getExtension(new ASN1ObjectID("1.2.3.4"));
    assertEquals(X509Extension.class, unknown.getClass());
    assertFalse(unknown.isRecognized());
    assertTrue(unknown.getCritical());
    // The value is kept raw: bytes 5, 0 are the DER encoding of NULL.
    assertArrayEquals(new byte[] {5, 0}, unknown.getValue());
    // True because the unrecognized extension above is critical.
    assertTrue(set.hasUnrecognizedCriticalExtension());
  }

  @Test
  void builtCRLExtensionsReadBackAsTheirClass() throws Exception {
    X509Extension[] built = {
      new CRLNumberExtension(BigInteger.valueOf(300)),
      new DeltaCRLIndicatorExtension(BigInteger.valueOf(299)),
      new CRLReasonExtension(CRLReason.CA_COMPROMISE),
      new CRLHoldInstructionExtension(PKIX.id_holdinstruction_reject)};
    // Expected values in the same order as built; the reason prints with a space, as "CA
    // COMPROMISE".
    Object[] values = {BigInteger.valueOf(300), BigInteger.valueOf(299),
                       "CA COMPROMISE", PKIX.id_holdinstruction_reject};
    for (int i = 0; i < built.length; i++) {
      byte[] enc = Utils.toBytes(built[i]);
      X509Extension read = X509Extension.inputInstance(new UnsyncByteArrayInputStream(enc));
      assertEquals(built[i].getClass(), read.getClass());
      assertEquals(built[i].getCritical(), read.getCritical());
      assertArrayEquals(enc, Utils.toBytes(read));
      // Picks the getter by runtime class; the final branch casts without checking, so it fits
      // only the four classes in built.
      Object v = read instanceof CRLNumberExtension ? ((CRLNumberExtension) read).getCRLNumber()
        : read instanceof DeltaCRLIndicatorExtension
          ? ((DeltaCRLIndicatorExtension) read).getBaseCRLNumber()
        : read instanceof CRLReasonExtension ? ((CRLReasonExtension) read).getReason().toString()
        : ((CRLHoldInstructionExtension) read).getHoldInstruction();
      assertEquals(values[i], v);
    }
  }

  @Test
  void opensslCRLAnswersRevocationAndWritesBackItsBytes() throws Exception {
    byte[] der = pem("crl-one-revoked.pem");
    CRL crl = new CRL(new UnsyncByteArrayInputStream(der));
    assertTrue(crl.isRevoked(BigInteger.valueOf(0x1001)));
    assertFalse(crl.isRevoked(BigInteger.valueOf(0x1002)));
    // The CRL's issuer is the subject of the extset-ca certificate.
    assertEquals(new X509(pem("extset-ca.pem")).getSubject(), crl.getIssuer());
    assertArrayEquals(der, Utils.toBytes(crl));
    // entry and list extensions decode through their typed classes
    String s = crl.toString();
    assertTrue(s.contains("KEY COMPROMISE") && s.contains("CRLNumberExtension"), s);
  }
}
