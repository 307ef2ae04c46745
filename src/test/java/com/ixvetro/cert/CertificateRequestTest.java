/*
 * Exercises CertificateRequest end to end: building and signing PKCS #10 requests, reading
 * requests made by OpenSSL, rejecting a bad signature or a well-signed but malformed body, the old
 * format that drops empty attributes, and issuing X509 certificates from a request or an SPKAC.
 * keys() rebuilds the same RSA key pair from rsa1024.pem on each call, so public keys compare
 * equal across tests and fixtures. signed() assembles the request info by hand, which yields
 * inputs whose signature is valid even though their structure is wrong.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** PKCS #10 requests and certificates issued from a request or an SPKAC. */
public class CertificateRequestTest {

  /**
   * Attribute OID pkcsID.9.7, used as the challenge password attribute in these tests.
   */
  static final ASN1ObjectID CHALLENGE_PASSWORD = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 7);

  /**
   * Reads the public half from the SPKI block and the private half from the same file, so the pair
   * matches.
   */
  static KeyPair keys() throws Exception {
    PublicKey pub = CryptoUtils.inputSPKI(
        new UnsyncByteArrayInputStream(TestPEM.der("/rsa1024.pem", "PUBLIC KEY")));
    return new KeyPair(pub, TestPEM.privateKey("/rsa1024.pem"));
  }

  static byte[] csr(String name) throws Exception {
    return TestPEM.der("/req/" + name, "CERTIFICATE REQUEST");
  }

  @Test
  void writesSignedRequestWithAttributesAndExtensions() throws Exception {
    KeyPair kp = keys();
    X500Name name = new X500Name("CN=Bob, O=Acme, C=DE");
    CertificateRequest r = new CertificateRequest(name, kp);
    // The first key usage extension replaces nothing, so addExtension returns null.
    assertNull(r.addExtension(new KeyUsageExtension(
        new int[] {KeyUsageExtension.DIGITAL_SIGNATURE}, true)));
    Utils.toBytes(r); // signs; later changes must sign again
    // Tag 19 is the ASN.1 PrintableString type.
    r.addAttribute(CHALLENGE_PASSWORD, new ASN1String("secret", 19));
    r.addExtension(new SubjectAltNameExtension(
        new GeneralName(GeneralName.Type.RFC822_NAME, "bob@example.com")));
    // a second extension of a type replaces the first and is handed back
    X509Extension old = r.addExtension(new KeyUsageExtension(
        new int[] {KeyUsageExtension.KEY_ENCIPHERMENT}, true));
    assertTrue(((KeyUsageExtension) old).hasUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE));

    byte[] der = Utils.toBytes(r);
    CertificateRequest back = new CertificateRequest(der); // checks the signature
    assertEquals(name, back.getSubject());
    assertEquals(kp.getPublic(), back.getPublicKey());
    assertEquals("secret", ((ASN1String) back.getAttribute(CHALLENGE_PASSWORD)
        .getValues().elementAt(0)).getValue());
    X509ExtensionSet exts = back.getExtensions();
    // Two extensions, not three, because the second key usage replaced the first.
    assertEquals(2, exts.size());
    KeyUsageExtension ku = (KeyUsageExtension) exts.getExtension(PKIX.id_ce_keyUsage);
    assertTrue(ku.getCritical());
    assertTrue(ku.hasUsageFlag(KeyUsageExtension.KEY_ENCIPHERMENT));
    assertFalse(ku.hasUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE));
    assertTrue(exts.getExtension(PKIX.id_ce_subjectAltName) instanceof SubjectAltNameExtension);
    // The parsed request re-encodes to exactly the bytes it was read from.
    assertArrayEquals(der, Utils.toBytes(back));
  }

  @Test
  void readsOpensslRequests() throws Exception {
    byte[] plain = csr("plain.csr");
    CertificateRequest r = new CertificateRequest(plain);
    assertEquals(new X500Name("CN=Bob, O=Acme, C=DE"), r.getSubject());
    assertEquals(keys().getPublic(), r.getPublicKey());
    // The OpenSSL request carries an empty attribute set, which reads as an empty collection,
    // while extensions, having no extension request, read as null.
    assertTrue(r.getAttributes().isEmpty());
    assertNull(r.getExtensions());
    assertArrayEquals(plain, Utils.toBytes(r));

    byte[] ext = csr("ext.csr"); // -addext subjectAltName=email:..., keyUsage=critical,...
    X509ExtensionSet exts = new CertificateRequest(ext).getExtensions();
    SubjectAltNameExtension san =
        (SubjectAltNameExtension) exts.getExtension(PKIX.id_ce_subjectAltName);
    assertEquals(new GeneralName(GeneralName.Type.RFC822_NAME, "bob@example.com"),
        san.subjectAltName().nextElement());
    KeyUsageExtension ku = (KeyUsageExtension) exts.getExtension(PKIX.id_ce_keyUsage);
    assertTrue(ku.getCritical() && ku.hasUsageFlag(KeyUsageExtension.DIGITAL_SIGNATURE));
  }

  /** A request signed properly but with the given version and trailing [tag] field. */
  static byte[] signed(long version, int tag) throws Exception {
    // Fields go in request-info order: version, subject, SubjectPublicKeyInfo, then an empty
    // constructed element with the given tag, where [0] holds attributes.
    KeyPair kp = keys();
    ASN1Sequence info = new ASN1Sequence();
    info.addElement(new ASN1Integer(version));
    info.addElement(new X500Name("CN=Bob"));
    info.addElement(CryptoUtils.subjectPublicKeyInfo(kp.getPublic()));
    info.addElement(new ASN1GenericConstructed(new Vector(), tag));
    return Utils.toBytes(CryptoUtils.signASN1(info, kp.getPrivate(), null));
  }

  @Test
  void rejectsBadSignatureVersionOrField() throws Exception {
    // Version 0 with tag 0 is accepted, so each later failure comes from changing just the version
    // or just the tag.
    assertNotNull(new CertificateRequest(signed(0, 0)));
    byte[] b = csr("plain.csr");
    // A PKCS #10 request ends with the signature BIT STRING, so flipping a bit 7 bytes from the
    // end spoils the signature, and the constructor throws IOException.
    b[b.length - 7] ^= 1;
    assertThrows(IOException.class, () -> new CertificateRequest(b));
    assertThrows(ASN1FormatException.class, () -> new CertificateRequest(signed(1, 0)));
    assertThrows(ASN1FormatException.class, () -> new CertificateRequest(signed(0, 1)));
  }

  @Test
  void oldFormatLeavesOutEmptyAttributes() throws Exception {
    X500Name name = new X500Name("CN=Bob");
    byte[] std = Utils.toBytes(new CertificateRequest(name, keys()));
    byte[] old = Utils.toBytes(new CertificateRequest(name, keys(), true));
    // An empty [0] costs 2 bytes, a tag and a zero length, which is the whole size difference.
    assertEquals(std.length - 2, old.length); // no empty [0]
    assertTrue(new CertificateRequest(std).getAttributes().isEmpty());
    // The standard form reads back an empty collection, but the old form has no [0] and reads back
    // null.
    assertNull(new CertificateRequest(old).getAttributes());

    // The old format leaves out only empty attributes, so an added challenge password is still
    // written.
    CertificateRequest r = new CertificateRequest(name, keys(), true);
    r.addAttribute(CHALLENGE_PASSWORD, new ASN1String("secret", 19));
    assertNotNull(new CertificateRequest(Utils.toBytes(r)).getAttribute(CHALLENGE_PASSWORD));
  }

  @Test
  void issuesCertificatesFromRequestAndSpkac() throws Exception {
    X509 ca = TestPEM.cert("/pki/root.pem");
    CertificateRequest req = new CertificateRequest(csr("ext.csr"));
    // Issues from the parsed OpenSSL request with the root certificate and its key, serial 77.
    X509 fromReq = new X509(req, ca, TestPEM.privateKey("/pki/root.pem"),
        BigInteger.valueOf(77), 30);
    SPKAC spkac = new SPKAC("hello", SPKACTest.openssl());
    X500Name carol = new X500Name("CN=Carol, O=Acme, C=DE");
    X509 fromSpkac = new X509(carol, spkac, ca, TestPEM.privateKey("/pki/root.pem"),
        BigInteger.valueOf(78), 30);

    for (X509 issued : new X509[] {fromReq, fromSpkac}) {
      // Re-parsing from getEncoded tests the written bytes, not the object in memory, and verify
      // needs the issuer certificate set first.
      X509 c = new X509(issued.getEncoded());
      c.setIssuerCertificate(ca);
      assertTrue(c.verify());
      assertEquals(ca.getSubject(), c.getIssuer());
      // Both the ext.csr request and the SPKAC fixture must carry the rsa1024 key for this to
      // hold.
      assertEquals(keys().getPublic(), c.getPublicKey());
    }
    assertEquals(req.getSubject(), fromReq.getSubject());
    assertEquals(BigInteger.valueOf(77), fromReq.getSerialNo());
    assertEquals(carol, fromSpkac.getSubject());
  }
}
