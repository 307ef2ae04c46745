package com.ixvetro.cert;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.extension.*;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * X509: issuing, reading and verifying certificates. /x509/x509.pem holds, made with openssl: a v1
 * certificate (md5WithRSA, serial F00DCAFE, notAfter 2052 as GeneralizedTime) for the key of
 * /rsa1024.pem, issued by the intermediate of /pki; a CRL of that intermediate revoking 4097
 * (ee); and "signed by Bob" signed with `openssl dgst -sha1 -sign` by the v1 certificate's key.
 */
class X509Test {

  static final String DATA = "/x509/x509.pem";
  static final long DAY = 86400000L;

  static boolean contains(byte[] big, byte[] part) {
    for (int i = 0; i + part.length <= big.length; i++)
      if (Arrays.equals(big, i, i + part.length, part, 0, part.length)) return true;
    return false;
  }

  /** A certificate for the v1 key signed with key as issuer, to check against issuerCert. */
  static X509 issued(X500Name issuer, PrivateKey key, long from, long to, X509 issuerCert)
      throws Exception {
    X509 c = new X509(new X500Name("CN=Test"), TestPEM.cert(DATA).getPublicKey(), issuer, key,
                      BigInteger.TEN, new Date(from), new Date(to));
    c.setIssuerCertificate(issuerCert);
    return c;
  }

  @Test
  void issuesCAAndEndEntityCertificates() throws Exception {
    PrivateKey caKey = TestPEM.privateKey("/pki/root.pem");
    PublicKey caPub = TestPEM.cert("/pki/root.pem").getPublicKey();
    PublicKey eePub = CryptoUtils.inputSPKI(
        new UnsyncByteArrayInputStream(TestPEM.der("/rsa1024.pem", "PUBLIC KEY")));
    X500Name caName = new X500Name("CN=Test CA, O=Acme, C=DE");
    X509 ca = new X509(caName, caPub, caName, caKey, BigInteger.ONE, 365);
    ca.addExtension(new BasicConstraintsExtension(true, null, true));
    ca.addExtension(new KeyUsageExtension(new int[] {KeyUsageExtension.KEY_CERT_SIGN}, true));
    ca.sign();

    long from = System.currentTimeMillis() / 1000 * 1000 - DAY;
    X509 ee = new X509(new X500Name("CN=Bob, O=Acme, C=DE"), eePub, caName, caKey,
                       BigInteger.valueOf(4711), new Date(from), new Date(from + 30 * DAY));
    ee.addExtension(new SubjectAltNameExtension(
        new GeneralName(GeneralName.Type.DNS_NAME, "bob.example.com")));
    ee.addExtension(new ExtKeyUsageExtension(PKIX.id_kp_clientAuth));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ee.output(out);
    byte[] der = out.toByteArray();
    // explicit [0] version v3, since there are extensions
    assertArrayEquals(new byte[] {(byte) 0xA0, 3, 2, 1, 2}, Arrays.copyOfRange(der, 8, 13));

    X509 caRead = new X509(ca.getEncoded());
    X509 eeRead = new X509(der);
    caRead.setIssuerCertificate(caRead);
    eeRead.setIssuerCertificate(caRead);
    assertTrue(caRead.verify());
    assertTrue(eeRead.verify());
    assertEquals(365 * DAY,
                 caRead.getNotAfterDate().getTime() - caRead.getNotBeforeDate().getTime());
    assertTrue(Math.abs(caRead.getNotBeforeDate().getTime() - System.currentTimeMillis()) < 60000);
    assertTrue(((BasicConstraintsExtension)
                caRead.getExtension(PKIX.id_ce_basicConstraints)).getCA());
    assertEquals(new Date(from), eeRead.getNotBeforeDate());
    assertEquals(new Date(from + 30 * DAY), eeRead.getNotAfterDate());
    assertEquals(BigInteger.valueOf(4711), eeRead.getSerialNo());
    assertEquals(caName, eeRead.getIssuer());
    assertArrayEquals(eePub.getEncoded(), eeRead.getPublicKey().getEncoded());
    assertTrue(((ExtKeyUsageExtension) eeRead.getExtension(PKIX.id_ce_extKeyUsage))
               .hasKeyPurpose(PKIX.id_kp_clientAuth));
    assertEquals(new GeneralName(GeneralName.Type.DNS_NAME, "bob.example.com"),
                 ((SubjectAltNameExtension) eeRead.getExtension(PKIX.id_ce_subjectAltName))
                 .subjectAltName().nextElement());
  }

  @Test
  void validityFrom2050IsGeneralizedTimeWhateverTheDefaultZoneAndCalendar() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    Locale locale = Locale.getDefault();
    try {
      // the year is that of UTC on the Gregorian calendar, not Berlin's nor the Thai calendar's
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
      Locale.setDefault(new Locale("th", "TH"));
      Date last = new Date(2524606200000L);   // 2049-12-31T23:30:00Z
      Date first = new Date(2524608000000L);  // 2050-01-01T00:00:00Z
      X500Name name = new X500Name("CN=Test");
      X509 c = new X509(name, TestPEM.cert(DATA).getPublicKey(), name,
                        TestPEM.privateKey("/pki/root.pem"), BigInteger.ONE, last, first);
      byte[] der = c.getEncoded();
      assertTrue(contains(der, "\u0017\r491231233000Z\u0018\u000f20500101000000Z"
                          .getBytes(ISO_8859_1)));
      X509 read = new X509(der);
      assertEquals(last, read.getNotBeforeDate());
      assertEquals(first, read.getNotAfterDate());
    } finally {
      TimeZone.setDefault(zone);
      Locale.setDefault(locale);
    }
  }

  @Test
  void readsOpensslCertificatesFromEverySource(@TempDir File dir) throws Exception {
    byte[] der = TestPEM.der(DATA, "CERTIFICATE");
    File file = new File(dir, "v1.der");
    Files.write(file.toPath(), der);
    X509[] reads = {new X509(der), new X509(new UnsyncByteArrayInputStream(der)),
                    new X509(file), new X509(file.toURI().toURL())};
    for (X509 c : reads) {
      assertArrayEquals(der, c.getEncoded());
      assertEquals(reads[0], c);
      assertEquals(reads[0].hashCode(), c.hashCode());
    }
    // as openssl x509 -text -fingerprint -md5 printed them
    X509 v1 = reads[3];
    assertEquals(new BigInteger("F00DCAFE", 16), v1.getSerialNo());
    assertEquals("CN=Bob M\u00fcller,O=Acme,C=DE",
                 v1.getSubject().toString().replace(", ", ","));
    assertEquals(TestPEM.cert("/pki/inter.pem").getSubject(), v1.getIssuer());
    assertEquals(new Date(1797426330000L), v1.getNotBeforeDate());  // 2026-12-16 13:05:30Z
    assertEquals(new Date(2618226330000L), v1.getNotAfterDate());   // 2052-12-19 13:05:30Z
    assertArrayEquals(TestPEM.der("/rsa1024.pem", "PUBLIC KEY"),
                      v1.getPublicKey().getEncoded());
    assertEquals("1.2.840.113549.1.1.4", v1.getSigAlgString());
    assertEquals(AlgID.md5WithRSAEncryption.getOID(), v1.getSigAlgOID());
    assertEquals("38D9894B338B6DE452FA39C45BF0FAE0", Utils.toHexString(v1.getFingerprint()));
    assertNull(v1.getExtensionSet());
    assertTrue(v1.toString().contains("38D9894B338B6DE452FA39C45BF0FAE0, "));
    assertTrue(v1.toString().contains("serialNo = 4027435774"));

    X509 ee = TestPEM.cert("/pki/ee.pem");
    assertNotEquals(v1, ee);
    assertEquals(BigInteger.valueOf(4097), ee.getSerialNo());
    assertEquals("A440260EC97B96D9EEBE3CAEDF0E5294", Utils.toHexString(ee.getFingerprint()));
    assertEquals("1.2.840.113549.1.1.5", ee.getSigAlgString());
    assertEquals(6, ee.getExtensionSet().size());
    assertFalse(((BasicConstraintsExtension) ee.getExtension(PKIX.id_ce_basicConstraints)).getCA());
    KeyUsageExtension ku = (KeyUsageExtension) ee.getExtension(PKIX.id_ce_keyUsage);
    assertTrue(ku.getCritical() && ku.hasUsageFlag(KeyUsageExtension.KEY_ENCIPHERMENT)
               && !ku.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN));
    assertTrue(((ExtKeyUsageExtension) ee.getExtension(PKIX.id_ce_extKeyUsage))
               .hasKeyPurpose(PKIX.id_kp_emailProtection));
    assertEquals("3C90143F2434CCABFE7FAE59F3D1AA91BEDFD90A", Utils.toHexString(
        ((SubjectKeyIDExtension) ee.getExtension(PKIX.id_ce_subjectKeyIdentifier)).getKeyID()));
    assertEquals("1E07187351C59F944AB2D4444474501A5B930E64", Utils.toHexString(
        ((AuthorityKeyIDExtension) ee.getExtension(PKIX.id_ce_authorityKeyIdentifier))
        .getAuthorityKeyID()));
    assertEquals(Arrays.asList(new GeneralName(GeneralName.Type.RFC822_NAME, "alice@example.com"),
                               new GeneralName(GeneralName.Type.DNS_NAME, "alice.example.com")),
                 Collections.list(((SubjectAltNameExtension)
                     ee.getExtension(PKIX.id_ce_subjectAltName)).subjectAltName()));
    assertTrue(ee.toString().contains("alice.example.com"));
  }

  @Test
  void verifiesAChainAndTheIssuersCRL() throws Exception {
    X509 root = TestPEM.cert("/pki/root.pem");
    X509 inter = TestPEM.cert("/pki/inter.pem");
    X509 ee = TestPEM.cert("/pki/ee.pem");
    X509 v1 = TestPEM.cert(DATA);
    root.setIssuerCertificate(root);
    inter.setIssuerCertificate(root);
    ee.setIssuerCertificate(inter);
    v1.setIssuerCertificate(inter);
    assertTrue(root.verify() && inter.verify() && ee.verify() && v1.verify());

    CRL crl = new CRL(new UnsyncByteArrayInputStream(TestPEM.der(DATA, "X509 CRL")));
    v1.setIssuerCRL(crl);
    ee.setIssuerCRL(crl);
    assertTrue(v1.verifyCertCRL() && v1.verify());
    assertFalse(ee.verifyCertCRL());
    assertFalse(ee.verify());
    assertTrue(ee.verifyCertDate() && ee.verifyCertSignature());

    // each check needs what it checks against
    assertThrows(IllegalStateException.class, () -> TestPEM.cert(DATA).verifyCertCRL());
    assertThrows(IllegalStateException.class, () -> TestPEM.cert(DATA).verifyCertSignature());
    assertThrows(IllegalStateException.class, () -> root.setIssuerCRL(crl));
  }

  @Test
  void verifyFailsForEachCheck() throws Exception {
    X509 inter = TestPEM.cert("/pki/inter.pem");
    PrivateKey interKey = TestPEM.privateKey("/pki/inter.pem");
    PrivateKey eeKey = TestPEM.privateKey("/pki/ee.pem");
    long now = System.currentTimeMillis();
    X500Name interName = inter.getSubject();

    Map<String, X509> bad = new LinkedHashMap<>();
    bad.put("expired", issued(interName, interKey, now - 10 * DAY, now - DAY, inter));
    bad.put("not yet valid", issued(interName, interKey, now + DAY, now + 10 * DAY, inter));
    bad.put("other issuer name",
            issued(new X500Name("CN=Other"), interKey, now - DAY, now + DAY, inter));
    X509 unknown = issued(interName, interKey, now - DAY, now + DAY, inter);
    X509Extension ext = new X509Extension(new ASN1ObjectID("1.2.3.4"), true);
    ext.setValue(new byte[] {5, 0});
    unknown.addExtension(ext);
    unknown = new X509(unknown.getEncoded());
    unknown.setIssuerCertificate(inter);
    bad.put("unknown critical extension", unknown);
    // issuers with inter's name and key: basic constraints decide, and a key usage without
    // keyCertSign only when critical
    X509[] ca = new X509[3];
    for (int i = 0; i < 3; i++)
      ca[i] = new X509(interName, inter.getPublicKey(), interName, interKey, BigInteger.ONE, 1);
    ca[0].addExtension(new BasicConstraintsExtension(false, null, true));
    ca[1].addExtension(new BasicConstraintsExtension(true, null, true));
    ca[1].addExtension(new KeyUsageExtension(new int[] {KeyUsageExtension.CRL_SIGN}, true));
    ca[2].addExtension(new KeyUsageExtension(new int[] {KeyUsageExtension.CRL_SIGN}, false));
    bad.put("issuer not a CA", issued(interName, interKey, now - DAY, now + DAY, ca[0]));
    bad.put("critical key usage without keyCertSign",
            issued(interName, interKey, now - DAY, now + DAY, ca[1]));
    assertTrue(issued(interName, interKey, now - DAY, now + DAY, ca[2]).verify());

    for (Map.Entry<String, X509> e : bad.entrySet()) {
      assertFalse(e.getValue().verify(), e.getKey());
      assertTrue(e.getValue().verifyCertSignature(), e.getKey());
    }
    assertFalse(bad.get("expired").verifyCertDate());
    assertFalse(bad.get("not yet valid").verifyCertDate());

    X509 wrongKey = issued(interName, eeKey, now - DAY, now + DAY, inter);
    assertFalse(wrongKey.verifyCertSignature());
    assertFalse(wrongKey.verify());
  }

  @Test
  void verifiesDataSignedByTheHolderAndComputesCertID() throws Exception {
    X509 v1 = TestPEM.cert(DATA);
    X509 ee = TestPEM.cert("/pki/ee.pem");
    byte[] msg = "signed by Bob".getBytes(ISO_8859_1);
    byte[] sig = TestPEM.der(DATA, "SIGNATURE");
    assertTrue(v1.verifySignature(msg, sig, AlgID.sha_1WithRSAEncryption));
    assertFalse(v1.verifySignature("signed by Eve".getBytes(ISO_8859_1), sig,
                                   AlgID.sha_1WithRSAEncryption));
    assertFalse(v1.verifySignature(msg, sig, AlgID.md5WithRSAEncryption));
    assertFalse(ee.verifySignature(msg, sig, AlgID.sha_1WithRSAEncryption));
    assertThrows(AuthenticationException.class, () -> v1.verifySignature(msg, sig, AlgID.sha_1));

    // certID: the digest of the issuer name's text followed by the decimal serial
    byte[] id = java.security.MessageDigest.getInstance("SHA-1")
        .digest((ee.getIssuer() + "4097").getBytes(ISO_8859_1));
    assertArrayEquals(id, ee.getCertID(MessageDigest.getInstance(AlgID.sha_1)));
  }
}
