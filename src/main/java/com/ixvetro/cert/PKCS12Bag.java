package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Vector;

/** Common superclass for all safe bags. 
*/

// No subclasses should be defined outside this package.

public abstract class PKCS12Bag
    implements ASN1Object, Externalizable
{
    /**
     * Package-private so the bag subclasses can read them directly in toString.
     */
    String friendlyName;
    byte [] localKeyID;

    /** Constructor. */
    protected PKCS12Bag ()
    {
    }

    /** Get a friendlyName. */
    public String getFriendlyName () {
	return friendlyName;
    }

    /** Get a localKeyID. */
    public byte[] getLocalKeyID () {
	return localKeyID;
    }

    /** Each subclass must implement this. */
    public abstract void input (InputStream in)
	throws IOException;

    /** Each subclass reads its bag sequence here. */
    public abstract void input (ASN1Sequence contents)
	throws IOException;

    /** Returns a bag of appropriate sub-type. */
    static PKCS12Bag inputBag(PKCS12Safe parent, ASN1Sequence contents) 
	throws IOException
    {
	PKCS12Bag bag;
	ASN1ObjectID bagType;

	try {
	    /** Get the type of this bag. */
	    bagType = (ASN1ObjectID) contents.elementAt(0);
	    bag = null;
	
	    if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 1))) {
		bag = new PKCS12KeyBag (parent, contents);
	    }
	    else if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 2))) {
		bag = new PKCS12ShroudedKeyBag (parent, contents);
	    }
	    else if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 3))) {
		bag = new PKCS12CertBag (parent, contents);
	    }
	    else if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 4))) {
		bag = new PKCS12CRLBag (parent, contents);
	    }
	    else if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 5))) {
		bag = new PKCS12SecretBag (parent, contents);
	    }
	    else if (bagType.equals (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 6))) {
		bag = new PKCS12SafeContentsBag (parent, contents);
	    }
	    else {
		/** Doesn't belong to any of the above. */
		throw new IOException ("Unknown PKCS#12 bag type: " + bagType);
	    }

	    bag.inputAttrs(contents);
	} catch (ClassCastException e) {
	    throw new ASN1FormatException (e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException (e.toString());
	}
	
	return bag;
    }

    /** Input a bag from a stream. */
    public static PKCS12Bag inputBag(PKCS12Safe parent, InputStream in) 
	throws IOException
    {
	return inputBag(parent, new ASN1Sequence (in));
    }

    /** Reads the friendlyName and localKeyID attributes of a bag sequence. */
    void inputAttrs(ASN1Sequence contents)
	throws IOException
    {
	ASN1Set attrs;
	ASN1Sequence attr;
	ASN1ObjectID attrType;
	Vector v;
	int i, size;

	try {
	    // Attributes are the optional third element. Only friendlyName (pkcs-9 20) and localKeyID
	    // (pkcs-9 21) are kept, and only the first value in each value set. Other attributes are
	    // skipped.
	    if (contents.size() > 2) {
		attrs = (ASN1Set) contents.elementAt(2);
		for (v = attrs.elements(), i = 0, size = v.size(); i < size; i++) {
		    attr = (ASN1Sequence) v.elementAt(i);
		    attrType = (ASN1ObjectID) attr.elementAt(0);

		    if (attrType.equals(ASN1Utils.pkcsID, 9, 20)) {
			// The setters call reset, which in the bag subclasses also clears the parent safe's
			// cache.
			setFriendlyName(((ASN1String) (((ASN1Set) attr.elementAt(1)).elementAt(0))).getValue());
		    }
		    else if (attrType.equals(ASN1Utils.pkcsID, 9, 21)) {
			setLocalKeyID(((ASN1OctetString) (((ASN1Set) attr.elementAt(1)).elementAt(0))).getValue());
		    }
		}
	    }
	} catch (ClassCastException e) {
	    throw new ASN1FormatException (e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException (e.toString());
	}
    }

    /** Total length. */
    public abstract int length();

    /** Output as ASN.1 */
    public abstract void output (OutputStream out) 
	throws IOException;

    /** Returns an optional attribute set. */
    public ASN1Set outputAttrsASN1() {
	ASN1Set attrs;
	ASN1Sequence attr;

	/** Attributes are optional. */
	attrs = new ASN1Set ();

	/* add friendlyName (BMPString) if it has been set. */
	if (friendlyName != null) {
	    /* <bagattr> */
	    attr = new ASN1Sequence ();

	    /* <attr-id> */
	    attr.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 20));

	    /* <attr-val> (a set of <attr-value> which is <bmp> */
	    {
		ASN1Set attrVal = new ASN1Set ();
		/* 30 is the BMPString tag */
		attrVal.addElement (new ASN1String (friendlyName, 30));
		attr.addElement (attrVal);
	    }

	    attrs.addElement (attr);
	}

	/* add localKeyID (OctetString) if it has been set. */
	if (localKeyID != null) {
	    /* <bagattr> */
	    attr = new ASN1Sequence ();

	    /* <attr-id> */
	    attr.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 9, 21));

	    /* <attr-val> (a set of one element which is <OctetString> */
	    {
		ASN1Set attrVal = new ASN1Set ();
		attrVal.addElement (new ASN1OctetString (localKeyID));
		attr.addElement (attrVal);
	    }

	    attrs.addElement (attr);
	}

	/** Return null to signify that there are no attributes. */
	if (attrs.elements().size() > 0)
	    return attrs;
	else
	    return null;
    }

    /** Deserializes itself. */
    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException 
    {
        byte [] b;

        try {
            b = (byte []) in.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }

        // Parsing goes through the subclass input, then the attributes are read as inputBag reads
        // them. The bag subclasses restore no parent here, so later resets stop at the bag.
        ASN1Sequence contents = new ASN1Sequence(new UnsyncByteArrayInputStream(b));
        input(contents);
        inputAttrs(contents);
    }

    /** Contents changed. Let the parents know. */
    abstract void reset ();
		    
		    
    /** Set a friendlyName. */
    public void setFriendlyName (String friendlyName) {
	this.friendlyName = friendlyName;
	this.reset ();
    }

    /** Set a localKeyID. */
    public void setLocalKeyID (byte [] localKeyID) {
	this.localKeyID = localKeyID;
	this.reset ();
    }

    /** Serializes itself. */
    public void writeExternal(ObjectOutput out) 
	throws IOException 
    {
        out.writeObject(Utils.toBytes(this));
    }
    

}
