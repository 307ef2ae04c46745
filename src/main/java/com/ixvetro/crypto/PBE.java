package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption for the PKCS #5 v1.5 algorithms (PBKDF1 with MD2 or MD5, DES-CBC)
 * and the PKCS #12 algorithms 1 to 6 (RFC 7292 appendix B key derivation with SHA-1; RC4-128,
 * RC4-40, 3-key DESede-CBC, 2-key DESede-CBC, RC2-128-CBC, RC2-40-CBC). The block ciphers use
 * PKCS #5 padding, so a wrong password is mostly caught as bad padding; the RC4 algorithms
 * cannot tell and return other bytes.
 */
public class PBE {

  private static final int NONE = 0;
  private static final int UNSUPPORTED = Integer.MIN_VALUE;
  private static final int[] KEY_LENGTHS = { 16, 5, 24, 16, 16, 5 };

  private PBEAlgorithmIdentifier algID;
  /** -2, -1 for PKCS #5, 1..6 for PKCS #12, NONE or UNSUPPORTED. */
  private int scheme;

  /** A PBE for the identifier; null means no encryption. */
  PBE(PBEAlgorithmIdentifier algID) {
    this.algID = algID;
    this.scheme = algID == null ? NONE : schemeOf(algID.getOID());
  }

  /**
   * Returns the PBE for an identifier with its salt and iteration count.
   *
   * @throws AlgorithmIdentifierException if the algorithm is not one of those supported or the
   *     parameters are missing or malformed
   */
  public static PBE getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
    if (algID == null)
      throw new AlgorithmIdentifierException("No algorithm identifier");
    ASN1ObjectID oid = algID.getOID();
    int scheme = schemeOf(oid);
    if (scheme == UNSUPPORTED)
      throw new AlgorithmIdentifierException(
          "Unsupported password-based encryption algorithm " + oid.toStringCompact());
    PBEAlgorithmIdentifier p;
    if (algID instanceof PBEAlgorithmIdentifier) {
      p = (PBEAlgorithmIdentifier) algID;
    } else {
      try {
        p = new PBEAlgorithmIdentifier(Utils.toStream(algID));
      } catch (IOException e) {
        throw new AlgorithmIdentifierException(e.toString());
      }
    }
    if (p.getSalt() == null)
      throw new AlgorithmIdentifierException(
          "Missing or malformed parameters for " + oid.toStringCompact());
    if (p.getIterations() < 1)
      throw new AlgorithmIdentifierException("Iteration count must be positive");
    if (scheme < 0 && p.getSalt().length != 8)
      throw new AlgorithmIdentifierException("PKCS #5 v1.5 encryption needs an 8-byte salt");
    return new PBE(p);
  }

  private static int schemeOf(ASN1ObjectID oid) {
    if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC))
      return -2;
    if (oid.equals(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC))
      return -1;
    int[] v = oid.getValue();
    int[] prefix = PBEAlgorithmIdentifier.pkcs12PBEids.getValue();
    if (v.length != prefix.length + 1)
      return UNSUPPORTED;
    for (int i = 0; i < prefix.length; i++)
      if (v[i] != prefix[i])
        return UNSUPPORTED;
    int n = v[prefix.length];
    return (n >= 1 && n <= 6) ? n : UNSUPPORTED;
  }

  /**
   * Encrypts <code>plaintext</code> with a key derived from <code>password</code>.
   *
   * @throws CipherException if the password is null or the algorithm is not supported
   */
  public byte[] encrypt(String password, byte[] plaintext) throws CipherException {
    return run(Cipher.ENCRYPT_MODE, password, plaintext);
  }

  /**
   * Decrypts <code>ciphertext</code> with a key derived from <code>password</code>.
   *
   * @throws CipherException if the password is null, or wrong, or the data is corrupt
   */
  public byte[] decrypt(String password, byte[] ciphertext) throws CipherException {
    return run(Cipher.DECRYPT_MODE, password, ciphertext);
  }

  /**
   * Returns the identifier with the salt and iteration count used; null for no encryption.
   */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }

  private byte[] run(int mode, String password, byte[] data) throws CipherException {
    if (scheme == NONE)
      return data.clone();
    if (scheme == UNSUPPORTED)
      throw new CipherException("Unsupported password-based encryption algorithm "
                                + algID.getOID().toStringCompact());
    if (password == null)
      throw new CipherException("No password set");
    try {
      return cipher(mode, password).doFinal(data);
    } catch (GeneralSecurityException e) {
      if (mode == Cipher.DECRYPT_MODE)
        throw new CipherException("Cannot decrypt, wrong password or corrupt data: " + e);
      throw new CipherException("Cannot encrypt: " + e);
    }
  }

  private Cipher cipher(int mode, String password)
      throws GeneralSecurityException, CipherException {
    byte[] salt = algID.getSalt();
    int n = algID.getIterations();
    Cipher c;
    if (scheme < 0) {
      byte[] dk = pbkdf1(scheme == -2 ? "MD2" : "MD5",
                         password.getBytes(StandardCharsets.UTF_8), salt, n);
      c = Cipher.getInstance("DES/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(dk, 0, 8, "DES"), new IvParameterSpec(dk, 8, 8));
      return c;
    }
    int keyLength = KEY_LENGTHS[scheme - 1];
    byte[] key = PKCS12PBE.deriveKey("SHA-1", password, salt, n, PKCS12PBE.KEY_ID, keyLength);
    if (scheme <= 2) {
      c = Cipher.getInstance("RC4");
      c.init(mode, new SecretKeySpec(key, "RC4"));
      return c;
    }
    byte[] iv = PKCS12PBE.deriveKey("SHA-1", password, salt, n, PKCS12PBE.IV_ID, 8);
    if (scheme <= 4) {
      if (scheme == 4) {
        // 2-key triple DES: K1 K2 K1
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        key = k;
      }
      c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
      return c;
    }
    c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(keyLength * 8, iv));
    return c;
  }

  /** PBKDF1 (PKCS #5 section 5.1) giving 16 bytes: the DES key then the IV. */
  private static byte[] pbkdf1(String digestName, byte[] password, byte[] salt, int iterations)
      throws GeneralSecurityException {
    java.security.MessageDigest h = java.security.MessageDigest.getInstance(digestName);
    h.update(password);
    h.update(salt);
    byte[] t = h.digest();
    for (int i = 1; i < iterations; i++)
      t = h.digest(t);
    return t;
  }
}
