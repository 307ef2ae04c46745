/*
 * Holds one private key as a PKCS#12 key bag and converts it to and from its ASN.1 form. input
 * takes the PrivateKeyInfo out of the bag value and has CryptoUtils build the key from it. output
 * and length share one cached sequence built by outputASN1. input and setPrivateKey call reset,
 * which drops that cache and resets the owning safe, so the safe's next output re-encodes the
 * changed key.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a PKCS&#35;12 KeyBag.
 */
public class PKCS12KeyBag extends PKCS12Bag 
{
    private PKCS12Safe parent;
    private PrivateKey key;


    private ASN1Sequence contents;

    public PKCS12KeyBag() {}


    public PKCS12KeyBag(PKCS12Safe parent) {
	this.parent = parent;
    }


    public PKCS12KeyBag(PKCS12Safe parent, ASN1Sequence contents)
	 throws IOException
    {
	this(parent);

	input(contents);
    }


    public PKCS12KeyBag(PKCS12Safe parent, PrivateKey key) {
	this(parent);

	this.key = key;
    }


    public PKCS12KeyBag(PKCS12Safe parent, InputStream in)
	 throws IOException
    {
	this(parent);

	input(in);
    }


    public PrivateKey getPrivateKey() {
	return key;
    }


    /**
     * Re-parses the key's own encoding into a new sequence; the IOException is rethrown as an
     * unchecked StreamableInputException because this method declares none.
     */
    public ASN1Sequence getPrivateKeyInfo() {
	try {
	    return new ASN1Sequence(new
		    UnsyncByteArrayInputStream(key.getEncoded()));
	}
	catch (IOException e) {
	    throw new StreamableInputException(e.toString());
	}
    }


    public void input(ASN1Sequence contents) throws IOException {
	reset();

	// Element 1 is the explicit [0] bag value, and its only child is the PrivateKeyInfo; the bag
	// type OID at element 0 and any attributes are not read here.
	ASN1GenericConstructed bagValue = 
		(ASN1GenericConstructed)contents.elementAt(1);
	ASN1Sequence privateKeyInfo = (ASN1Sequence)bagValue.elementAt(0);

	this.key = CryptoUtils.inputPrivateKey(Utils.toStream(privateKeyInfo));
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


    private ASN1Sequence outputASN1() {
	if (this.contents != null) return this.contents; 
	ASN1Sequence contents = new ASN1Sequence();

	// Type identifier for keyBag (pkcs-12 arc 10.1.1), followed by the key wrapped in an explicit
	// [0].
	contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1));

	contents.addElement(new ASN1GenericConstructed(key, 0));

	ASN1Set attribs = outputAttrsASN1();
	// Attributes come last and are left out when outputAttrsASN1 yields none.
	if (attribs != null) contents.addElement(attribs);

	this.contents = contents;
	return contents;
    }


    void reset()  {
	contents = null;
	if (parent != null) parent.reset();
    }


    public void setPrivateKey(PrivateKey key) {
	this.key = key;
	reset();
    }


    public String toString() {
	String s = "";

	if (friendlyName != null) 
	    s += "friendlyName = \"" + friendlyName + "\", ";
	if (localKeyID != null) 
	    s += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";

	s += key.toString();

	return s;
    }

}
