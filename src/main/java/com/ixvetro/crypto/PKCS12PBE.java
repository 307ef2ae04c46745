package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The PKCS #12 key derivation (RFC 7292 appendix B) and the PFX MAC key made with it.
 */
public class PKCS12PBE {

  /** Derivation ID of encryption keys. */
  static final int KEY_ID = 1;
  /** Derivation ID of initialization vectors. */
  static final int IV_ID = 2;
  /** Derivation ID of MAC keys. */
  static final int MAC_ID = 3;

  private PKCS12PBE() { }

  /**
   * Derives the PFX MAC key (derivation ID 3) of <code>keyLength</code> bytes from the password
   * with the given digest, salt and iteration count.
   *
   * @throws CipherException if the password is null, the digest is not supported or the
   *     iteration count is not positive
   */
  public static byte[] createPKCS12MacKey(AlgorithmIdentifier digestAlgID, String password,
                                          byte[] salt, int iterations, int keyLength)
      throws CipherException {
    String digestName = Algorithms.digestName(digestAlgID.getOID());
    if (digestName == null)
      throw new CipherException("Unsupported MAC digest algorithm " + digestAlgID);
    return deriveKey(digestName, password, salt, iterations, MAC_ID, keyLength);
  }

  /**
   * RFC 7292 appendix B.2: derives <code>n</code> bytes of keying material with derivation ID
   * <code>id</code> from the password as a BMPString with its two zero terminating bytes.
   */
  static byte[] deriveKey(String digestName, String password, byte[] salt, int iterations,
                          int id, int n) throws CipherException {
    if (password == null)
      throw new CipherException("No password set");
    if (iterations < 1)
      throw new CipherException("Iteration count must be positive, not " + iterations);
    java.security.MessageDigest h;
    try {
      h = java.security.MessageDigest.getInstance(digestName);
    } catch (NoSuchAlgorithmException e) {
      throw new CipherException("Digest " + digestName + " not available: " + e.getMessage());
    }
    int u = h.getDigestLength();
    int v = Algorithms.blockSize(digestName);
    byte[] d = new byte[v];
    for (int i = 0; i < v; i++)
      d[i] = (byte) id;
    byte[] s = fill(salt, v);
    byte[] p = fill(bmpPassword(password), v);
    byte[] in = new byte[s.length + p.length];
    System.arraycopy(s, 0, in, 0, s.length);
    System.arraycopy(p, 0, in, s.length, p.length);

    byte[] out = new byte[n];
    byte[] b = new byte[v];
    for (int off = 0; off < n; off += u) {
      h.update(d);
      h.update(in);
      byte[] a = h.digest();
      for (int r = 1; r < iterations; r++)
        a = h.digest(a);
      System.arraycopy(a, 0, out, off, Math.min(u, n - off));
      if (off + u >= n)
        break;
      for (int j = 0; j < v; j++)
        b[j] = a[j % u];
      // each v-byte block of I becomes (I_j + B + 1) mod 2^(8v)
      for (int k = 0; k < in.length; k += v) {
        int carry = 1;
        for (int j = v - 1; j >= 0; j--) {
          int x = (in[k + j] & 0xff) + (b[j] & 0xff) + carry;
          in[k + j] = (byte) x;
          carry = x >>> 8;
        }
      }
    }
    return out;
  }

  /** Repeats <code>data</code> to the next multiple of v bytes (empty stays empty). */
  private static byte[] fill(byte[] data, int v) {
    if (data == null || data.length == 0)
      return new byte[0];
    byte[] r = new byte[v * ((data.length + v - 1) / v)];
    for (int i = 0; i < r.length; i++)
      r[i] = data[i % data.length];
    return r;
  }

  /** The password as a big-endian BMPString followed by two zero bytes. */
  static byte[] bmpPassword(String password) {
    byte[] r = new byte[2 * password.length() + 2];
    for (int i = 0; i < password.length(); i++) {
      char c = password.charAt(i);
      r[2 * i] = (byte) (c >> 8);
      r[2 * i + 1] = (byte) c;
    }
    return r;
  }
}
