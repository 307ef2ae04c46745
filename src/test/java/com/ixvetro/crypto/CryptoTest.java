/*
 * Tests the crypto layer against openssl-made fixtures and JDK providers. It covers RSA keys and a
 * SHA-1 signature read from rsa1024.pem, and signing and verifying both plain data and signed
 * ASN.1 structures. Password-based encryption must give the same output as the JDK for the same
 * password, salt and count, and must round-trip for each supported identifier. Encrypted PKCS#8
 * private keys must need a password and an export hook before the key is handed out. The helpers
 * read PEM blocks and build PBE identifiers from DER, so the tested code follows the path it takes
 * for decoded input.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.TestPEM;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;

class CryptoTest {

  /** openssl dgst -sha1 -sign over "hello crypto" with the key of rsa1024.pem. */
  static final String OPENSSL_SIG = "lWkDL0zpklSBwU+nimnAjiZX5PZ9nAIMYUsUZjLh7bmnQPP2e1VbYqYRsLL9"
      + "oeoyrbZgwUpSq4a4Yiiy3IyRIPEn5fAFf7Kf/DdepHRZh64WZ2sgmNnjxxfwCAPXAZXXUYVDSbHw2G11XmTOAo0K"
      + "3qywzXNFDvbjxmEiLjCkn4s=";

  static final byte[] DATA = "hello crypto".getBytes();

  /** The DER of the PEM block of that type in rsa1024.pem. */
  static byte[] pem(String type) throws Exception {
    return TestPEM.der("/rsa1024.pem", type);
  }

  static PrivateKey privateKey() throws Exception {
    return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(pem("PRIVATE KEY")));
  }

  static PublicKey publicKey() throws Exception {
    return CryptoUtils.inputSPKI(new ByteArrayInputStream(pem("PUBLIC KEY")));
  }

  /** An identifier read from input with the given salt and iteration count. */
  static PBEAlgorithmIdentifier pbeID(ASN1ObjectID oid, byte[] salt, int n) throws Exception {
    // The parameters are a SEQUENCE of the salt and the iteration count. The identifier is decoded
    // from the encoded SEQUENCE rather than built directly.
    ASN1Sequence params = new ASN1Sequence();
    params.addElement(new ASN1OctetString(salt));
    params.addElement(new ASN1Integer(n));
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(oid);
    seq.addElement(params);
    return new PBEAlgorithmIdentifier(Utils.toStream(seq));
  }

  /**
   * Modes -2 and -1 pick the MD2 and MD5 DES identifiers; any other mode is appended as the last
   * arc under pkcs12PBEids, so mode 3 gives pkcs12PBEids.3.
   */
  static ASN1ObjectID pbeOID(int mode) {
    return mode == -2 ? PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC
        : mode == -1 ? PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC
        : new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, mode);
  }

  @Test
  void opensslKeysAndSignature() throws Exception {
    PrivateKey priv = privateKey();
    PublicKey pub = publicKey();
    assertTrue(priv instanceof RSAPrivateKey);
    assertTrue(pub instanceof RSAPublicKey);
    assertEquals("RSA", priv.getAlgorithm());
    // Both keys must re-encode to exactly the DER they were read from.
    assertArrayEquals(pem("PRIVATE KEY"), Utils.toBytes(priv));
    assertArrayEquals(pem("PUBLIC KEY"), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pub)));

    Signature v = Signature.getInstance(AlgID.sha_1WithRSAEncryption);
    v.setPublicKey(pub);
    v.setDocument(DATA);
    v.setSigBytes(Base64.getDecoder().decode(OPENSSL_SIG));
    assertTrue(v.verify());
  }

  @Test
  void signatureVerifiesAndBadOnesFail() throws Exception {
    Signature s = Signature.getInstance(privateKey());
    assertEquals(AlgID.sha_1WithRSAEncryption, s.getAlgID());
    s.setDocument(DATA);
    byte[] sig = s.sign();

    Signature v = Signature.getInstance(s.getAlgID());
    v.setPublicKey(publicKey());
    v.setDocument(DATA);
    v.setSigBytes(sig);
    assertTrue(v.verify());
    v.setDocument("hello crypt0".getBytes());
    assertFalse(v.verify());
    v.setDocument(DATA);
    // A truncated signature must make verify return false rather than throw.
    v.setSigBytes(Arrays.copyOf(sig, 100));
    assertFalse(v.verify());

    ASN1Sequence tbs = new ASN1Sequence();
    tbs.addElement(new ASN1String("challenge", 22));
    ASN1Sequence signed = CryptoUtils.signASN1(tbs, privateKey(), null);
    assertTrue(CryptoUtils.verifySignedASN1(signed, publicKey()));
    // Elements 1 and 2 of the signed structure are copied onto a changed body, so only the signed
    // content differs.
    ASN1Sequence forged = new ASN1Sequence();
    forged.addElement(new ASN1String("challengf", 22));
    forged.addElement(signed.elementAt(1));
    forged.addElement(signed.elementAt(2));
    assertFalse(CryptoUtils.verifySignedASN1(forged, publicKey()));

    assertThrows(AlgorithmIdentifierException.class,
        () -> Signature.getInstance(new AlgorithmIdentifier(new ASN1ObjectID("1.2.3.4"))));
    // Calling verify with no key, document or signature set throws instead of returning false.
    assertThrows(AuthenticationException.class,
        () -> Signature.getInstance(AlgID.md5WithRSAEncryption).verify());
  }

  @Test
  void pkcs12DerivationMatchesJdk() throws Exception {
    byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
    char[] pw = "secret".toCharArray();
    String[] jdk = { "PBEWithMD5AndDES", "PBEWithSHA1AndRC4_128", "PBEWithSHA1AndRC4_40",
        "PBEWithSHA1AndDESede", "PBEWithSHA1AndRC2_128", "PBEWithSHA1AndRC2_40" };
    // modes[i] is the identifier that must give the same ciphertext as the JDK algorithm jdk[i].
    int[] modes = { -1, 1, 2, 3, 5, 6 };
    PBEParameterSpec spec = new PBEParameterSpec(salt, 1000);
    for (int i = 0; i < modes.length; i++) {
      SecretKey k = SecretKeyFactory.getInstance(jdk[i])
          .generateSecret(new PBEKeySpec(pw));
      Cipher c = Cipher.getInstance(jdk[i]);
      c.init(Cipher.ENCRYPT_MODE, k, spec);
      assertArrayEquals(c.doFinal(DATA),
          PBE.getInstance(pbeID(pbeOID(modes[i]), salt, 1000)).encrypt("secret", DATA), jdk[i]);
    }

    Mac mac = Mac.getInstance("HmacPBESHA1");
    mac.init(SecretKeyFactory.getInstance("PBEWithSHA1AndDESede")
        .generateSecret(new PBEKeySpec(pw)), spec);
    // The 20-byte key comes from PKCS#12 derivation with SHA-1 and must equal the key HmacPBESHA1
    // derives from the same password, salt and count.
    byte[] key = PKCS12PBE.createPKCS12MacKey(AlgID.sha_1, new String(pw), salt, 1000, 20);
    assertArrayEquals(mac.doFinal(DATA),
        new HMAC(AlgID.sha_1, new SymmetricKey(key)).computeDigest(DATA));
  }

  @Test
  void pbeRoundTripForEachIdAndWrongPassword() throws Exception {
    for (int mode : new int[] { -2, -1, 1, 2, 3, 4, 5, 6 }) {
      PBEAlgorithmIdentifier fresh = new PBEAlgorithmIdentifier(pbeOID(mode));
      // Each fresh identifier draws its own salt, so two of them are not equal.
      assertNotEquals(fresh, new PBEAlgorithmIdentifier(pbeOID(mode)), "fresh salt");
      assertEquals(8, fresh.getSalt().length);
      assertEquals(2048, fresh.getIterations());
      byte[] enc = PBE.getInstance(fresh).encrypt("pass", DATA);
      // read back: the salt and count come from the encoding
      PBE dec = PBE.getInstance(new AlgorithmIdentifier(Utils.toStream(fresh)));
      assertArrayEquals(DATA, dec.decrypt("pass", enc), "mode " + mode);
      // A wrong password may either fail on padding and throw, or decrypt to different bytes; the
      // test accepts both.
      try {
        assertFalse(Arrays.equals(DATA, dec.decrypt("wrong", enc)), "mode " + mode);
      } catch (CipherException expected) {
      }
      assertThrows(CipherException.class, () -> dec.decrypt(null, enc));
    }
    // Three bytes are not a valid ciphertext, and mode 7 is not a supported identifier.
    assertThrows(CipherException.class, () -> PBE.getInstance(
        new PBEAlgorithmIdentifier(pbeOID(3))).decrypt("pass", new byte[] { 1, 2, 3 }));
    assertThrows(AlgorithmIdentifierException.class,
        () -> PBE.getInstance(new PBEAlgorithmIdentifier(pbeOID(7))));
  }

  @Test
  void privateKeyPKCS8NeedsPasswordAndExportHook() throws Exception {
    PrivateKey priv = privateKey();
    PrivateKeyPKCS8 p8 = new PrivateKeyPKCS8(priv);
    // Until a password is set, neither encoding nor key access succeeds.
    assertThrows(StreamableOutputException.class, () -> p8.getEncoded());
    assertThrows(SecurityException.class, () -> p8.getKey());
    p8.setPassword("pw");
    // ours (3-key DESede), and openssl's (openssl pkcs8 -topk8 -v1 PBE-SHA1-2DES)
    for (byte[] enc : new byte[][] { p8.getEncoded(), pem("ENCRYPTED PRIVATE KEY") }) {
      // Overriding assertAllowExport with an empty body lets getKey return the decrypted key.
      PrivateKeyPKCS8 read = new PrivateKeyPKCS8(new ByteArrayInputStream(enc)) {
        protected void assertAllowExport() { }
      };
      assertArrayEquals(enc, read.getEncoded());
      read.setPassword("wrong");
      assertThrows(StreamableInputException.class, () -> read.getKey());
      read.setPassword("pw");
      assertEquals(priv, read.getKey());
    }
  }
}
