package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Basic constraints: whether the subject is a CA, and the optional path length constraint.
 * <pre>
 * BasicConstraints ::= SEQUENCE {
 *   cA                 BOOLEAN DEFAULT FALSE,
 *   pathLenConstraint  INTEGER (0..MAX) OPTIONAL }
 * </pre>
 */
public class BasicConstraintsExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;

  private boolean cA = false;
  /** Null when the constraint is absent. */
  private BigInteger pathLen = null;

  /**
   * An empty extension, with no value yet.
   */
  public BasicConstraintsExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public BasicConstraintsExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A critical extension (RFC 5280 requires it critical in CA certificates); a null
   * <code>pathLen</code> leaves the constraint out.
   */
  public BasicConstraintsExtension(boolean cA, BigInteger pathLen) {
    this(cA, pathLen, true);
  }

  /**
   * An extension with the given flag, path length constraint (or null) and criticality.
   */
  public BasicConstraintsExtension(boolean cA, BigInteger pathLen, boolean critical) {
    super(TYPE, critical);
    this.cA = cA;
    this.pathLen = pathLen;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      UnsyncByteArrayInputStream data = new UnsyncByteArrayInputStream(getValue());
      ASN1ConstructedInputStream in = new ASN1SequenceInputStream(data);
      // Both fields are optional: BOOLEAN (1) then INTEGER (2).
      if (in.hasMoreData() && in.getCurrentTag() == 1) {
        cA = ASN1Boolean.inputValue(in);
      } else {
        cA = false;
      }
      if (in.hasMoreData() && in.getCurrentTag() == 2) {
        pathLen = ASN1Integer.inputValue(in);
      } else {
        pathLen = null;
      }
      in.terminate();
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns true if the subject is a CA.
   */
  public boolean getCA() {
    if (!isDecoded) decodeValue();
    return cA;
  }

  /**
   * Returns the path length constraint, or null if there is none.
   */
  public BigInteger getPathLenConstraint() {
    if (!isDecoded) decodeValue();
    return pathLen;
  }

  private byte[] toByteArray() {
    ASN1Sequence seq = new ASN1Sequence();
    // cA is written only when TRUE, since DER leaves out the DEFAULT.
    if (cA) {
      seq.addElement(new ASN1Boolean(true));
    }
    if (pathLen != null) {
      seq.addElement(new ASN1Integer(pathLen));
    }
    byte[] encoding = Utils.toBytes(seq);
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and value as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "basicConstraintsExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = [cA = " + cA
      + (pathLen != null ? ", pathLenConstraint = " + pathLen : "") + "]}";
  }
}
