package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * CRL number, the sequence number of a CRL: <code>CRLNumber ::= INTEGER (0..MAX)</code>.
 */
public class CRLNumberExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLNumber;

  private BigInteger crlNumber = null;

  /**
   * An empty extension, with no value yet.
   */
  public CRLNumberExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public CRLNumberExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A non-critical extension with the given number.
   */
  public CRLNumberExtension(BigInteger crlNumber) {
    this(crlNumber, false);
  }

  /**
   * An extension with the given number and criticality.
   */
  public CRLNumberExtension(BigInteger crlNumber, boolean critical) {
    super(TYPE, critical);
    this.crlNumber = crlNumber;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      // The value is a bare INTEGER.
      crlNumber = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the number.
   */
  public BigInteger getCRLNumber() {
    if (!isDecoded) decodeValue();
    return crlNumber;
  }

  private byte[] toByteArray() {
    byte[] encoding = Utils.toBytes(new ASN1Integer(crlNumber));
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and number as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "CRLNumberExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + crlNumber + "}";
  }
}
