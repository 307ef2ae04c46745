package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of a SET (including one retagged to 17 by its parent).
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

  /**
   * Opens the next element of <code>in</code>, which must be a SET.
   */
  public ASN1SetInputStream(InputStream in) throws IOException {
    super(in, ASN1Utils.UNIVERSAL, 17);
  }
}
