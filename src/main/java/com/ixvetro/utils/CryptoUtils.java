package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Key;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Static helpers for keys and signed ASN.1 structures. Keys are read from their DER forms
 * (SubjectPublicKeyInfo, PKCS #8 PrivateKeyInfo) into the JDK's keys; RSA keys come back as
 * {@link RSAPublicKey} / {@link RSAPrivateKey}, keys of other algorithms as plain
 * PublicKey / PrivateKey that keep their encoding.
 */
public class CryptoUtils {

  private static final String RSA_OID = "1.2.840.113549.1.1.1";

  /** Key algorithm OIDs and their JDK names. */
  private static final Hashtable<String, String> keyAlgorithms =
      new Hashtable<String, String>();

  static {
    keyAlgorithms.put(RSA_OID, "RSA");
    keyAlgorithms.put("1.2.840.10040.4.1", "DSA");
    keyAlgorithms.put("1.2.840.10045.2.1", "EC");
    keyAlgorithms.put("1.3.101.112", "Ed25519");
    keyAlgorithms.put("1.3.101.113", "Ed448");
  }

  private CryptoUtils() { }

  /**
   * Returns the SubjectPublicKeyInfo of a key.
   *
   * @throws StreamableOutputException if the key is null or its encoding is not DER
   */
  public static ASN1Object subjectPublicKeyInfo(PublicKey key) {
    if (key == null)
      throw new StreamableOutputException("No public key");
    try {
      return new ASN1Sequence(new UnsyncByteArrayInputStream(key.getEncoded()));
    } catch (IOException e) {
      throw new StreamableOutputException("Bad public key encoding: " + e);
    }
  }

  /**
   * Reads a SubjectPublicKeyInfo.
   */
  public static PublicKey inputSPKI(InputStream in) throws IOException {
    return inputSPKI(new ASN1Sequence(in));
  }

  /**
   * Makes the key of a decoded SubjectPublicKeyInfo.
   *
   * @throws IOException if it is not a SubjectPublicKeyInfo or holds a malformed RSA key
   */
  public static PublicKey inputSPKI(ASN1Sequence spki) throws IOException {
    String oid = algorithmOID(spki, 0);
    byte[] encoded = Utils.toBytes(spki);
    String name = keyAlgorithms.get(oid);
    java.security.PublicKey jdk = null;
    if (name != null) {
      try {
        jdk = KeyFactory.getInstance(name).generatePublic(new X509EncodedKeySpec(encoded));
      } catch (GeneralSecurityException e) {
        if (oid.equals(RSA_OID))
          throw new ASN1FormatException("Bad RSA public key: " + e.getMessage());
      }
    }
    if (oid.equals(RSA_OID))
      return new RSAPublic(jdk, encoded);
    return new AnyPublic(jdk, name != null && jdk != null ? name : oid, encoded);
  }

  /**
   * Reads a PKCS #8 PrivateKeyInfo.
   *
   * @throws IOException if it is not a PrivateKeyInfo or holds a malformed RSA key
   */
  public static PrivateKey inputPrivateKey(InputStream in) throws IOException {
    ASN1Sequence info = new ASN1Sequence(in);
    String oid = algorithmOID(info, 1);
    byte[] encoded = Utils.toBytes(info);
    String name = keyAlgorithms.get(oid);
    java.security.PrivateKey jdk = null;
    if (name != null) {
      try {
        jdk = KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      } catch (GeneralSecurityException e) {
        if (oid.equals(RSA_OID))
          throw new ASN1FormatException("Bad RSA private key: " + e.getMessage());
      }
    }
    if (oid.equals(RSA_OID))
      return new RSAPrivate(jdk, encoded);
    return new AnyPrivate(jdk, name != null && jdk != null ? name : oid, encoded);
  }

  /** The OID of the AlgorithmIdentifier at <code>index</code> of a key structure. */
  private static String algorithmOID(ASN1Sequence seq, int index) throws IOException {
    try {
      return ((ASN1ObjectID) ((ASN1Sequence) seq.elementAt(index)).elementAt(0))
          .toStringCompact();
    } catch (ClassCastException e) {
      throw new ASN1FormatException("Not a key structure: " + e.getMessage());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException("Not a key structure: " + e.getMessage());
    }
  }

  /**
   * Signs <code>tbs</code> with the key's default algorithm and returns
   * SEQUENCE { tbs, AlgorithmIdentifier, BIT STRING signature }.
   *
   * @param rbs the source of randomness; null means the default
   * @throws SignatureException if the key cannot sign
   */
  public static ASN1Sequence signASN1(ASN1Sequence tbs, PrivateKey key, RandomBitsSource rbs)
      throws SignatureException {
    Signature sig = Signature.getInstance(key);
    sig.setRandomBitsSource(rbs);
    sig.setDocument(Utils.toBytes(tbs));
    byte[] sigBytes = sig.sign();
    ASN1Sequence signed = new ASN1Sequence();
    signed.addElement(tbs);
    signed.addElement(sig.getAlgID());
    signed.addElement(new ASN1BitString(sigBytes));
    return signed;
  }

  /**
   * Verifies a SEQUENCE { data, AlgorithmIdentifier, BIT STRING signature } with
   * <code>key</code>.
   *
   * @return true if the signature is good, false if not
   * @throws IOException if the structure is malformed, or the algorithm or key unusable
   */
  public static boolean verifySignedASN1(ASN1Sequence signed, PublicKey key) throws IOException {
    if (signed.size() != 3)
      throw new ASN1FormatException("A signed structure has 3 elements, not " + signed.size());
    try {
      Signature sig = Signature.getInstance(
          new AlgorithmIdentifier(Utils.toStream(signed.elementAt(1))));
      sig.setPublicKey(key);
      sig.setDocument(Utils.toBytes(signed.elementAt(0)));
      sig.setSigBytes(ASN1BitString.inputValue(Utils.toStream(signed.elementAt(2))));
      return sig.verify();
    } catch (AlgorithmIdentifierException e) {
      throw new IOException(e.toString());
    } catch (InvalidKeyException e) {
      throw new IOException(e.toString());
    } catch (AuthenticationException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * A key kept as its DER encoding (SubjectPublicKeyInfo or PrivateKeyInfo); keys are equal when
   * their encodings are.
   */
  private abstract static class EncodedKey implements Key {
    final String algorithm;
    final byte[] encoded;
    private final String description;

    EncodedKey(String algorithm, byte[] encoded, java.security.Key jdk, String kind) {
      this.algorithm = algorithm;
      this.encoded = encoded;
      this.description = algorithm + " " + kind + " key" + (jdk instanceof RSAKey
          ? " (" + ((RSAKey) jdk).getModulus().bitLength() + " bits)" : "");
    }

    public byte[] getEncoded() {
      return encoded.clone();
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public boolean equals(Object o) {
      return o instanceof EncodedKey && Arrays.equals(encoded, ((EncodedKey) o).encoded);
    }

    public int hashCode() {
      return Arrays.hashCode(encoded);
    }

    public String toString() {
      return description;
    }
  }

  /** A public key of any algorithm. */
  private static class AnyPublic extends EncodedKey implements PublicKey {
    AnyPublic(java.security.PublicKey jdk, String algorithm, byte[] encoded) {
      super(algorithm, encoded, jdk, "public");
    }
  }

  /** An RSA public key. */
  private static final class RSAPublic extends AnyPublic implements RSAPublicKey {
    RSAPublic(java.security.PublicKey jdk, byte[] encoded) {
      super(jdk, "RSA", encoded);
    }
  }

  /** A private key of any algorithm, written as its PrivateKeyInfo. */
  private static class AnyPrivate extends EncodedKey implements PrivateKey {
    AnyPrivate(java.security.PrivateKey jdk, String algorithm, byte[] encoded) {
      super(algorithm, encoded, jdk, "private");
    }

    public int length() {
      return encoded.length;
    }

    public void output(OutputStream out) throws IOException {
      out.write(encoded);
    }
  }

  /** An RSA private key. */
  private static final class RSAPrivate extends AnyPrivate implements RSAPrivateKey {
    RSAPrivate(java.security.PrivateKey jdk, byte[] encoded) {
      super(jdk, "RSA", encoded);
    }
  }
}
