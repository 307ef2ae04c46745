package com.ixvetro.cert;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: reads PEM test data from the class path.
 */
public class TestPEM {

  /** The DER of the first PEM block of the given type (e.g. "CERTIFICATE") in a resource. */
  public static byte[] der(String resource, String type) throws Exception {
    String text;
    try (InputStream in = TestPEM.class.getResourceAsStream(resource)) {
      text = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
    }
    String begin = "-----BEGIN " + type + "-----";
    int start = text.indexOf(begin) + begin.length();
    return Utils.fromBase64(text.substring(start, text.indexOf("-----END " + type + "-----")));
  }

  /** The certificate in a resource. */
  public static X509 cert(String resource) throws Exception {
    return new X509(der(resource, "CERTIFICATE"));
  }

  /** The unencrypted PKCS #8 private key in a resource. */
  public static PrivateKey privateKey(String resource) throws Exception {
    return CryptoUtils.inputPrivateKey(
        new UnsyncByteArrayInputStream(der(resource, "PRIVATE KEY")));
  }
}
