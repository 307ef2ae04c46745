package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the contents of a SEQUENCE (including one retagged to 16 by its parent).
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

  /**
   * Opens the next element of <code>in</code>, which must be a SEQUENCE.
   */
  public ASN1SequenceInputStream(InputStream in) throws IOException {
    super(in, ASN1Utils.UNIVERSAL, 16);
  }
}
