/*
 * Models one revoked entry of a CRL as a serial number, a revocation date and an optional
 * extension set, read from and written as an ASN.1 sequence. input parses that sequence into the
 * fields and clears the cached encoding, while length and output both go through toASN1Sequence,
 * which builds the encoding once from the fields and then reuses it. Java serialization stores the
 * encoded bytes as a single byte array, and readExternal feeds that array back through input.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * A <code>RevokedCertificate</code> specifies a certificate that has been
 * revoked within a certificate revocation list (CRL).
 */

public class RevokedCertificate implements ASN1Object, Externalizable {

  public RevokedCertificate() {
	extensions = null;
	seq = null;
  }

  public RevokedCertificate(InputStream in) throws IOException {
	this();
	input(in);
  }

  public RevokedCertificate(BigInteger serialNo, Date revocationDate) {
	this();
	this.serialNo = serialNo;
	this.revocationDate = revocationDate;
  }

  public RevokedCertificate(BigInteger serialNo, Date revocationDate, X509ExtensionSet e) {
	this(serialNo, revocationDate);
	// A null or empty set leaves extensions null, so the extension getters return null rather than
	// an empty result and the encoding carries no extensions element.
	if(e != null && e.size() > 0)
	  extensions = e;
  }

  public RevokedCertificate(BigInteger serialNo, Date revocationDate, Vector e) {
	this(serialNo, revocationDate);
	if(e != null && e.size() > 0)
	  extensions = new X509ExtensionSet(e);
  }

  public void addExtension(X509Extension e) {
	if(extensions == null)
	  extensions = new X509ExtensionSet();
	extensions.addExtension(e);
  }

  public Enumeration extensionTypes() {
	return extensions != null ? extensions.types() : null;
  }

  public X509Extension getExtension(ASN1ObjectID typeID) {
	return extensions != null ? extensions.getExtension(typeID) : null;
  }

  public X509ExtensionSet getExtensionSet() {
	return extensions;
  }

  public Vector getExtensions() {
	return extensions != null ? extensions.getExtensions() : null;
  }

  public Date getRevocationDate() {
	return revocationDate;
  }

  public BigInteger getSerialNo() {
	return serialNo;
  }

  public void input(InputStream in) throws IOException {
	// Clears the cached sequence first, so a later output encodes the newly parsed values rather
	// than an earlier encoding.
	reset();
	ASN1ConstructedInputStream data = new ASN1SequenceInputStream(in);
	serialNo = new ASN1Integer(data).getValue();
	revocationDate = new ASN1Date(data).getValue();	
	// Extensions are optional: a sequence holding only the serial number and the date leaves
	// extensions null.
	if(data.hasMoreData())
	  extensions = new X509ExtensionSet(data);
	else
	  extensions = null;
	data.terminate();
  }

  public int length() {
	return toASN1Sequence().length();
  }

  public void output(OutputStream out) throws IOException {
	toASN1Sequence().output(out);
  }

  /**
   * Set this object to the serialized object specified by <code>in</code>.
   * @see java.io.Externalizable#readExternal(ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	byte[] data;
	try {
	  // A stream object that is not a byte array surfaces as InvalidInputException rather than
	  // ClassCastException.
	  data = (byte[]) in.readObject();
	} catch (ClassCastException e) {
	  throw new InvalidInputException(e);
	}
	input(new UnsyncByteArrayInputStream(data));
  }

//----------------------------------------------------------------------

  private void reset() {
	seq = null;
  }

  private ASN1Sequence toASN1Sequence() {
	// Built only while seq is null; once built, the same sequence serves every later length and
	// output call.
	if(seq == null) {
	  seq = new ASN1Sequence();
	  seq.addElement(new ASN1Integer(getSerialNo()));
	  seq.addElement(new ASN1Date(getRevocationDate()));
	  // An extension set of size zero is left out of the encoding, matching how the constructors
	  // treat an empty set.
	  if(extensions != null && extensions.size() > 0)
		seq.addElement(extensions);
	}
	return seq;
  }

  public String toString() {
	String s = "serialNo = " + serialNo + ", revocationDate = " + revocationDate;
	if(extensions != null && extensions.size() > 0)
	  s += ", extensions = " + extensions;
	return s;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
	// Writes the whole object as one byte array, the form that readExternal reads back and parses
	// with input.
	out.writeObject(Utils.toBytes(this));
  }

  private Date revocationDate;

  private BigInteger serialNo;

  private X509ExtensionSet extensions;

  private ASN1Sequence seq;

}
