package com.ixvetro.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA signature (PKCS #1 v1.5 with MD2, MD5, SHA-1 or SHA-2) computed by the JDK. A signer
 * comes from {@link #getInstance(PrivateKey)} with the key's default algorithm,
 * sha1WithRSAEncryption, which {@link #setAlgID} can change; a verifier comes from
 * {@link #getInstance(AlgorithmIdentifier)} and {@link #setPublicKey}.
 */
public class Signature {

  private AlgorithmIdentifier algID;
  private String jdkName;
  private java.security.PrivateKey privateKey;
  private java.security.PublicKey publicKey;
  private RandomBitsSource rbs;
  private byte[] document;
  private byte[] sigBytes;

  private Signature() { }

  /**
   * Returns a signer for the key with the key's default algorithm (sha1WithRSAEncryption for
   * RSA).
   *
   * @throws SignatureException if the key is null or not a usable RSA key
   */
  public static Signature getInstance(PrivateKey key) throws SignatureException {
    Signature s = new Signature();
    try {
      s.setPrivateKey(key);
    } catch (InvalidKeyException e) {
      throw new SignatureException(e.getMessage());
    }
    s.algID = AlgID.sha_1WithRSAEncryption;
    s.jdkName = Algorithms.signatureName(s.algID.getOID());
    return s;
  }

  /**
   * Returns a signature object for the algorithm; give it a key to sign or verify.
   *
   * @throws AlgorithmIdentifierException if the algorithm is not supported
   */
  public static Signature getInstance(AlgorithmIdentifier algID)
      throws AlgorithmIdentifierException {
    Signature s = new Signature();
    s.setAlgID(algID);
    return s;
  }

  /**
   * Returns the signature algorithm used.
   */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }

  /**
   * Sets the signature algorithm.
   *
   * @throws AlgorithmIdentifierException if the algorithm is not supported
   */
  public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    String name = algID == null ? null : Algorithms.signatureName(algID.getOID());
    if (name == null)
      throw new AlgorithmIdentifierException("Unsupported signature algorithm " + algID);
    this.algID = algID;
    this.jdkName = name;
  }

  /**
   * Sets the source of randomness for signing; null means the default source.
   */
  public void setRandomBitsSource(RandomBitsSource rbs) {
    this.rbs = rbs;
  }

  /**
   * Sets the key to sign with.
   *
   * @throws InvalidKeyException if the key is null or not a usable RSA private key
   */
  public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
    checkRSA(key);
    try {
      privateKey = KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException("Unusable RSA private key: " + e.getMessage());
    }
  }

  /**
   * Sets the key to verify with.
   *
   * @throws InvalidKeyException if the key is null or not a usable RSA public key
   */
  public void setPublicKey(PublicKey key) throws InvalidKeyException {
    checkRSA(key);
    try {
      publicKey = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    } catch (GeneralSecurityException e) {
      throw new InvalidKeyException("Unusable RSA public key: " + e.getMessage());
    }
  }

  private static void checkRSA(Key key) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException("No key");
    if (!"RSA".equals(key.getAlgorithm()))
      throw new InvalidKeyException("Only RSA keys are supported, not " + key.getAlgorithm());
  }

  /**
   * Sets the data to sign or verify.
   */
  public void setDocument(byte[] document) {
    this.document = document;
  }

  /**
   * Sets the signature value to verify.
   */
  public void setSigBytes(byte[] sigBytes) {
    this.sigBytes = sigBytes;
  }

  /**
   * Returns the signature made by the last {@link #sign}, or the one set to verify.
   */
  public byte[] getSigBytes() {
    return sigBytes;
  }

  /**
   * Signs the document and returns the signature, which {@link #getSigBytes} also returns.
   *
   * @throws SignatureException if no private key or document is set, or signing fails
   */
  public byte[] sign() throws SignatureException {
    if (privateKey == null)
      throw new SignatureException("No private key set");
    if (document == null)
      throw new SignatureException("No document set");
    try {
      java.security.Signature s = java.security.Signature.getInstance(jdkName);
      RandomBitsSource r = rbs != null ? rbs : RandomBitsSource.getDefault();
      s.initSign(privateKey, r.getSecureRandom());
      s.update(document);
      sigBytes = s.sign();
      return sigBytes;
    } catch (GeneralSecurityException e) {
      throw new SignatureException("Cannot sign: " + e);
    }
  }

  /**
   * Verifies the signature over the document with the public key.
   *
   * @return true if the signature is good, false if it is not (including a malformed value)
   * @throws AuthenticationException if no public key, document or signature is set, or the
   *     key cannot be used
   */
  public boolean verify() throws AuthenticationException {
    if (publicKey == null)
      throw new AuthenticationException("No public key set");
    if (document == null)
      throw new AuthenticationException("No document set");
    if (sigBytes == null)
      throw new AuthenticationException("No signature set");
    java.security.Signature s;
    try {
      s = java.security.Signature.getInstance(jdkName);
      s.initVerify(publicKey);
    } catch (GeneralSecurityException e) {
      throw new AuthenticationException("Cannot verify: " + e);
    }
    try {
      s.update(document);
      return s.verify(sigBytes);
    } catch (java.security.SignatureException e) {
      return false;
    }
  }
}
