package com.ixvetro.crypto;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * A message digest (MD2, MD5, SHA-1, SHA-2) computed by the JDK, chosen by its algorithm
 * identifier. The result of the last computation is kept for {@link #getDigestBits}.
 */
public class MessageDigest {

  private java.security.MessageDigest md;
  private Mac mac;
  private byte[] digestBits;

  /** A digest computed by a JDK digest. */
  MessageDigest(java.security.MessageDigest md) {
    this.md = md;
  }

  /** A digest computed by a JDK MAC (see HMAC). */
  MessageDigest(Mac mac) {
    this.mac = mac;
  }

  /**
   * Returns a digest for the algorithm identified.
   *
   * @throws AlgorithmIdentifierException if the algorithm is unknown or not available
   */
  public static MessageDigest getInstance(AlgorithmIdentifier algID)
      throws AlgorithmIdentifierException {
    return new MessageDigest(jdkDigest(algID));
  }

  /** The JDK digest for a digest identifier. */
  static java.security.MessageDigest jdkDigest(AlgorithmIdentifier algID)
      throws AlgorithmIdentifierException {
    String name = algID == null ? null : Algorithms.digestName(algID.getOID());
    if (name == null)
      throw new AlgorithmIdentifierException("Unsupported digest algorithm " + algID);
    try {
      return java.security.MessageDigest.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      throw new AlgorithmIdentifierException(e.toString());
    }
  }

  /**
   * Starts a new computation, dropping the data fed so far and the last result.
   */
  public void init() {
    reset();
    digestBits = null;
  }

  private void reset() {
    if (md != null)
      md.reset();
    else
      mac.reset();
  }

  /**
   * Feeds data.
   */
  public void update(byte[] data) {
    if (md != null)
      md.update(data);
    else
      mac.update(data);
  }

  /**
   * Feeds the bytes of the text: ASCII, and UTF-8 for any character beyond it.
   */
  public void updateASCII(String s) {
    update(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Finishes the computation over the data fed since the last one; the result is read with
   * {@link #getDigestBits}.
   */
  public void computeCurrent() {
    digestBits = md != null ? md.digest() : mac.doFinal();
  }

  /**
   * Returns the result of the last computation, or null if there is none.
   */
  public byte[] getDigestBits() {
    return digestBits;
  }

  /**
   * Computes and returns the digest of <code>data</code> alone.
   */
  public byte[] computeDigest(byte[] data) {
    reset();
    update(data);
    computeCurrent();
    return digestBits;
  }

  /**
   * Returns the length of the digest in bytes.
   */
  public int getDigestLength() {
    return md != null ? md.getDigestLength() : mac.getMacLength();
  }
}
