/*
 * Carries one secret, made of a type OID and an ASN.1 value, in a PKCS#12 secret bag. input
 * unwraps the bag value [0] into a SEQUENCE of the OID and an explicit [0] holding the value.
 * outputASN1 builds the same nesting, adds attributes when present and caches the result for
 * output and length. Setters and input call reset, which clears the cache and resets the owning
 * safe so its encoding is rebuilt.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a PKCS&#35;12 SecretBag.
 */
public class PKCS12SecretBag extends PKCS12Bag 
{
    private PKCS12Safe parent;

    /**
     * Like value, stays null under the constructors that take only a parent until input or a
     * setter fills it.
     */
    private ASN1ObjectID type;
    private ASN1Object value;


    private ASN1Sequence contents;

    public PKCS12SecretBag() {}


    public PKCS12SecretBag(PKCS12Safe parent) {
	this.parent = parent;
    }


    public PKCS12SecretBag(PKCS12Safe parent,
	    ASN1ObjectID type, ASN1Object value)
    {
	this(parent);

	this.type = type;
	this.value = value;
    }


    public PKCS12SecretBag(PKCS12Safe parent, ASN1Sequence contents)
	 throws IOException
    {
	this(parent);

	input(contents);
    }


    public PKCS12SecretBag(PKCS12Safe parent, InputStream in)
	 throws IOException
    {
	this(parent);

	input(in);
    }


    public ASN1ObjectID getSecretType() {
	return type;
    }


    public ASN1Object getSecretValue() {
	return value;
    }


    public void input(ASN1Sequence contents) throws IOException {
	reset();

	try {
	ASN1GenericConstructed bagValue = 
		(ASN1GenericConstructed)contents.elementAt(1);
	// The secret body holds the type OID at element 0 and, at element 1, an explicit [0] whose
	// first child is the value.
	ASN1Sequence secret = (ASN1Sequence)bagValue.elementAt(0);

	type = (ASN1ObjectID)secret.elementAt(0);
	value = ((ASN1GenericConstructed)secret.elementAt(1)).elementAt(0);
	}
	catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	}
	catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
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

	// Type identifier for secretBag (pkcs-12 arc 10.1.5).
	contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 5));

	ASN1Sequence secret = new ASN1Sequence();
	secret.addElement(type);
	// Two levels of explicit [0], one around the value inside the secret and one around the secret
	// as the bag value, matching what input unwraps.
	secret.addElement(new ASN1GenericConstructed(value, 0));
	contents.addElement(new ASN1GenericConstructed(secret, 0));

	ASN1Set attribs = outputAttrsASN1();
	if (attribs != null) contents.addElement(attribs);

	this.contents = contents;
	return contents;
    }


    void reset()  {
	contents = null;
	if (parent != null) parent.reset();
    }


    public void setSecretType(ASN1ObjectID type) {
	this.type = type;
	reset();
    }


    public void setSecretValue(ASN1Object value) {
	this.value = value;
	reset();
    }


    public String toString() {
	StringBuffer sbuf = new StringBuffer();

	if (friendlyName != null) 
	    sbuf.append("friendlyName = \"" + friendlyName + "\", ");
	if (localKeyID != null) 
	    sbuf.append("localKeyID = " + 
		Utils.toHexString(localKeyID) + ", ");

	sbuf.append("type = " + type + ", ");
	sbuf.append("value = " + value);

	return sbuf.toString();
    }

}
