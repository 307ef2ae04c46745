package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
 * An X.509 certificate revocation list, read from DER:
 * <pre>
 * CertificateList ::= SEQUENCE {
 *   tbsCertList          TBSCertList,
 *   signatureAlgorithm   AlgorithmIdentifier,
 *   signatureValue       BIT STRING }
 * TBSCertList ::= SEQUENCE {
 *   version              Version OPTIONAL,
 *   signature            AlgorithmIdentifier,
 *   issuer               Name,
 *   thisUpdate           Time,
 *   nextUpdate           Time OPTIONAL,
 *   revokedCertificates  SEQUENCE OF RevokedCertificate OPTIONAL,
 *   crlExtensions        [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * The encoding read is kept, so output gives back the same bytes.
 */
public class CRL implements ASN1Object {

  /** The whole CertificateList as read. */
  private ASN1Sequence contents;

  private X500Name issuer;
  private Date thisUpdate;
  private Date nextUpdate;
  /** RevokedCertificate entries in input order. */
  private Vector revoked = new Vector();
  private X509ExtensionSet extensions;
  private AlgorithmIdentifier sigAlgID;

  /**
   * Reads a DER CRL from the stream.
   */
  public CRL(InputStream in) throws IOException {
    contents = new ASN1Sequence(in);

    ASN1ConstructedInputStream seqIn =
      new ASN1SequenceInputStream(Utils.toStream(contents));
    ASN1ConstructedInputStream tbsIn = new ASN1SequenceInputStream(seqIn);

    // version: universal tag 2 (INTEGER), present for v2 lists
    if (tbsIn.getCurrentTag() == 2) {
      ASN1Integer.inputValue(tbsIn);
    }
    AlgorithmIdentifier innerAlgID = new AlgorithmIdentifier(tbsIn);
    issuer = new X500Name(tbsIn);
    thisUpdate = ASN1Date.inputValue(tbsIn);
    // universal tags 23 (UTCTime) and 24 (GeneralizedTime)
    int tag = tbsIn.getCurrentTag();
    if (tag == 23 || tag == 24) {
      nextUpdate = ASN1Date.inputValue(tbsIn);
    }
    // universal tag 16 (SEQUENCE)
    if (tbsIn.getCurrentTag() == 16) {
      ASN1ConstructedInputStream listIn = new ASN1SequenceInputStream(tbsIn);
      while (listIn.hasMoreData()) {
        revoked.addElement(new RevokedCertificate(listIn));
      }
      listIn.terminate();
    }
    // context tag [0]
    if (tbsIn.getCurrentTag() == 0) {
      ASN1ConstructedInputStream extIn = new ASN1ConstructedInputStream(tbsIn, 0);
      extensions = new X509ExtensionSet(extIn);
      extIn.terminate();
    }
    tbsIn.terminate();

    sigAlgID = new AlgorithmIdentifier(seqIn);
    if (!innerAlgID.equals(sigAlgID)) {
      throw new IOException("Inconsistent signature algorithm IDs");
    }
    // signatureValue: read to check the structure; the signature is not verified here
    ASN1BitString.inputValue(seqIn);
    seqIn.terminate();
  }

  /**
   * Returns the issuer of the list.
   */
  public X500Name getIssuer() {
    return issuer;
  }

  /**
   * Returns true if the list names a certificate with this serial number.
   */
  public boolean isRevoked(BigInteger serialNo) {
    for (int i = 0, n = revoked.size(); i < n; i++) {
      if (((RevokedCertificate) revoked.elementAt(i)).getSerialNo().equals(serialNo)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the length of the DER encoding.
   */
  public int length() {
    return contents.length();
  }

  /**
   * Writes the DER encoding, the bytes that were read.
   */
  public void output(OutputStream out) throws IOException {
    contents.output(out);
  }

  /**
   * Returns the issuer, dates, revoked entries and extensions as text.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("{ issuer = " + issuer
                                       + ", thisUpdate = " + thisUpdate);
    if (nextUpdate != null) {
      sb.append(", nextUpdate = " + nextUpdate);
    }
    sb.append(", revoked = {");
    for (int i = 0, n = revoked.size(); i < n; i++) {
      if (i > 0) sb.append(", ");
      sb.append("{" + revoked.elementAt(i) + "}");
    }
    sb.append("}");
    if (extensions != null) {
      sb.append(", extensions = " + extensions);
    }
    sb.append(", sigAlgOID = " + sigAlgID.getOID().toStringCompact() + " }");
    return sb.toString();
  }
}
