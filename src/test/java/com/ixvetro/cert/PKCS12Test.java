/*
 * Tests the PKCS #12 classes. It builds a KeyPairPKCS12 from the ee key and the ee, inter, root
 * chain in several safe modes and reads it back, and it reads files written by OpenSSL. It also
 * checks that chains that cannot be ordered are rejected, that each bag type round-trips in each
 * mode, and that malformed structures are rejected. The static block loads the fixtures once for
 * all tests. signs() proves that a recovered key matches a certificate, and assertAttributes()
 * checks friendly names and local key IDs across all safes.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * PKCS #12: building a key and chain, reading ours and openssl's, bags.
 * The openssl files hold ee.pem's key and certificate, password "secret", friendly name "Alice";
 * openssl-3des.b64 also holds root and inter, listed ee, root, inter.
 */
public class PKCS12Test {

  private static final String PW = "secret";

  private static X509 ee, inter, root;
  private static PrivateKey key;

  static {
    try {
      ee = TestPEM.cert("/pki/ee.pem");
      inter = TestPEM.cert("/pki/inter.pem");
      root = TestPEM.cert("/pki/root.pem");
      key = TestPEM.privateKey("/pki/ee.pem");
    } catch (Exception e) {
      // Rethrowing as an initializer error makes the class fail to load, so every test fails when
      // a fixture is missing.
      throw new ExceptionInInitializerError(e);
    }
  }

  private static byte[] resource(String name) throws Exception {
    try (InputStream in = PKCS12Test.class.getResourceAsStream("/p12/" + name)) {
      // The .b64 resources are Base64 text, decoded here to DER.
      return Utils.fromBase64(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
  }

  private static InputStream in(byte[] der) {
    return new UnsyncByteArrayInputStream(der);
  }

  /** True when the key's signature verifies with the certificate's public key. */
  private static boolean signs(PrivateKey k, X509 cert) throws Exception {
    // Signs fixed data with k and checks it against cert's public key, which works only when the
    // key belongs to that certificate.
    byte[] data = "PKCS #12".getBytes(StandardCharsets.US_ASCII);
    Signature s = Signature.getInstance(k);
    s.setDocument(data);
    return cert.verifySignature(data, s.sign(), AlgID.sha_1WithRSAEncryption);
  }

  /** Exactly the key bag and the end-entity cert bag carry the name and the ee cert's SHA-1. */
  private static void assertAttributes(PKCS12 p) throws Exception {
    // The local key ID expected on both named bags is the SHA-1 digest of ee's DER encoding.
    byte[] id = MessageDigest.getInstance(AlgID.sha_1).computeDigest(ee.getEncoded());
    int named = 0;
    for (Object s : p.getAuthSafes()) {
      for (Object o : ((PKCS12Safe) s).getBags()) {
        PKCS12Bag b = (PKCS12Bag) o;
        // A bag with no friendly name must also lack a local key ID.
        if (b.getFriendlyName() == null) {
          assertNull(b.getLocalKeyID());
          continue;
        }
        assertEquals("Alice", b.getFriendlyName());
        assertArrayEquals(id, b.getLocalKeyID());
        // A named bag must be the shrouded key or a cert bag holding ee; a named bag of any other
        // type fails the cast.
        assertTrue(b instanceof PKCS12ShroudedKeyBag || ee.equals(((PKCS12CertBag) b).getCert()));
        named++;
      }
    }
    // Exactly two: the key bag and ee's cert bag.
    assertEquals(2, named);
  }

  @Test
  public void buildsKeyAndChainInEachModeAndReadsItBack() throws Exception {
    Vector chain = new Vector(List.of(ee, inter, root));
    for (int mode : new int[] {0, -1, 3, 6}) {
      // Each mode is passed to the constructor, and the read-back below shows it lands on the
      // second auth safe.
      KeyPairPKCS12 built = new KeyPairPKCS12(PW, new PrivateKeyPKCS8(key), chain, mode, "Alice");
      assertTrue(signs(built.getPrivateKey(), ee), "mode " + mode);
      byte[] der = Utils.toBytes(built);

      KeyPairPKCS12 read = new KeyPairPKCS12(PW, in(der));
      assertTrue(read.verify());
      assertEquals(mode, ((PKCS12Safe) read.getAuthSafes().elementAt(1)).getMode());
      // The chain reads back in the order it was built: ee, inter, root.
      assertEquals(chain, read.getCertificateChain());
      assertTrue(signs(read.getPrivateKey(), read.getBottomCert()));
      assertAttributes(read);
      assertArrayEquals(der, Utils.toBytes(read));
      if (mode == 0) {
        // In mode 0 a wrong password still lets the file be read, but its MAC check fails, unlike
        // the encrypted OpenSSL files below.
        assertFalse(new KeyPairPKCS12("wrong", in(der)).verify());
        // reading again replaces the safes; a changed password leaves no MAC to check
        read.input(in(der));
        assertTrue(read.verify());
        // Still 2 safes, not 4, because input replaces the safes rather than appending to them.
        assertEquals(2, read.getAuthSafes().size());
        read.setPassword("wrong");
        assertFalse(read.verify());
      }
    }
    // Without a password the bag cannot wrap the key for export; a password set later reaches it.
    KeyPairPKCS12 noPassword = new KeyPairPKCS12(new PrivateKeyPKCS8(key), chain, 3);
    // Without a password, getPrivateKey throws SecurityException.
    assertThrows(SecurityException.class, noPassword::getPrivateKey);
    noPassword.setPassword(PW);
    assertTrue(signs(noPassword.getPrivateKey(), ee));
  }

  @Test
  public void readsOpenSSLFiles() throws Exception {
    for (String name : new String[] {"openssl-3des.b64", "openssl-rc2.b64"}) {
      byte[] der = resource(name);
      KeyPairPKCS12 p = new KeyPairPKCS12(PW, in(der));
      assertTrue(p.verify(), name);
      assertEquals(ee, p.getBottomCert());
      assertTrue(signs(p.getPrivateKey(), ee));
      assertAttributes(p);
      // the safes are encrypted, so another password already fails to read them
      assertThrows(IOException.class, () -> new KeyPairPKCS12("wrong", in(der)));
    }
    KeyPairPKCS12 p = new KeyPairPKCS12(PW, in(resource("openssl-3des.b64")));
    // The file lists ee, root, inter, and getCertificateChain returns it ordered ee, inter, root.
    assertEquals(new Vector(List.of(ee, inter, root)), p.getCertificateChain());
  }

  @Test
  public void rejectsChainThatCannotBeOrdered() throws Exception {
    // ee with root lacks the intermediate link, and inter, root, root repeats the root; neither
    // can be ordered into one chain.
    for (List<X509> certs : List.of(List.of(ee, root), List.of(inter, root, root))) {
      // Writing such a chain with a null key succeeds, and reading it back throws
      // InvalidInputException.
      byte[] der = Utils.toBytes(new KeyPairPKCS12(PW, null, new Vector(certs), 0));
      assertThrows(InvalidInputException.class, () -> new KeyPairPKCS12(PW, in(der)));
    }
  }

  @Test
  public void writesAndReadsBagsOfEveryKindInEveryMode() throws Exception {
    CRL crl = new CRL(in(TestPEM.der("/cert/crl-one-revoked.pem", "X509 CRL")));
    for (int mode : new int[] {0, -2, -1, 1, 2, 3, 4, 5, 6}) {
      PKCS12 p = new PKCS12();
      p.setPassword(PW);
      PKCS12Safe safe = new PKCS12Safe(p, mode);
      assertEquals(mode, safe.getMode());
      // Adds one bag of each type, in a fixed order that the index lookups below depend on: 1 is
      // the shrouded key and 5 is the nested contents.
      safe.addBag(new PKCS12KeyBag(safe, key));
      safe.addBag(new PKCS12ShroudedKeyBag(safe, new PrivateKeyPKCS8(key)));
      safe.addBag(new PKCS12CertBag(safe, ee));
      safe.addBag(new PKCS12CRLBag(safe, crl));
      safe.addBag(new PKCS12SecretBag(safe, new ASN1ObjectID(ASN1Utils.pkcsID, 9, 99),
                                      new ASN1OctetString(new byte[] {1, 2, 3})));
      // The nested cert bag is built with a null safe and sits inside a SafeContents bag.
      safe.addBag(new PKCS12SafeContentsBag(safe, new Vector(List.of(new PKCS12CertBag(null, root)))));
      p.addAuthSafe(safe);

      PKCS12 read = new PKCS12(PW, in(Utils.toBytes(p)));
      assertTrue(read.verify());
      PKCS12Safe readSafe = (PKCS12Safe) read.getAuthSafes().elementAt(0);
      assertEquals(mode, readSafe.getMode());
      Vector bags = safe.getBags(), readBags = readSafe.getBags();
      assertEquals(bags.size(), readBags.size());
      for (int i = 0; i < bags.size(); i++) {
        // Each read bag has exactly the class of its built bag, and the encodings are compared
        // too.
        assertSame(bags.elementAt(i).getClass(), readBags.elementAt(i).getClass());
        assertArrayEquals(Utils.toBytes((PKCS12Bag) bags.elementAt(i)),
                          Utils.toBytes((PKCS12Bag) readBags.elementAt(i)), "mode " + mode + " bag " + i);
      }
      assertTrue(signs(((PKCS12ShroudedKeyBag) readBags.elementAt(1)).getPrivateKey(), ee));
      assertEquals(root, ((PKCS12CertBag) ((PKCS12SafeContentsBag) readBags.elementAt(5))
                          .getBags().elementAt(0)).getCert());
    }
  }

  @Test
  public void rejectsMalformedInput() throws Exception {
    ASN1Sequence unknown = new ASN1Sequence();
    unknown.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 7));
    unknown.addElement(new ASN1GenericConstructed(new ASN1OctetString(new byte[1]), 0));
    // An OID under pkcsID.12.10.1 that inputBag does not know as a bag type.
    IOException e = assertThrows(IOException.class,
                                 () -> PKCS12Bag.inputBag(null, Utils.toStream(unknown)));
    assertTrue(e.getMessage().contains("Unknown PKCS#12 bag type"));

    // PFX: 30 82 len, version 02 01 03 at 4..6, 30 82 len, OID 06 09 ... 07 01 at 11..21
    byte[] version = resource("openssl-rc2.b64");
    // Replaces the version value 3 with 2, so reading fails with a message that names version 3.
    version[6] = 2;
    e = assertThrows(ASN1FormatException.class, () -> new PKCS12(PW, in(version)));
    assertTrue(e.getMessage().contains("version 3"));
    byte[] publicKeyMode = resource("openssl-rc2.b64");
    // Changes the last byte of the content-type OID, which the reader reports as the public-key
    // mode.
    publicKeyMode[21] = 2;
    e = assertThrows(ASN1FormatException.class, () -> new PKCS12(PW, in(publicKeyMode)));
    assertTrue(e.getMessage().contains("Public-key"));
  }
}
