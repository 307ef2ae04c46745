package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
 */
public class DigestInfo implements ASN1Object {

  private AlgorithmIdentifier digestAlgID;
  private byte[] digest;

  /**
   * Makes a DigestInfo from an algorithm and a digest value.
   */
  public DigestInfo(AlgorithmIdentifier digestAlgID, byte[] digest) {
    this.digestAlgID = digestAlgID;
    this.digest = digest;
  }

  /**
   * Reads a DigestInfo.
   */
  public DigestInfo(InputStream in) throws IOException {
    ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(in);
    digestAlgID = new AlgorithmIdentifier(sin);
    digest = ASN1OctetString.inputValue(sin);
    sin.terminate();
  }

  /**
   * Returns the digest algorithm.
   */
  public AlgorithmIdentifier getDigestAlgID() {
    return digestAlgID;
  }

  /**
   * Returns the digest value.
   */
  public byte[] getDigest() {
    return digest;
  }

  private ASN1Sequence toASN1() {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(digestAlgID);
    seq.addElement(new ASN1OctetString(digest));
    return seq;
  }

  /**
   * Returns the length of the DER encoding.
   */
  public int length() {
    return toASN1().length();
  }

  /**
   * Writes the DER encoding.
   */
  public void output(OutputStream out) throws IOException {
    toASN1().output(out);
  }
}
