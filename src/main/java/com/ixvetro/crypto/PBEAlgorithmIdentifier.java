package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Identifier of a password-based encryption algorithm, with its parameters
 * SEQUENCE { salt OCTET STRING, iterationCount INTEGER } (PKCS #5 PBEParameter and
 * PKCS #12 pkcs-12PbeParams have this same form).
 */
public class PBEAlgorithmIdentifier extends AlgorithmIdentifier {

  /** pbeWithMD2AndDES-CBC, 1.2.840.113549.1.5.1 (PKCS #5 v1.5). */
  public static final ASN1ObjectID pbeWithMD2AndDES_CBC = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 1);

  /** pbeWithMD5AndDES-CBC, 1.2.840.113549.1.5.3 (PKCS #5 v1.5). */
  public static final ASN1ObjectID pbeWithMD5AndDES_CBC = new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);

  /**
   * pkcs-12PbeIds, 1.2.840.113549.1.12.1; its arcs 1 to 6 are RC4-128, RC4-40, 3-key DESede,
   * 2-key DESede, RC2-128 and RC2-40, each with SHA-1.
   */
  public static final ASN1ObjectID pkcs12PBEids = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1);

  /** Salt length of identifiers made from a bare OID. */
  static final int SALT_LENGTH = 8;

  /** Iteration count of identifiers made from a bare OID. */
  static final int ITERATIONS = 2048;

  private byte[] salt;
  private int iterations;

  /**
   * Makes an identifier for <code>oid</code> with a fresh random 8-byte salt and an iteration
   * count of 2048.
   */
  public PBEAlgorithmIdentifier(ASN1ObjectID oid) {
    this(oid, RandomBitsSource.getDefault().randomBytes(new byte[SALT_LENGTH]), ITERATIONS);
  }

  private PBEAlgorithmIdentifier(ASN1ObjectID oid, byte[] salt, int iterations) {
    super(oid, params(salt, iterations));
    this.salt = salt;
    this.iterations = iterations;
  }

  /**
   * Reads an AlgorithmIdentifier and keeps its salt and iteration count. Parameters that do not
   * have the salt and iteration form are kept as read, and PBE.getInstance rejects them.
   */
  public PBEAlgorithmIdentifier(InputStream in) throws IOException {
    super(in);
    ASN1Object p = getParameters();
    if (p instanceof ASN1Sequence) {
      try {
        ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(Utils.toStream(p));
        byte[] s = ASN1OctetString.inputValue(sin);
        if (!sin.hasMoreData())
          return;
        int n = ASN1Integer.inputValue(sin).intValue();
        if (sin.hasMoreData())
          return;
        salt = s;
        iterations = n;
      } catch (IOException e) {
        // Parameters of another form (for example PBES2) are left to PBE.getInstance.
      }
    }
  }

  private static ASN1Sequence params(byte[] salt, int iterations) {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1OctetString(salt));
    seq.addElement(new ASN1Integer(iterations));
    return seq;
  }

  /** The salt, or null when the parameters are not salt and iteration count. */
  byte[] getSalt() {
    return salt;
  }

  /** The iteration count. */
  int getIterations() {
    return iterations;
  }
}
