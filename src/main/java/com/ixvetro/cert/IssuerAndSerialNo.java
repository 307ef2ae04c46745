/*
 * Pairs a certificate issuer name with a serial number and encodes them as SEQUENCE { Name,
 * INTEGER }, the form used to identify one certificate. Equality and hashing both work on that
 * encoding, which is cached in contents until input clears it. The constructors store their
 * arguments without checking them.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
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

public final class IssuerAndSerialNo implements ASN1Object, Externalizable {
    private X500Name issuer;
    private BigInteger serialNo;
    /**
     * Cached SEQUENCE, built on first use by length or output.
     */
    private ASN1Sequence contents;
    
    //
    // Constructors
    //
    
    public IssuerAndSerialNo() {
    }
    
    public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo) {
    	this.issuer = issuer;
    	this.serialNo = serialNo;
    }
    
    public IssuerAndSerialNo(X509 c) {
    	// Copies the issuer and serial number returned by c.
    	this(c.getIssuer(), c.getSerialNo());
    }
    
    public IssuerAndSerialNo(InputStream s) 
    throws IOException {
        input(s);
    }
        
    //
    // Accessors
    //
    
    public boolean equals(Object x) {
        if (x == null || !(x instanceof IssuerAndSerialNo)) { return false; }
        IssuerAndSerialNo that = (IssuerAndSerialNo) x;
        // Two instances are equal exactly when their encodings match, so separate objects holding
        // equal issuer and serial values compare equal.
        return Utils.areEqual(this.getEncoded(), that.getEncoded());
    }

    public byte[] getEncoded() {
    	return Utils.toBytes(this);
    }
    
    public X500Name getIssuer() {
    	return issuer;
    }
    
    public BigInteger getSerialNo() {
    	return serialNo;
    }

    public int hashCode() {
	// Converts the bytes to a String with the default charset; equal encodings still give equal
	// strings, which keeps this consistent with equals.
	return new String(getEncoded()).hashCode();
    }
    
    public
    void input(InputStream s)
    throws IOException {
    	ASN1ConstructedInputStream seqIn = new ASN1SequenceInputStream(s);
    	// Reads in SEQUENCE order, the Name before the INTEGER, and terminate follows the last
    	// element.
    	this.issuer = new X500Name(seqIn);
    	this.serialNo = ASN1Integer.inputValue(seqIn);
        seqIn.terminate();
    	// Drops any sequence cached from earlier fields so the next output reflects what was read.
    	update();
    }

    public 
    int length() {
	return toASN1Sequence().length();
    }
    
    public
    void output(OutputStream s)
    throws IOException {
	toASN1Sequence().output(s);
    }

    public
    void readExternal(ObjectInput i)
    throws IOException, ClassNotFoundException {
        byte[] value;
        try {
            value = (byte[]) i.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(value));
    }

    private 
    ASN1Sequence toASN1Sequence() {
	if (contents == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(issuer);
            seq.addElement(new ASN1Integer(serialNo));
	    contents = seq;
	}
	return contents;
    }
    
    public String toString() {
    	StringBuffer result = new StringBuffer();
        result.append('{');
        result.append("issuer = ");
        result.append(issuer != null ? issuer.toString() : "null");
        result.append(", serialNo = ");
        result.append(serialNo != null ? serialNo.toString() : "null");
    	result.append('}');
    	return result.toString();
    }
    
    private
    void update() {
        contents = null;
    }

    public 
    void writeExternal(ObjectOutput o)
    throws IOException {
        o.writeObject(Utils.toBytes(this));
    }
}
