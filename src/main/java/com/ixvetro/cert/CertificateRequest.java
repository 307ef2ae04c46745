/*
 * Builds, signs, encodes and parses a certificate request. The request holds a request-info
 * sequence (version 0, subject name, public key info, [0] attributes), a signature algorithm and a
 * signature bit string. When building, constructors and setters store fields, and toASN1Sequence
 * calls getSigBytes, which signs on demand. sign assembles certReqInfo through getCertReqInfo and
 * signs its DER bytes with the private key. When parsing, input keeps the received info sequence,
 * decodes the fields from it and checks the signature against it. Every mutator calls resetAll to
 * clear the cached certReqInfo, sigBytes and contents, so the next output re-signs.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Vector;

public class CertificateRequest implements ASN1Object, Externalizable {

  private X500Name subject;
  private PublicKey pubKey;
  private AttributeSet attributes;
  /**
   * When true and no attributes were added, the info sequence omits the [0] element entirely
   * instead of writing it empty.
   */
  private boolean useWrongFormat;
  /**
   * Used only by sign. input never sets it, so a parsed request needs setPrivateKey before it can
   * be signed again after a change.
   */
  private PrivateKey privKey;

  /**
   * Cached request info, either built from the fields by getCertReqInfo or taken from parsed
   * input. It is cleared by resetAll, and its DER bytes are what gets signed and verified.
   */
  private ASN1Sequence certReqInfo;
  private AlgorithmIdentifier sigAlgID;
  private byte[] sigBytes;
  /**
   * Cached full encoding; sign clears it through reset so the next build picks up the new
   * signature.
   */
  private ASN1Sequence contents = null;

  /**
   * Creates an empty CertificateRequest.
   *
   */
  public CertificateRequest() { }


  public CertificateRequest(X500Name subj, KeyPair keys) {
    this(subj, keys, false);
  }

  /**
   * Nothing is encoded or signed here; signing happens lazily on the first getSigBytes, length or
   * output call.
   */
  public CertificateRequest(X500Name subj, KeyPair keys,
                            boolean oldFormat) {
    subject = subj;
    pubKey = keys.getPublic();
    privKey = keys.getPrivate();
    useWrongFormat = oldFormat;
  }

  /** 
   * Create a CertificateRequest object by reading
   * DER from 'is'.
   *
   * @see #input
   */
  public CertificateRequest(InputStream is) throws IOException
    {
    input(is);
  }

  /**
   * Create a CertificateRequest from DER in 'contents'.
   *
   * @see #input(java.io.InputStream)
   */
  public CertificateRequest(byte[] contents)
    throws IOException
  {
    this(new UnsyncByteArrayInputStream(contents));
  }

  public Attribute addAttribute(ASN1ObjectID oid, ASN1Object o) {
    return addAttribute(new Attribute(oid, o));
  }

  /**
   * Clears the cached info and signature first, because the attributes are part of the signed
   * data.
   */
  public Attribute addAttribute(Attribute attr) {
    resetAll();
    if (attributes == null) {
      attributes = new AttributeSet();
    }
    return attributes.addAttribute(attr);
  } 

  /**
   * Looks up ext's type in the current set before adding and returns that lookup's result.
   * getExtensions decodes a fresh set from the attribute, so the changed set must be stored back
   * with setExtensions.
   */
  public X509Extension addExtension(X509Extension ext) {
    X509ExtensionSet ext_set = getExtensions();
    if (ext_set == null) {
      ext_set = new X509ExtensionSet();
    }
    X509Extension ext_ret = ext_set.getExtension(ext.getType());
    ext_set.addExtension(ext);
    setExtensions(ext_set);
    return ext_ret;
  }

  public Attribute getAttribute(ASN1ObjectID oid) {
    if (attributes != null) {
      return attributes.getAttribute(oid);
    }
    return null;
  }

  public AttributeSet getAttributes() {
    return attributes;
  }

  /**
   * Builds the info only when nothing is cached, so after input the received sequence is reused
   * rather than rebuilt from the fields.
   */
  private ASN1Sequence getCertReqInfo() {

    if (certReqInfo == null) {
      certReqInfo = new ASN1Sequence();
      // Version 0; input rejects any other version.
      certReqInfo.addElement(new ASN1Integer(0L));
      certReqInfo.addElement(subject);
      certReqInfo.addElement
        (CryptoUtils.subjectPublicKeyInfo(pubKey));
      if (attributes != null) {
        certReqInfo.addElement
          (new ASN1GenericConstructed(attributes.toASN1Set().elements(),
                                      0));
      } else if (!useWrongFormat) {
        // null attributes not allowed in standard
        // specifies present but empty
        certReqInfo.addElement
          (new ASN1GenericConstructed(new Vector(),0));
      }
    }
    return certReqInfo;
  }

  /**
   * Decodes the first value of the extensionRequest attribute into a new set, so changes to the
   * returned set do not reach this request. An IOException while decoding becomes a
   * RuntimeException.
   */
  public X509ExtensionSet getExtensions() {
    Attribute a = null;
    if ((a = getAttribute(PKIX.extensionRequest)) != null) {
      try {
        return new X509ExtensionSet(Utils.toStream
                                    ((ASN1Object)a.getValues().
                                     elementAt(0)));
      }
      catch(IOException e) {
        throw new RuntimeException(e.toString());
      }
    }
    return null;
  }
    
  public PublicKey getPublicKey() {
    return pubKey;
  }

  public byte[] getSigBytes()
    throws SignatureException
  {
    if (sigBytes == null) {
      sign();
    }
    return sigBytes;
  }

  public X500Name getSubject() {
    return subject;
  }

  public boolean getUseWrongFormat() {
    return useWrongFormat;
  }


  /**
   * Resets first, so no cached encoding or signature from earlier state survives the parse.
   */
  public void input(InputStream is) throws IOException {
    resetAll();

    ASN1ConstructedInputStream cis = 
      new ASN1SequenceInputStream(is);
    // Kept as a parsed sequence so the signature can be checked against these elements. The fields
    // are decoded from it in a second pass below.
    certReqInfo = new ASN1Sequence(cis);
    sigAlgID = new AlgorithmIdentifier(cis);
    sigBytes = ASN1BitString.inputValue(cis);
    cis.terminate();

    // open certReqInfo
    cis = new ASN1SequenceInputStream(Utils.toStream(certReqInfo));
    int ver = ASN1Integer.inputValue(cis).intValue();
    if (ver != 0) {
      throw new ASN1FormatException
        ("Expected version 0, got " + ver);
    }
    subject = new X500Name(cis);
    pubKey = CryptoUtils.inputSPKI(cis);
    // Attributes are optional on input; a request without a [0] element leaves attributes null.
    if (cis.hasMoreData()) {
      // XXX handle recognized explicit / implicit attrs
      int tag = cis.getCurrentTag();
      if (tag != 0) {
        throw new ASN1FormatException
          ("Expected tag 0, got "
           + cis.getCurrentTag());
      }
      // read the [0] IMPLICIT attributes as a SET (universal tag 17)
      cis.setCurrentTag(17);
      attributes = new AttributeSet(cis);
    }
    cis.terminate();

    // A signature that does not verify makes the parse fail with IOException, and algorithm or key
    // errors during the check are also reported as IOException.
    try {
      if (!verifySignature())
        throw new IOException("Invalid signature");
    }
    catch(AuthenticationException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Returns 0 instead of throwing when signing fails.
   */
  public int length() {
    try {
      return toASN1Sequence().length();
    }
    catch(SignatureException e) {
      return 0;
    }
  }

  public void output(OutputStream os) 
    throws IOException
  {
    try {
      toASN1Sequence().output(os);
    }
    catch(SignatureException e) {
      throw new OutputGenerationException
        (e.toString());
    }
  }

  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    byte[] b = null;
    try {
      b = (byte[])in.readObject();
    }
    catch(ClassCastException e) {
      throw new InvalidInputException
        (e);
    }
    input(new UnsyncByteArrayInputStream
      (b));
  }

  /**
   * Drops only the full encoding; resetAll also drops the info and the signature.
   */
  private void reset() {
    contents = null;
  }
  
  private void resetAll() {
    reset();
    certReqInfo = null;
    sigBytes = null;
  }

  public X509ExtensionSet setExtensions(X509ExtensionSet ext_set)
  {
    Attribute a = null;
    if ((a = addAttribute(PKIX.extensionRequest,
                          ext_set)) != null) {
      try {
        return new X509ExtensionSet(Utils.toStream
                                    ((ASN1Object)a.getValues().
                                     elementAt(0)));
      }
      catch(IOException e) {
        throw new RuntimeException(e.toString());
      }
    }
    return null;
  }

  public void setPrivateKey(PrivateKey privK) {
    setPrivateKey(privK, null);
  }

  /**
   * Passing null makes sign take the algorithm from the Signature chosen for the key. setSigAlgID
   * also clears all caches.
   */
  public void setPrivateKey(PrivateKey privK,
                            AlgorithmIdentifier sigAId) {
    privKey = privK;
    setSigAlgID(sigAId);
  }

  public void setPublicKey(PublicKey pk) {
    pubKey = pk;
    resetAll();
  }

  public void setSigAlgID(AlgorithmIdentifier aid) {
    sigAlgID = aid;
    resetAll();
  }

  public void setSubject(X500Name name) {
    subject = name;
    resetAll();
  }

  public void setUseWrongFormat(boolean tf) {
    useWrongFormat = tf;
    resetAll();
  }

  public void sign() throws SignatureException {
    sign(RandomBitsSource.getDefault());
  }

  /**
   * getCertReqInfo runs first so certReqInfo is non-null before its bytes are handed to the
   * signer.
   */
  public void sign(RandomBitsSource rbs) 
    throws SignatureException
  {
    getCertReqInfo();
    Signature sig = null;
    
    try {
      sig = Signature.getInstance(privKey);
      // An explicit algorithm is applied to the signer. Otherwise the signer's own choice is
      // recorded so toASN1Sequence can write it.
      if (sigAlgID != null) {
        sig.setAlgID(sigAlgID);
      } 
      else {
        sigAlgID = sig.getAlgID();
      }
      sig.setRandomBitsSource(rbs);
      sig.setDocument(Utils.toBytes(certReqInfo));
      sigBytes = sig.sign();
    }
    catch(AlgorithmIdentifierException e) {
      throw new SignatureException
        (e.toString());
    }
    // The new signature invalidates the cached full encoding.
    reset();
  }

  /**
   * Package-private. getSigBytes signs when sigBytes is null, which also builds certReqInfo, so
   * both are set before the sequence is assembled.
   */
  ASN1Sequence toASN1Sequence()
    throws SignatureException
  {
    if (contents == null) {
      getSigBytes();
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(certReqInfo);
      seq.addElement(sigAlgID);
      seq.addElement(new ASN1BitString(sigBytes));
      contents = seq;
    }

    return contents;
  }

  public String toString() {
    return "subject = " + subject + ", pubKey = " + pubKey;
  }

  /**
   * sigAlgID selects the Signature, which checks sigBytes over the DER of certReqInfo with pubKey.
   * Algorithm or key errors become AuthenticationException rather than a false result.
   */
  public boolean verifySignature()
    throws AuthenticationException
  {

    try {
      Signature sig = Signature.getInstance(sigAlgID);
      sig.setPublicKey(pubKey);
      sig.setDocument(Utils.toBytes(certReqInfo));
      sig.setSigBytes(sigBytes);
      return sig.verify();
    }
    catch(AlgorithmIdentifierException e) {
      throw new AuthenticationException
        (e.toString());
    }
    catch(InvalidKeyException e) {
      throw new AuthenticationException
        (e.toString());
    }
  }

  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    out.writeObject(Utils.toBytes(this));
  }

}
