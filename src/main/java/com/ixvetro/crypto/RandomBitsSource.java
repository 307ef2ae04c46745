package com.ixvetro.crypto;

import java.security.SecureRandom;

/**
 * A source of random bytes for salts and signatures, backed by the JDK's
 * <code>SecureRandom</code>.
 */
public class RandomBitsSource {

  private static RandomBitsSource defaultSource;

  private SecureRandom random;

  private RandomBitsSource(SecureRandom random) {
    this.random = random;
  }

  /**
   * Returns the shared default source.
   */
  public static synchronized RandomBitsSource getDefault() {
    if (defaultSource == null)
      defaultSource = new RandomBitsSource(new SecureRandom());
    return defaultSource;
  }

  /**
   * Fills <code>buf</code> with random bytes and returns it.
   */
  public byte[] randomBytes(byte[] buf) {
    random.nextBytes(buf);
    return buf;
  }

  /** The JDK generator behind this source. */
  SecureRandom getSecureRandom() {
    return random;
  }
}
