/*
 * Checks that an SPKAC built from a key pair and a challenge encodes to base64 and parses back to
 * the same public key and challenge. It also checks that one read from an openssl resource is
 * accepted only with the matching challenge and an unaltered signature.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** SPKAC. */
public class SPKACTest {

  /** The base64 SPKAC written by openssl spkac -key rsa1024 -challenge hello (md5WithRSA). */
  static String openssl() throws Exception {
    try (InputStream in = SPKACTest.class.getResourceAsStream("/req/spkac.txt")) {
      // Drops the six-character label that comes before the base64 value in the resource.
      return new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim().substring(6);
    }
  }

  @Test
  void writesSpkacThatReadsBack() throws Exception {
    KeyPair kp = CertificateRequestTest.keys();
    String b64 = new SPKAC("hello", kp).toBase64();
    assertEquals(kp.getPublic(), new SPKAC("hello", b64).getPublicKey());
    // without an expected challenge the one read is adopted
    SPKAC any = new SPKAC(new UnsyncByteArrayInputStream(Utils.fromBase64(b64)));
    assertEquals("hello", any.getChallenge());
  }

  @Test
  void readsOpensslSpkacAndRejectsWrongChallengeOrSignature() throws Exception {
    String b64 = openssl();
    assertEquals(CertificateRequestTest.keys().getPublic(),
        new SPKAC("hello", b64).getPublicKey());
    assertThrows(IOException.class, () -> new SPKAC("hellO", b64));
    byte[] b = Utils.fromBase64(b64);
    // Flipping one bit near the end corrupts the trailing signature, so verification must fail.
    b[b.length - 5] ^= 1;
    assertThrows(IOException.class, () -> new SPKAC("hello", Utils.toBase64(b)));
  }
}
