import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.KeyPairPKCS12;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Vector;

/**
 * The library's example: issues a CA certificate and, from a PKCS #10 request, an end-entity
 * certificate, then keeps both with the end-entity key in a password-protected PKCS #12 file.
 */
public class Example {

  /** Makes an RSA key pair with the JDK and reads it in with CryptoUtils. */
  static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    java.security.KeyPair jdk = gen.generateKeyPair();
    return new KeyPair(
        CryptoUtils.inputSPKI(new ByteArrayInputStream(jdk.getPublic().getEncoded())),
        CryptoUtils.inputPrivateKey(new ByteArrayInputStream(jdk.getPrivate().getEncoded())));
  }

  public static void main(String[] args) throws Exception {
    KeyPair caKeys = newKeyPair();
    KeyPair eeKeys = newKeyPair();
    System.out.println("Made two RSA key pairs: " + caKeys.getPrivate() + ", " + eeKeys.getPrivate());

    // A self-signed CA certificate, valid for ten years.
    X500Name caName = new X500Name("CN=Example CA, O=Example, C=DE");
    X509 ca = new X509(caName, caKeys.getPublic(), caName, caKeys.getPrivate(),
                       BigInteger.ONE, 3650);
    ca.addExtension(new BasicConstraintsExtension(true, null));
    ca.addExtension(new KeyUsageExtension(new int[] {
        KeyUsageExtension.KEY_CERT_SIGN, KeyUsageExtension.CRL_SIGN }, true));
    ca.sign();
    System.out.println("Issued CA certificate: " + ca.getSubject());

    // A PKCS #10 request for the end entity, written and read back (its signature is checked).
    X500Name eeName = new X500Name("CN=Alice, O=Example, C=DE");
    ByteArrayOutputStream reqOut = new ByteArrayOutputStream();
    new CertificateRequest(eeName, eeKeys).output(reqOut);
    CertificateRequest request = new CertificateRequest(reqOut.toByteArray());
    System.out.println("Read PKCS #10 request for: " + request.getSubject());

    X509 ee = new X509(request, ca, caKeys.getPrivate(), BigInteger.valueOf(2), 365);
    ee.setIssuerCertificate(ca);
    System.out.println("Issued end-entity certificate: " + ee.getSubject()
                       + ", verifies against the CA: " + ee.verify());

    // The end-entity key and the chain in a PKCS #12 file, certificates under 3-key DESede.
    String password = "example password";
    Vector chain = new Vector();
    chain.addElement(ee);
    chain.addElement(ca);
    File file = File.createTempFile("example", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      new KeyPairPKCS12(password, new PrivateKeyPKCS8(eeKeys.getPrivate()), chain, 3, "alice")
          .output(out);
    }
    System.out.println("Wrote PKCS #12 file: " + file + " (" + file.length() + " bytes)");

    try (InputStream in = new FileInputStream(file)) {
      KeyPairPKCS12 p12 = new KeyPairPKCS12(password, in);
      System.out.println("Read it back; MAC verifies: " + p12.verify()
                         + ", key matches: " + p12.getPrivateKey().equals(eeKeys.getPrivate()));
      Vector certs = p12.getCertificateChain();
      for (int i = 0; i < certs.size(); i++) {
        System.out.println("  chain[" + i + "]: " + ((X509) certs.elementAt(i)).getSubject());
      }
    }
  }
}
