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
 * Delta CRL indicator: the number of the base CRL that a delta CRL updates,
 * <code>BaseCRLNumber ::= CRLNumber</code>.
 */
public class DeltaCRLIndicatorExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_deltaCRLIndicator;

  private BigInteger baseCRLNumber = null;

  /**
   * An empty extension, with no value yet.
   */
  public DeltaCRLIndicatorExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public DeltaCRLIndicatorExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A critical (as RFC 5280 requires) extension with the given number.
   */
  public DeltaCRLIndicatorExtension(BigInteger baseCRLNumber) {
    this(baseCRLNumber, true);
  }

  /**
   * An extension with the given number and criticality.
   */
  public DeltaCRLIndicatorExtension(BigInteger baseCRLNumber, boolean critical) {
    super(TYPE, critical);
    this.baseCRLNumber = baseCRLNumber;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      // The value is a bare INTEGER.
      baseCRLNumber = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the number.
   */
  public BigInteger getBaseCRLNumber() {
    if (!isDecoded) decodeValue();
    return baseCRLNumber;
  }

  private byte[] toByteArray() {
    byte[] encoding = Utils.toBytes(new ASN1Integer(baseCRLNumber));
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and number as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "DeltaCRLIndicatorExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + baseCRLNumber + "}";
  }
}
