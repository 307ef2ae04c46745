/*
 * Wraps a nested list of bags as one PKCS#12 safe-contents bag. input reads the [0] bag value as a
 * SEQUENCE of bag sequences and rebuilds each one through PKCS12Bag.inputBag. outputASN1 writes
 * the type identifier, then the bags as one SEQUENCE inside an explicit [0], then any attributes,
 * and caches the result for output and length. Mutators clear that cache through reset, which also
 * resets the owning safe.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class represents a PKCS&#35;12 SafeContentsBag.
 */
public class PKCS12SafeContentsBag extends PKCS12Bag 
{
    private PKCS12Safe parent;

    /**
     * Stays null until input, setBags or addBag supplies a vector.
     */
    private Vector bags;


    private ASN1Sequence contents;

    public PKCS12SafeContentsBag() {}


    public PKCS12SafeContentsBag(PKCS12Safe parent) {
	this.parent = parent;
    }


    public PKCS12SafeContentsBag(PKCS12Safe parent, ASN1Sequence contents)
	 throws IOException
    {
	this(parent);

	input(contents);
    }


    public PKCS12SafeContentsBag(PKCS12Safe parent, InputStream in)
	 throws IOException
    {
	this(parent);

	input(in);
    }


    public PKCS12SafeContentsBag(PKCS12Safe parent, Vector bags) {
	this(parent);

	this.bags = bags;
    }


    public void addBag(PKCS12Bag bag) {
	// Created on first use, because the constructors that take only a parent leave bags null.
	if (bags == null) bags = new Vector();
	bags.addElement(bag);
	reset();
    }


    public Vector getBags() {
	return bags;
    }


    public void input(ASN1Sequence contents) throws IOException {
	reset();

	try {
	    ASN1GenericConstructed bagValue = 
		(ASN1GenericConstructed)contents.elementAt(1);
	    ASN1Sequence bagSeq = (ASN1Sequence)bagValue.elementAt(0);
    
	    // input replaces any earlier bags with a new vector.
	    this.bags = new Vector();
	    for (int i=0, sz = bagSeq.size(); i<sz; i++)
		this.bags.addElement(
		    PKCS12Bag.inputBag(null,
			    (ASN1Sequence)bagSeq.elementAt(i)));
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

	// Type identifier for safeContentsBag (pkcs-12 arc 10.1.6).
	contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6));

	contents.addElement(new ASN1GenericConstructed(new ASN1Sequence(bags), 0));

	ASN1Set attribs = outputAttrsASN1();
	if (attribs != null) contents.addElement(attribs);

	this.contents = contents;
	return contents;
    }


    void reset()  {
	contents = null;
	if (parent != null) parent.reset();
    }


    public void setBags(Vector bags) {
	this.bags = bags;
	reset();
    }


    public String toString() {
	StringBuffer sbuf = new StringBuffer();

	if (friendlyName != null) 
	    sbuf.append("friendlyName = \"" + friendlyName + "\", ");
	if (localKeyID != null) 
	    sbuf.append("localKeyID = " + 
		Utils.toHexString(localKeyID) + ", ");

	sbuf.append("bags = {");
	// The separator goes only between entries, so three bags print as bags = {a, b, c}.
	for (int i=0, sz = bags.size(); i<sz; i++) {
	    sbuf.append(bags.elementAt(i).toString());
	    if (i != sz-1) sbuf.append(", ");
	}
	sbuf.append('}');

	return sbuf.toString();
    }

}
