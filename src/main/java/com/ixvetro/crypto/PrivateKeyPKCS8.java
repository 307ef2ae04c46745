package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A private key as a PKCS #8 EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm
 * AlgorithmIdentifier, encryptedData OCTET STRING }.
 *
 * <p>Built from a key, it is encrypted with pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS #12 id 3,
 * fresh salt, 2048 iterations) under the password set, and cannot be encoded before a password
 * is set. Read from input, it keeps the bytes read. {@link #getKey} hands out the key only if
 * {@link #assertAllowExport} allows it, which this class never does: subclasses that may export
 * keys override it.
 */
public class PrivateKeyPKCS8 {

  private PrivateKey key;
  private ASN1Sequence contents;
  private String password;

  /**
   * Wraps a private key; set a password before encoding it.
   */
  public PrivateKeyPKCS8(PrivateKey key) {
    if (key == null)
      throw new IllegalArgumentException("No private key");
    this.key = key;
  }

  /**
   * Takes an EncryptedPrivateKeyInfo already decoded.
   */
  public PrivateKeyPKCS8(ASN1Sequence input) throws IOException {
    if (input.size() != 2 || !(input.elementAt(0) instanceof ASN1Sequence)
        || !(input.elementAt(1) instanceof ASN1OctetString))
      throw new ASN1FormatException("Not an EncryptedPrivateKeyInfo");
    contents = input;
  }

  /**
   * Reads an EncryptedPrivateKeyInfo.
   */
  public PrivateKeyPKCS8(InputStream input) throws IOException {
    this(new ASN1Sequence(input));
  }

  /**
   * Returns the DER encoding of the EncryptedPrivateKeyInfo.
   *
   * @throws StreamableOutputException if the key must be encrypted and no password is set
   */
  public byte[] getEncoded() {
    return Utils.toBytes(getContents());
  }

  /**
   * Returns the EncryptedPrivateKeyInfo SEQUENCE.
   *
   * @throws StreamableOutputException if the key must be encrypted and no password is set
   */
  public ASN1Object getContents() {
    if (contents == null) {
      if (password == null)
        throw new StreamableOutputException("A password is needed to encrypt the private key");
      try {
        PBE pbe = PBE.getInstance(new PBEAlgorithmIdentifier(
            new ASN1ObjectID(PBEAlgorithmIdentifier.pkcs12PBEids, 3)));
        byte[] encrypted = pbe.encrypt(password, key.getEncoded());
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(pbe.getAlgID());
        seq.addElement(new ASN1OctetString(encrypted));
        contents = seq;
      } catch (AlgorithmIdentifierException e) {
        throw new StreamableOutputException(e.toString());
      } catch (CipherException e) {
        throw new StreamableOutputException(e.toString());
      }
    }
    return contents;
  }

  /**
   * Sets the password that encrypts the key (when built from a key, a new password means a new
   * encryption) or decrypts it (when read).
   */
  public void setPassword(String password) {
    if (key != null && (password == null ? this.password != null
                        : !password.equals(this.password)))
      contents = null;
    this.password = password;
  }

  /**
   * Returns the private key, decrypted with the password set when it was read.
   *
   * @throws SecurityException if this object does not allow export (see
   *     {@link #assertAllowExport})
   * @throws StreamableInputException if no password is set, or it is wrong, or the data is
   *     corrupt
   */
  public PrivateKey getKey() {
    assertAllowExport();
    if (key != null)
      return key;
    if (password == null)
      throw new StreamableInputException("A password is needed to decrypt the private key");
    try {
      AlgorithmIdentifier alg = new PBEAlgorithmIdentifier(Utils.toStream(contents.elementAt(0)));
      byte[] data = ((ASN1OctetString) contents.elementAt(1)).getValue();
      byte[] plain = PBE.getInstance(alg).decrypt(password, data);
      return CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(plain));
    } catch (IOException e) {
      throw new StreamableInputException(
          "Cannot decrypt the private key, wrong password or corrupt data: " + e);
    } catch (AlgorithmIdentifierException e) {
      throw new StreamableInputException("Cannot decrypt the private key: " + e);
    } catch (CipherException e) {
      throw new StreamableInputException("Cannot decrypt the private key: " + e);
    }
  }

  /**
   * Called by {@link #getKey} before it hands out key material. This class refuses by
   * throwing SecurityException; a subclass that may export keys overrides it to return.
   */
  protected void assertAllowExport() {
    throw new SecurityException("This PKCS #8 object does not allow export of its private key");
  }

  /**
   * Describes the key without revealing it.
   */
  public String toString() {
    if (key != null)
      return "PKCS #8 " + key;
    ASN1Sequence alg = (ASN1Sequence) contents.elementAt(0);
    ASN1Object oid = alg.size() > 0 ? alg.elementAt(0) : null;
    return "PKCS #8 encrypted private key, algorithm "
        + (oid instanceof ASN1ObjectID ? ((ASN1ObjectID) oid).toStringCompact() : "?");
  }
}
