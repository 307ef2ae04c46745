/*
 * Models one PKCS#12 SafeContents, stored either as plain PKCS#7 data or encrypted with the
 * password-based cipher named by pbeOID. input decodes the content info, decrypts it when needed
 * using getPassword, and turns each inner sequence into a bag through PKCS12Bag.inputBag; it keeps
 * the parsed sequence as the cached encoding. outputASN1 works in reverse: it encodes the bags,
 * encrypts them when pbeOID is set and caches the result. Setters call reset, which clears this
 * cache and resets the parent PKCS12, so the next output re-encodes and re-encrypts.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PBE;
import com.ixvetro.crypto.PBEAlgorithmIdentifier;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a PKCS&#35;12 SafeContents file or bag structure.
 */
public class PKCS12Safe implements ASN1Object, Externalizable {
    private PKCS12 parent;

    /**
     * Null means the safe is unencrypted; otherwise it picks the PBE algorithm used to decrypt in
     * input and to encrypt in outputASN1.
     */
    private ASN1ObjectID pbeOID;
    private Vector bags;

    private String passwd;

    /**
     * Cached encoding. After input it is the parsed sequence itself, so an unchanged safe is
     * written back as read, without encrypting again.
     */
    private ASN1Sequence contents;

    public PKCS12Safe() { this(null); }

    public PKCS12Safe(PKCS12 parent) {
	this.parent = parent;
	bags = new Vector();
    }

    public PKCS12Safe(PKCS12 parent, int mode) {
	this(parent);

	setMode(mode);
    }

    public PKCS12Safe(PKCS12 parent, ASN1ObjectID pbeOID) {
	this(parent);

	setPBEOID(pbeOID);
    }

    public PKCS12Safe(PKCS12 parent, ASN1Sequence contents) 
	    throws IOException 
    {
	this(parent);

	input(contents);
    }

    public PKCS12Safe(PKCS12 parent, InputStream in)
	    throws IOException
    {
	this(parent);

	input(in);
    }

    public void addBag(PKCS12Bag bag) {
	bags.addElement(bag);
	reset();
    }

    public Vector getBags() {
	return bags;
    }

    /**
     * Maps pbeOID back to the numbers setMode takes: null gives 0, the two DES OIDs give -2 and
     * -1, and any other OID gives its last arc, so setMode(3) followed by getMode() returns 3.
     */
    public int getMode() {
	if (pbeOID == null) return 0;
	if (pbeOID.equals(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC))
	    return -2;
	if (pbeOID.equals(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC))
	    return -1;
	int[] val = pbeOID.getValue();
	return val[val.length-1];
    }

    public ASN1ObjectID getPBEOID() {
	return pbeOID;
    }

    public PKCS5 getPKCS5() {
	return new PKCS5(getMode());
    }

    public String getPassword() {
	// A password set on this safe wins; otherwise the owning PKCS12's password is used, if any.
	return (passwd != null || parent == null) ? passwd : parent.getPassword();
    }

    public void input(ASN1Sequence contents) throws IOException {
	reset();

	ASN1Sequence s, algidcon;
	ASN1Object o;
	ASN1ObjectID oid;
	ASN1GenericConstructed con;
	byte[] bytes = null;
	try {
	    oid = (ASN1ObjectID)contents.elementAt(0);
	    con = (ASN1GenericConstructed)contents.elementAt(1);

	    // ContentType data (pkcs-7 arc 1): the [0] content is an OCTET STRING holding the bag
	    // sequence in the clear.
	    if (oid.equals(ASN1Utils.pkcsID, 7, 1)) {
		pbeOID = null;
		bytes = ((ASN1OctetString)con.elementAt(0)).getValue();
	    }
	    else if (oid.equals(ASN1Utils.pkcsID, 7, 6)) {
		// ContentType encryptedData (pkcs-7 arc 6): [0] holds EncryptedData, whose element 1 is
		// the EncryptedContentInfo, with the algorithm at index 1 and the encrypted bytes at index
		// 2.
		s = (ASN1Sequence)con.elementAt(0);
		s = (ASN1Sequence)s.elementAt(1);

		algidcon = (ASN1Sequence)s.elementAt(1);
		AlgorithmIdentifier algid = new PBEAlgorithmIdentifier(
									Utils.toStream(algidcon));
		pbeOID = algid.getOID();

		o = s.elementAt(2);
		byte[] encrypted = null;
		// The encrypted content is [0] IMPLICIT, so a primitive form is retagged as an OCTET
		// STRING before it is read.
		if (o instanceof ASN1GenericPrimitive) {
		    // tag 4: OCTET STRING
		    o = ((ASN1GenericPrimitive)o).withTag(4);
		    encrypted = ((ASN1OctetString)o).getValue();
		}
		else if (o instanceof ASN1GenericConstructed) {
		    // A constructed form carries the ciphertext in segments that are joined in order;
		    // segments of 3 and 5 bytes give an 8-byte buffer, with the second segment starting at
		    // offset 3.
		    ASN1GenericConstructed c = (ASN1GenericConstructed)o;
		    Vector v = c.elements();
		    byte[][] b = new byte[v.size()][0];
		    int len = 0;
		    for (int i=0; i<b.length; i++) {
			b[i] = ((ASN1OctetString)v.elementAt(i)).getValue();
			len += b[i].length;
		    }
		    encrypted = new byte[len];
		    int cpPos = 0;
		    for (int i=0; i<b.length; i++) {
			System.arraycopy(b[i], 0, encrypted, cpPos, b[i].length);
			cpPos += b[i].length;
		    }
		}
		else throw new InvalidInputException(
			    "Cound not read encrypted content.");
		PBE pbe = PBE.getInstance(algid);
		// Decrypts with this safe's password or, when none is set, the parent's password. For the
		// constructors that parse, the password therefore has to come from the parent.
		bytes = pbe.decrypt(getPassword(), encrypted);
	    }
	    else throw new IOException(
		    "Unrecognized ContentType " + oid);

	    ASN1ConstructedInputStream bagsseq = 
		   new ASN1SequenceInputStream(
			  new UnsyncByteArrayInputStream(bytes));
	    // Each top-level sequence in the plain bytes becomes one bag owned by this safe and is
	    // appended to bags. The reset inside addBag does no harm, because contents is set only
	    // after the loop ends.
	    while (bagsseq.hasMoreData()) {
		addBag(PKCS12Bag.inputBag(this, new ASN1Sequence(bagsseq)));
	    }

	    bagsseq.terminate();
	}
	catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	}
	catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
	catch (CipherException e) {
	    throw new ASN1FormatException(e.toString());
	}
	catch (AlgorithmIdentifierException e) {
	    throw new ASN1FormatException(e.toString());
	}

	this.contents = contents;
    }

    public void input(InputStream in) throws IOException {
	input(new ASN1Sequence(in));
    }

    public int length() {
	return outputASN1().length();
    }

    public void output(OutputStream out) throws IOException {
	outputASN1().output(out);
    }

    /*
     * {
     *   contentType: OID,
     *   content: [0] OCTET STRING or PBE{OCTET STRING}
     * }
     */
    private ASN1Sequence outputASN1() {
	// Reusing the cached sequence means encryption runs once per change; without it, each length
	// and output call would encrypt again.
	if (contents != null) return contents;

	ASN1Sequence contents = new ASN1Sequence();

	// The bags are serialized as one SEQUENCE before any encryption.
	byte[] bytes = Utils.toBytes(new ASN1Sequence(bags));
	if (pbeOID == null)  {
	    contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
	    contents.addElement(
		    new ASN1GenericConstructed(
			new ASN1OctetString(bytes), 0));
	}
	else {
	    try {
		PBE pbe = PBE.getInstance(
			new PBEAlgorithmIdentifier(pbeOID));
		byte[] encrypted = pbe.encrypt(getPassword(), bytes);

		/* {
		 *   type: OID,
		 *   content: [0]
		 * }
		 */
		contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6));

		/* {
		 *   version: INTEGER,
		 *   {
		 *     data: OID,
		 *     algid: AlgorithmIdentifier,
		 *     encryptedData: [0] IMPLICIT OCTET STRING
		 *   }
		 * }
		 */

		ASN1Sequence encryptedData = new ASN1Sequence();
		// EncryptedData version 0, then an EncryptedContentInfo naming data as the inner type, the
		// cipher's algorithm identifier, and the ciphertext as a primitive [0].
		encryptedData.addElement(new ASN1Integer(0L));
		{
		    ASN1Sequence encryptedContentInfo = new ASN1Sequence();
		    encryptedContentInfo.addElement(
			    new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
		    encryptedContentInfo.addElement(pbe.getAlgID());
		    encryptedContentInfo.addElement(
			new ASN1GenericPrimitive(
				new ASN1OctetString(
					    encrypted), 0));
		    encryptedData.addElement(encryptedContentInfo);
		}

		contents.addElement(new ASN1GenericConstructed(encryptedData, 0));
	    }
	    catch (AlgorithmIdentifierException e) {
		throw new StreamableOutputException(e.toString());
	    }
	    catch (CipherException e) {
		throw new StreamableOutputException(e.toString());
	    }
	}

	this.contents = contents;
	return contents;
    }

    public void readExternal(ObjectInput in) throws IOException,
						    ClassNotFoundException {
	byte[] b;
	try {
	    // Reads back the byte array written by writeExternal and parses it through input. Any
	    // other object type is reported as InvalidInputException. The password is not among the
	    // written bytes, so an encrypted safe is decrypted with whatever getPassword returns at
	    // this point.
	    b = (byte[])in.readObject();
	}
	catch (ClassCastException cce) {
	    throw new InvalidInputException(cce);
	}
	input(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Passing the reset on to the parent PKCS12 keeps its cached encoding in line with this
     * safe's.
     */
    void reset()  {
	contents = null;
	if (parent != null) parent.reset();
    }

    public void setBags(Vector bags) {
	this.bags = bags;
	reset();
    }

    /*
     * mode == 0,	no password
     * mode == -1,	MD5/DES_CBC
     * mode == -2,	MD2/DES_CBC
     * mode > 0,	PKCS12PBE <mode>
     */
    public void setMode(int mode) {
	reset();
	if (mode == -2) setPBEOID(PBEAlgorithmIdentifier.pbeWithMD2AndDES_CBC);
	else if (mode == -1)
		setPBEOID(PBEAlgorithmIdentifier.pbeWithMD5AndDES_CBC);
	else if (mode == 0) setPBEOID(null);
	else setPBEOID(new ASN1ObjectID(
			    PBEAlgorithmIdentifier.pkcs12PBEids,
			    mode));
    }

    public void setPBEOID(ASN1ObjectID pbeOID) {
	this.pbeOID = pbeOID;
	reset();
    }

    public void setPassword(String passwd) {
	this.passwd = passwd;
	reset();
    }

    public String toString() {
	String s = "pbeOID = {" + pbeOID + "}";
	Enumeration e = bags.elements();
	while (e.hasMoreElements()) {
	    s += ", {" + (PKCS12Bag)e.nextElement() + "}";
	}
	return s;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	// Writes the whole encoding, built through output and possibly encrypted, as one byte-array
	// object.
	out.writeObject(Utils.toBytes(this));
    }
}
