package com.ixvetro.cert;

import com.ixvetro.crypto.PublicKey;

import java.io.Externalizable;

/**
 * Base of the certificate classes: a holder bound to a public key. Subclasses give the encoding
 * and the readExternal / writeExternal of {@link Externalizable}.
 */
public abstract class Certificate implements Externalizable {

  /**
   * The subject of the certificate (an {@link X500Name} for X.509).
   */
  protected Entity holder;

  /**
   * The public key of the subject.
   */
  protected PublicKey key;
}
