package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Authority information access: how to reach services of the issuer, see
 * {@link AuthorityInfoAccess}.
 */
public class AuthorityInfoAccessExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_pe_authorityInfoAccess;

  private AuthorityInfoAccess access = null;

  /**
   * An empty extension, with no value yet.
   */
  public AuthorityInfoAccessExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public AuthorityInfoAccessExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A non-critical extension with the given access descriptions.
   */
  public AuthorityInfoAccessExtension(AuthorityInfoAccess access) {
    this(access, false);
  }

  /**
   * An extension with the given access descriptions and criticality.
   */
  public AuthorityInfoAccessExtension(AuthorityInfoAccess access, boolean critical) {
    super(TYPE, critical);
    this.access = access;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      access = new AuthorityInfoAccess(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the access descriptions.
   */
  public AuthorityInfoAccess getAuthorityInfoAccess() {
    if (!isDecoded) decodeValue();
    return access;
  }

  private byte[] toByteArray() {
    // Encoded once here; later changes to the AuthorityInfoAccess are not written.
    byte[] encoding = Utils.toBytes(access);
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and access descriptions as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "authorityInfoAccessExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + access + "}";
  }
}
