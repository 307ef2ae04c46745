package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An element kept as its DER bytes (used for the NULL parameters of algorithm identifiers).
 */
final class RawDER implements ASN1Object {

  /** The DER NULL. */
  static final RawDER NULL = new RawDER(new byte[] { 5, 0 });

  private final byte[] der;

  RawDER(byte[] der) {
    this.der = der;
  }

  public int length() {
    return der.length;
  }

  public void output(OutputStream out) throws IOException {
    out.write(der);
  }
}
