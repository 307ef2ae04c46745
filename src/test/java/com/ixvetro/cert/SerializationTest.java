/*
 * Round-trips a broad set of certificate, name, extension, PKCS #7 and PKCS #12 objects through
 * Java object serialization. Each copy is compared with its original by class and by DER encoding.
 * roundTrip writes an object to an in-memory ObjectOutputStream and reads a new one back, so each
 * object's serialization code runs in both directions. An encrypted PKCS #12 safe is expected to
 * fail the round trip. Bag attributes are checked separately through their getters.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.io.*;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Every Externalizable class comes back from Java serialization with the same encoding. */
class SerializationTest {

  /**
   * Serializes into a byte buffer and deserializes a distinct object from those bytes. The output
   * stream is closed first, so all data is flushed before reading.
   */
  static Object roundTrip(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return in.readObject();
    }
  }

  @Test
  void everyExternalizableRoundTrips() throws Exception {
    X509 ee = TestPEM.cert("/pki/ee.pem");
    PrivateKey key = TestPEM.privateKey("/pki/ee.pem");
    KeyPair keys = new KeyPair(ee.getPublicKey(), key);
    CRL crl = new CRL(new UnsyncByteArrayInputStream(TestPEM.der("/policy/inter-crl.pem", "X509 CRL")));
    ASN1ObjectID cn = PKIX.id_at_commonName;
    GeneralName uri = new GeneralName(GeneralName.Type.URI, "http://ca.example/crl");

    CertificateRequest req = new CertificateRequest(ee.getSubject(), keys);
    req.addExtension(ee.getExtension(PKIX.id_ce_subjectAltName));
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(new Attribute(PKIX.emailAddress, new ASN1String("a@example.com")));
    CRLDistPoint dp = new CRLDistPoint(new CRLDistPointName(uri));
    dp.setReasonFlag(CRLReason.KEY_COMPROMISE);
    AuthorityInfoAccess aia = new AuthorityInfoAccess();
    aia.addAccessDescription(PKIX.id_ad_ocsp, new GeneralName(GeneralName.Type.URI, "http://ocsp.example"));
    X509PolicyInformation policy = new X509PolicyInformation(PKIX.anyPolicy);
    policy.addCPSPointer("http://ca.example/cps");
    // A PKCS #8 key given a password, to be wrapped in a shrouded key bag below.
    PrivateKeyPKCS8 shrouded = new PrivateKeyPKCS8(key);
    shrouded.setPassword("pw");
    // The PFX is passed to the safe's constructor. The safe gets the end-entity certificate bag
    // before it is added to the PFX and before the PFX password is set.
    PKCS12 pfx = new PKCS12();
    PKCS12Safe safe = new PKCS12Safe(pfx);
    safe.addBag(new PKCS12CertBag(safe, ee));
    pfx.addAuthSafe(safe);
    pfx.setPassword("pw");

    ASN1Object[] objects = {
      ee, req, new SPKAC("challenge", keys), ee.getSubject(), ee.getSubject().componentAt(0),
      new AttributeTypeAndValue(cn, new ASN1String("Alice")), new Attribute(cn, new ASN1String("x")),
      attrs, ee.getExtensionSet(), uri, new GeneralNames(ee.getSubject(), "alice@example.com"),
      CRLReason.KEY_COMPROMISE, new CRLDistPointName(uri), dp, aia, policy, new IssuerAndSerialNo(ee),
      new RevokedCertificate(BigInteger.TEN, new Date(1800000000000L),
          new Vector(Arrays.asList(new CRLReasonExtension(CRLReason.SUPERSEDED)))),
      new PKCS7(new Vector(Arrays.asList(ee)), new Vector(Arrays.asList(crl))),
      new PKCS7(ee, (RSAPrivateKey) key, new byte[] {1}), pfx,
      // mode 0 only: the password is not serialized, and encrypted safes are decrypted on input
      new KeyPairPKCS12("pw", new PrivateKeyPKCS8(key), new Vector(Arrays.asList(ee)), 0, "alice"),
      safe, new PKCS12CertBag(null, ee), new PKCS12CRLBag(null, crl), new PKCS12KeyBag(null, key),
      new PKCS12ShroudedKeyBag(null, shrouded),
      new PKCS12SecretBag(null, cn, new ASN1OctetString(new byte[] {1, 2})),
      new PKCS12SafeContentsBag(null, new Vector(Arrays.asList(new PKCS12KeyBag(null, key)))),
    };
    // Each copy must be of exactly the same class and encode to the same bytes. The class name
    // labels a failing assertion.
    for (ASN1Object o : objects) {
      Object copy = roundTrip(o);
      assertSame(o.getClass(), copy.getClass());
      assertArrayEquals(Utils.toBytes(o), Utils.toBytes((ASN1Object) copy), o.getClass().getName());
    }
    // Entity is checked by its name rather than by its encoding.
    assertEquals("Acme", ((Entity) roundTrip(new Entity("Acme"))).getName());
    // an encrypted safe is written, but reading it back has no password to decrypt with
    PKCS12Safe encrypted = new PKCS12Safe(null, 3);
    encrypted.setPassword("pw");
    encrypted.addBag(new PKCS12CertBag(encrypted, ee));
    // The exception is expected from the whole round trip, so the test does not tell whether
    // writing or reading raised it.
    assertThrows(IOException.class, () -> roundTrip(encrypted));
  }

  @Test
  void bagAttributesSurviveSerialization() throws Exception {
    PKCS12CertBag bag = new PKCS12CertBag(null, TestPEM.cert("/pki/ee.pem"));
    bag.setFriendlyName("alice cert");
    bag.setLocalKeyID(new byte[] {1, 2, 3});
    PKCS12CertBag copy = (PKCS12CertBag) roundTrip(bag);
    assertEquals("alice cert", copy.getFriendlyName());
    assertArrayEquals(new byte[] {1, 2, 3}, copy.getLocalKeyID());
    // Beyond the getters, the full encodings must match too, so the attributes appear in the bag's
    // DER as well.
    assertArrayEquals(Utils.toBytes(bag), Utils.toBytes(copy));
  }
}
