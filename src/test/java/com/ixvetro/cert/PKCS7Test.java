/*
 * Tests PKCS7: certificate and CRL bundles built in code or read from OpenSSL output, items added
 * after reading, and signedData that verifies only for its own document. It also checks OpenSSL
 * signatures with and without signed attributes, the reuse of one object for several inputs, and
 * rejection of wrong content types, unsupported algorithms and tampering. verifies() parses the
 * DER, sets the ee certificate as signer and the document, and returns the result of verify.
 * patch() produces tampered copies by rewriting one byte of an encoded value.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class PKCS7Test {

  /**
   * DATA and OTHER differ only in their final punctuation, so a passing check against OTHER would
   * mean the content was not covered.
   */
  static final byte[] DATA = Utils.toUTF8("Signed by openssl.\n");
  static final byte[] OTHER = Utils.toUTF8("Signed by openssl!\n");

  static PKCS7 read(byte[] der) throws Exception {
    return new PKCS7(new UnsyncByteArrayInputStream(der));
  }

  static boolean verifies(byte[] der, byte[] doc) throws Exception {
    PKCS7 p = read(der);
    p.setSigner(TestPEM.cert("/pki/ee.pem"));
    p.setDocument(doc);
    return p.verify();
  }

  /** A copy with the last byte of the last occurrence of part replaced. */
  static byte[] patch(byte[] der, String hexPart, int last) {
    byte[] part = Utils.fromHexString(hexPart), b = der.clone();
    // Searching from the end finds the last occurrence; if it is missing, AssertionError stops the
    // test at once.
    for (int i = b.length - part.length; i >= 0; i--)
      if (Arrays.equals(b, i, i + part.length, part, 0, part.length)) {
        // For example, patch(plain, signedData, 3) turns the final 02 of the signedData OID bytes
        // into 03.
        b[i + part.length - 1] = (byte) last;
        return b;
      }
    throw new AssertionError(hexPart);
  }

  @Test
  void bundlesOfCertificatesAndCRLsReadBack() throws Exception {
    X509 ee = TestPEM.cert("/pki/ee.pem"), inter = TestPEM.cert("/pki/inter.pem");
    CRL crl = new CRL(new UnsyncByteArrayInputStream(TestPEM.der("/crl/revoked.pem", "X509 CRL")));
    CRL empty = new CRL(new UnsyncByteArrayInputStream(TestPEM.der("/crl/empty.pem", "X509 CRL")));
    // Starting from crl and then adding certificates and a second CRL must give the same bytes as
    // the two-vector constructor given the same orders.
    PKCS7 built = new PKCS7(crl);
    built.addCertificate(ee);
    built.addCertificate(inter);
    built.addCRL(empty);
    byte[] der = built.getEncoded();
    // length() must equal the size of the encoding.
    assertEquals(der.length, built.length());
    Vector certs = new Vector(Arrays.asList(ee, inter)), crls = new Vector(Arrays.asList(crl, empty));
    assertArrayEquals(der, new PKCS7(certs, crls).getEncoded());
    PKCS7 back = read(der);
    assertEquals(certs, back.getCertificates());
    assertEquals(2, back.getCRLs().size());
    assertArrayEquals(Utils.toBytes(crl), Utils.toBytes((CRL) back.getCRLs().get(0)));
    assertArrayEquals(Utils.toBytes(empty), Utils.toBytes((CRL) back.getCRLs().get(1)));
    back = read(new PKCS7(ee).getEncoded());
    assertEquals(new Vector(Arrays.asList(ee)), back.getCertificates());
    // A bundle without CRLs reads null for getCRLs, not an empty list.
    assertNull(back.getCRLs());

    // openssl crl2pkcs7 -certfile (inter, ee)
    der = TestPEM.der("/pkcs7/bundle.pem", "PKCS7");
    back = read(der);
    // The certificates keep the file's order, inter before ee.
    assertEquals(new Vector(Arrays.asList(inter, ee)), back.getCertificates());
    assertArrayEquals(Utils.toBytes(empty), Utils.toBytes((CRL) back.getCRLs().get(0)));
    assertArrayEquals(der, back.getEncoded());
  }

  @Test
  void additionsAfterReadingAreOutput() throws Exception {
    CRL crl = new CRL(new UnsyncByteArrayInputStream(TestPEM.der("/crl/revoked.pem", "X509 CRL")));
    PKCS7 p = read(TestPEM.der("/pkcs7/bundle.pem", "PKCS7"));
    // A CRL added after reading is appended after the one already in the bundle and is written out
    // with it.
    p.addCRL(crl);
    PKCS7 back = read(p.getEncoded());
    assertEquals(2, back.getCRLs().size());
    assertArrayEquals(Utils.toBytes(crl), Utils.toBytes((CRL) back.getCRLs().get(1)));
  }

  @Test
  void signedDataVerifiesForItsDocumentOnly() throws Exception {
    X509 ee = TestPEM.cert("/pki/ee.pem");
    RSAPrivateKey key = (RSAPrivateKey) TestPEM.privateKey("/pki/ee.pem");
    // A null algorithm marks the constructor path; digests lists the digest each case must name.
    AlgorithmIdentifier[] algs = {null, AlgID.sha_1WithRSAEncryption, AlgID.md5WithRSAEncryption};
    AlgorithmIdentifier[] digests = {AlgID.sha_1, AlgID.sha_1, AlgID.md5};
    for (int i = 0; i < algs.length; i++) {
      PKCS7 signed = i == 0 ? new PKCS7(ee, key, DATA) : new PKCS7(); // default: SHA-1
      if (i > 0) signed.sign(ee, key, algs[i], DATA);
      byte[] der = signed.getEncoded();
      assertTrue(verifies(der, DATA), "" + i);
      assertFalse(verifies(der, OTHER), "" + i);
      // digestAlgorithms names the signer's digest (openssl needs it to verify)
      ASN1Sequence sd = (ASN1Sequence) ((ASN1GenericConstructed)
          new ASN1Sequence(new UnsyncByteArrayInputStream(der)).elementAt(1)).elementAt(0);
      ASN1Set mds = (ASN1Set) sd.elementAt(1);
      assertEquals(1, mds.elements().size());
      assertArrayEquals(Utils.toBytes(digests[i]), Utils.toBytes(mds.elementAt(0)));
    }
  }

  @Test
  void opensslSignaturesWithAndWithoutAttributesVerify() throws Exception {
    for (String f : new String[] {"/pkcs7/smime-attr.pem", "/pkcs7/cms-noattr.pem"}) {
      byte[] der = TestPEM.der(f, "PKCS7");
      assertTrue(verifies(der, DATA), f);
      assertFalse(verifies(der, OTHER), f);
    }
  }

  @Test
  void readSignaturesKeepTheirSignerInfoWhenACertificateIsAdded() throws Exception {
    X509 inter = TestPEM.cert("/pki/inter.pem");
    PKCS7 p = new PKCS7(); // one object reads both, so the first signer's data must not stay
    for (String f : new String[] {"/pkcs7/smime-attr.pem", "/pkcs7/cms-noattr.pem"}) {
      p.input(new UnsyncByteArrayInputStream(TestPEM.der(f, "PKCS7")));
      // Adding a certificate must leave the signer info that was read intact, so the re-encoded
      // signature still verifies.
      p.addCertificate(inter);
      byte[] der = p.getEncoded();
      assertTrue(verifies(der, DATA), f);
      assertTrue(read(der).getCertificates().contains(inter), f);
    }
  }

  @Test
  void wrongContentUnsupportedAlgorithmsAndTamperingAreRejected() throws Exception {
    X509 ee = TestPEM.cert("/pki/ee.pem");
    RSAPrivateKey key = (RSAPrivateKey) TestPEM.privateKey("/pki/ee.pem");
    byte[] attr = TestPEM.der("/pkcs7/smime-attr.pem", "PKCS7");
    byte[] plain = TestPEM.der("/pkcs7/cms-noattr.pem", "PKCS7");
    // The encoded OIDs that the tests below patch.
    String signedData = "06092A864886F70D010702", rsa = "06092A864886F70D010101";

    // wrong content type: envelopedData, and a certificate
    IOException e = assertThrows(IOException.class, () -> read(patch(plain, signedData, 3)));
    assertTrue(e.getMessage().contains("signedData"), e.getMessage());
    // A certificate's DER is not a ContentInfo and fails with ASN1FormatException.
    assertThrows(ASN1FormatException.class, () -> read(ee.getEncoded()));

    // unsupported algorithms: to sign with, as signature algorithm, as digest algorithm
    assertThrows(IllegalStateException.class,
        () -> new PKCS7().sign(ee, key, AlgID.rsaEncryption, DATA));
    // Rewriting the last byte of the rsa OID to 5 makes the signer's encryption algorithm one that
    // read refuses.
    e = assertThrows(IOException.class, () -> read(patch(attr, rsa, 5)));
    assertTrue(e.getMessage().contains("Unsupported encryption algorithm"), e.getMessage());
    // The altered digest algorithm is accepted on read, and the failure comes only during verify.
    assertThrows(IllegalStateException.class, () -> verifies(patch(plain, "2B0E03021A", 0x1B), DATA));

    // tampered signature, tampered authenticated attribute (signingTime), other signer
    byte[] sig = plain.clone();
    // The last byte lies in the signature value, so one flipped bit must fail verification.
    sig[sig.length - 1] ^= 1;
    assertFalse(verifies(sig, DATA));
    // Changes one character inside the UTCTime signingTime value, so the signed attributes no
    // longer match the signature.
    assertFalse(verifies(patch(attr, "170D3236", '7'), DATA));
    PKCS7 p = read(attr);
    // The intermediate is not the signer named in the signer info, so setSigner throws.
    assertThrows(RuntimeException.class, () -> p.setSigner(TestPEM.cert("/pki/inter.pem")));
  }
}
