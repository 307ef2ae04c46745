package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Two identifiers are equal when their OIDs and parameters are; absent parameters equal NULL.
 */
public class AlgorithmIdentifier implements ASN1Object {

  private static final byte[] NULL_BYTES = { 5, 0 };

  private ASN1ObjectID oid;
  /** The parameters as read or built; null when absent. */
  private ASN1Object parameters;

  /**
   * Makes an identifier for <code>oid</code>. RSA, OIW and NIST hash algorithms get NULL
   * parameters, as their standards write them; other algorithms get none.
   */
  public AlgorithmIdentifier(ASN1ObjectID oid) {
    this(oid, Algorithms.takesNullParameters(oid) ? RawDER.NULL : null);
  }

  /** Makes an identifier with the given parameters (null for none). */
  AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object parameters) {
    this.oid = oid;
    this.parameters = parameters;
  }

  /**
   * Reads an AlgorithmIdentifier SEQUENCE; the parameters are kept as read.
   */
  public AlgorithmIdentifier(InputStream in) throws IOException {
    ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(in);
    oid = new ASN1ObjectID(sin);
    if (sin.hasMoreData())
      parameters = ASN1Utils.inputASN1Object(sin);
    sin.terminate();
  }

  /**
   * Returns the algorithm OID.
   */
  public ASN1ObjectID getOID() {
    return oid;
  }

  /** The parameters, or null when absent. */
  ASN1Object getParameters() {
    return parameters;
  }

  private byte[] parameterBytes() {
    return parameters == null ? NULL_BYTES : Utils.toBytes(parameters);
  }

  private ASN1Sequence toASN1() {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(oid);
    if (parameters != null)
      seq.addElement(parameters);
    return seq;
  }

  /**
   * True for an AlgorithmIdentifier with the same OID and parameters.
   */
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof AlgorithmIdentifier))
      return false;
    AlgorithmIdentifier a = (AlgorithmIdentifier) o;
    return oid.equals(a.oid) && Arrays.equals(parameterBytes(), a.parameterBytes());
  }

  /**
   * Hash code of the OID.
   */
  public int hashCode() {
    return oid.hashCode();
  }

  /**
   * Returns the OID in dotted form.
   */
  public String toString() {
    return oid.toStringCompact();
  }

  /**
   * Returns the length of the DER encoding.
   */
  public int length() {
    return toASN1().length();
  }

  /**
   * Writes the DER encoding.
   */
  public void output(OutputStream out) throws IOException {
    toASN1().output(out);
  }
}
