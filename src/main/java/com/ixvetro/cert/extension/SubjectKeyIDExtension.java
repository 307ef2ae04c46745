package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Subject key identifier: <code>SubjectKeyIdentifier ::= OCTET STRING</code>.
 */
public class SubjectKeyIDExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

  private byte[] keyID = null;

  /**
   * An empty extension, with no value yet.
   */
  public SubjectKeyIDExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public SubjectKeyIDExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A non-critical extension with the given key identifier.
   */
  public SubjectKeyIDExtension(byte[] keyID) {
    this(keyID, false);
  }

  /**
   * An extension with the given key identifier and criticality.
   */
  public SubjectKeyIDExtension(byte[] keyID, boolean critical) {
    super(TYPE, critical);
    this.keyID = keyID;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      // The value is a bare OCTET STRING.
      keyID = ASN1OctetString.inputValue(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the key identifier bytes.
   */
  public byte[] getKeyID() {
    if (!isDecoded) decodeValue();
    return keyID;
  }

  private byte[] toByteArray() {
    byte[] encoding = Utils.toBytes(new ASN1OctetString(keyID));
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and key identifier (in hex) as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "subjectKeyIDExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + Utils.toHexString(keyID) + "}";
  }
}
