package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reason code of a CRL entry: <code>CRLReason ::= ENUMERATED</code>, see {@link CRLReason}.
 */
public class CRLReasonExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLReason;

  private CRLReason reason = null;

  /**
   * An empty extension, with no value yet.
   */
  public CRLReasonExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public CRLReasonExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A non-critical extension with the given reason.
   */
  public CRLReasonExtension(CRLReason reason) {
    this(reason, false);
  }

  /**
   * An extension with the given reason and criticality.
   */
  public CRLReasonExtension(CRLReason reason, boolean critical) {
    super(TYPE, critical);
    this.reason = reason;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      reason = new CRLReason(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the reason.
   */
  public CRLReason getReason() {
    if (!isDecoded) decodeValue();
    return reason;
  }

  private byte[] toByteArray() {
    byte[] encoding = Utils.toBytes(reason);
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and reason as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "CRLReasonExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + reason + "}";
  }
}
