package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A bag containing a certificate. 
 */

public class PKCS12CertBag
    extends PKCS12Bag
{
    /**
     * Null when the bag is built with the no-arg constructor; reset then clears only this bag's
     * own cache.
     */
    private PKCS12Safe parent;
    private X509 cert;
    private ASN1Sequence contents;

    /** Default constructor. */
    public PKCS12CertBag ()
    {
    }

    /** Default constructor with parent. */
    public PKCS12CertBag (PKCS12Safe parent)
    {
	this ();
	this.parent = parent;
    }

    /** Constructor that inputs a sequence. */
    public PKCS12CertBag (PKCS12Safe parent, ASN1Sequence certBagSeq)
	throws IOException
    {
	this (parent);
	input (certBagSeq);
    }

    /** Constructor with parent and certificate. */
    public PKCS12CertBag (PKCS12Safe parent, X509 cert)
    {
	this (parent);
	this.cert = cert;
    }

    /** Constructor that inputs a stream. */
    public PKCS12CertBag (PKCS12Safe parent, InputStream s)
	throws IOException
    {
	this (parent);
	input (s);
    }

    /** Returns a certificate in this bag. */
    public X509 getCert () {
	return cert;
    }


    /** Read from an ASN.1 structure. */
    public void input (ASN1Sequence certBagSeq)
	throws IOException
    {
	ASN1GenericConstructed explicitXCert;
	ASN1ObjectID certType;
	ASN1Sequence certSeq;
	

	// The cached encoding is cleared first, so output after a re-read reflects the new
	// certificate.
	reset ();

	// Element 0, the bag type, is not checked here because inputBag picks this class from it.
	// Element 1 is the [0] wrapper around the certificate sequence.
	try {
	    /** Extract the explicit tag. */
	    explicitXCert = (ASN1GenericConstructed) certBagSeq.elementAt(1);
	
	    /** Get the certificate sequence. */
	    certSeq = (ASN1Sequence) explicitXCert.elementAt (0);
	    
	    /** Now the actual certificate stuff. */
	    
	    /* The type of certificate should be x509 (pkcs-9 22 1). */
	    
	    certType = (ASN1ObjectID) certSeq.elementAt (0);
	    // Only x509 certificates (pkcs-9 22 1) are accepted; other certificate types fail with
	    // IOException.
	    if (!certType.equals (ASN1Utils.pkcsID, 9, 22, 1))
		throw new IOException ("Unsupported certificate type " + certType);
	    
	    /* The explicitly tagged certificate value */
	    explicitXCert = (ASN1GenericConstructed) certSeq.elementAt(1);
	    
	    // The certificate is decoded from the octet string inside the inner [0] tag, mirroring the
	    // layout outputASN1 writes.
	    cert = new X509 (new UnsyncByteArrayInputStream (((ASN1OctetString)explicitXCert.elementAt(0)).getValue()));
	} catch (ClassCastException e) {
	    throw new ASN1FormatException (e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException (e.toString());
	}
    }

    /** Readfrom a stream. */
    public void input (InputStream in)
	throws IOException
    {
	input (new ASN1Sequence (in));
    }

    /** Length. */
    public int length () 
    {
	return outputASN1().length();
    }

    /** Output as ASN.1 stream. */
    public void output (OutputStream out) 
	throws IOException
    {
	outputASN1().output (out);
    }

    /** Output as ASN1 Sequence. */
    private ASN1Sequence outputASN1 () 
    {
	ASN1Sequence safeBagSeq, certSeq;
	ASN1Set attrs;

	// Returns the cached sequence. setCert, the attribute setters and input clear it through
	// reset.
	if (contents != null)
	    return contents;

	safeBagSeq = new ASN1Sequence ();
	
	/* <bagid> */
	safeBagSeq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 3));
		
	/* <bagvalue> (explicitly tagged). */
	/* The inner stuff is a sequence of 
	 * <certid> x509 certificate - <certvalue> DER encoded certificate.
	 */
	
	certSeq = new ASN1Sequence ();

	/* <certid> */
	certSeq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 22, 1));

	/* <certvalue> 
	 * The explicitly tagged byte value of the certificate.
	 */
	certSeq.addElement (new ASN1GenericConstructed (new ASN1OctetString (Utils.toBytes (cert)), 0));
	
	/* wrap certSeq in an explicit [0] tag. */
	safeBagSeq.addElement (new ASN1GenericConstructed (certSeq, 0));

	/** There may or may not be attributes */
	if ((attrs = outputAttrsASN1()) != null) {
	    /* <bagattrs> */
	    safeBagSeq.addElement (attrs);
	}
	
	contents = safeBagSeq;

	return safeBagSeq;
    }

    /** The contents have changed. Let the parent know. */
    void reset ()
    {
	contents = null;
	if (parent != null)
	    parent.reset ();
    }

    /** Set the certificate in this bag. */
    public void setCert (X509 cert) {
      this.cert = cert;
      reset ();
    }

    /** Returns string representation. */
    public String toString () 
    {
	String s = "";
	if (friendlyName != null) {
	    s += "friendlyName = \"" + friendlyName + "\", ";
	}
	if (localKeyID != null) {
	    s += "localKeyID = " + Utils.toHexString(localKeyID) + ", ";
	}
	// The certificate must be set: a bag made with the no-arg constructor and never given one
	// throws NullPointerException here.
	s += cert.toString();
	return s;
    }
}
