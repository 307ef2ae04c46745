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

/** A bag containing a CRL. 
 */

public class PKCS12CRLBag
    extends PKCS12Bag
{
    /**
     * Null when the bag is built with the no-arg constructor; reset then clears only this bag's
     * cache.
     */
    private PKCS12Safe parent;
    private CRL crl;
    private ASN1Sequence contents;

    /** Default constructor. */
    public PKCS12CRLBag ()
    {
    }

    /** Default constructor with parent. */
    public PKCS12CRLBag (PKCS12Safe parent)
    {
	this ();
	this.parent = parent;
    }

    /** Constructor that inputs a sequence. */
    public PKCS12CRLBag (PKCS12Safe parent, ASN1Sequence crlBagSeq)
	throws IOException
    {
	this (parent);
	input (crlBagSeq);
    }

    /** Constructor with parent and CRL. */
    public PKCS12CRLBag (PKCS12Safe parent, CRL crl)
    {
	this (parent);
	this.crl = crl;
    }

    /** Constructor that inputs a stream. */
    public PKCS12CRLBag (PKCS12Safe parent, InputStream s)
	throws IOException
    {
	this (parent);
	input (s);
    }

    /** Returns a crl in this bag. */
    public CRL getCRL () {
	return crl;
    }


    /** Read from an ASN.1 structure. */
    public void input (ASN1Sequence crlBagSeq)
	throws IOException
    {
	ASN1GenericConstructed explicitXCRL;
	ASN1ObjectID crlType;
	ASN1Sequence crlSeq;
	

	// The cached encoding is cleared first, so output after a re-read reflects the new CRL.
	reset ();

	// Element 0, the bag type, is not checked here because inputBag picks this class from it.
	// Element 1 is the [0] wrapper around the CRL sequence.
	try {
	    /** Extract the explicit tag. */
	    explicitXCRL = (ASN1GenericConstructed) crlBagSeq.elementAt(1);
	
	    /** Get the CRL sequence. */
	    crlSeq = (ASN1Sequence) explicitXCRL.elementAt (0);
	    
	    /** Now the actual CRL stuff. */
	    
	    /* The type of CRL should be x509 (pkcs-9 23 1). */
	    
	    crlType = (ASN1ObjectID) crlSeq.elementAt (0);
	    // Only x509 CRLs (pkcs-9 23 1) are accepted.
	    if (!crlType.equals (ASN1Utils.pkcsID, 9, 23, 1))
		throw new IOException ("Unsupported CRL type " + crlType);
	    
	    /* The explicitly tagged CRL value */
	    explicitXCRL = (ASN1GenericConstructed) crlSeq.elementAt(1);
	    
	    // The CRL is decoded from the octet string inside the inner [0] tag, the reverse of what
	    // outputASN1 builds.
	    crl = new CRL (new UnsyncByteArrayInputStream ((((ASN1OctetString)explicitXCRL.elementAt(0))).getValue()));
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
	ASN1Sequence safeBagSeq, crlSeq;
	ASN1Set attrs;

	// Returns the cached sequence. setCRL, the attribute setters and input clear it through reset.
	if (contents != null)
	    return contents;

	safeBagSeq = new ASN1Sequence ();
	
	/* <bagid> */
	safeBagSeq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 4));
		
	/* <bagvalue> (explicitly tagged). */
	/* The inner stuff is a sequence of 
	 * <crlid> x509 CRL - <crlvalue> DER encoded CRL.
	 */
	
	crlSeq = new ASN1Sequence ();

	/* <crlid> */
	crlSeq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 23, 1));

	/* <crlvalue> 
	 * The explicitly tagged byte value of the crl.
	 */
	crlSeq.addElement (new ASN1GenericConstructed (new ASN1OctetString (Utils.toBytes (crl)), 0));
	
	/* wrap crlSeq in an explicit [0] tag. */
	safeBagSeq.addElement (new ASN1GenericConstructed (crlSeq, 0));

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

    /** Set the CRL in this bag. */
    public void setCRL (CRL crl) {
      this.crl = crl;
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
	// The CRL must be set: a bag made with the no-arg constructor and never given a CRL throws
	// NullPointerException here.
	s += crl.toString();
	return s;
    }
}
