package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.StreamableInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** PKCS12 key bag that uses PKCS8 private key encryption.
  *
  * @see PKCS12Bag
  * @see PKCS12Safe
  */

public class PKCS12ShroudedKeyBag extends PKCS12Bag {
    
    private static final ASN1ObjectID OID = new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2);

    private static class PKCS8_FIPS extends PrivateKeyPKCS8 {
	public PKCS8_FIPS(ASN1Sequence input) throws IOException {
	    super(input);
	}

	public PKCS8_FIPS(InputStream input) throws IOException {
	    super(input);
	}

	/** This method returns with impunity.  This allows the
	  * instance of this class to export the private keys it contains.
	  *
	  */

	protected void assertAllowExport() {
	}
    }

    private PrivateKeyPKCS8 pkcs8;
    private ASN1Sequence contents;
    private String passwd;
    private PKCS12Safe parent;

    /** Makes a new empty key bag of form: <br>
      *
	*     { oid, [0] key, attributes } <br>
	*
	*  <br>where
	*
      *      <dl>
      *          <dt>oid</dt>
      *          <dd>the oid for a shrouded bag ("1.2.840.113549.1.12.10.1.2")</dd>
      *          <dt>key</dt>
      *          <dd>the key is DER-encoded PKCS8 blob</dd>
      *          <dt>attributes<dt>
      *          <dd>details are in the base class</dd>
      *      </dl>
      *
	*
      */

    public PKCS12ShroudedKeyBag() {
    }

    /** Makes a new empty key bag that belongs to the specified bag set.   */

    public PKCS12ShroudedKeyBag(PKCS12Safe parent) {
	this.parent = parent;
    }

    /** Makes a new key bag from the ASN1 Sequence supplied as the
      * second argument.
      *
      */

    public PKCS12ShroudedKeyBag(PKCS12Safe parent, ASN1Sequence input)
        throws IOException {
	this(parent);
	input(input);
    }
    
    /** Makes a new key bag using the PKCS #8 key specified as the
      * second argument, which belongs to the bag set specified by
      * the first argument.
      *
      */
    
    public PKCS12ShroudedKeyBag(PKCS12Safe parent, PrivateKeyPKCS8 key) {
	this(parent);
	setPKCS8_FIPS(key);
    }

    /** Makes a new key bag import from the PKCS #12 input stream
      * supplied as the second parameter.
      *
      */

    public PKCS12ShroudedKeyBag(PKCS12Safe parent, InputStream input)
        throws IOException {
	this(parent);
	input(input);
    }

    /** Gets the PKCS #8 (FIPS 140) private key wrapper contained
      * in this bag.  On export, the wrapper is guaranteed to produce
      * a valid PKCS #8 object.
      *
      */

    public PrivateKeyPKCS8 getPKCS8() {
	return getPKCS8_FIPS();
    }

    private PrivateKeyPKCS8 getPKCS8_FIPS() {
	if(!(pkcs8 instanceof PKCS8_FIPS)) {
	    try {
		pkcs8 = new PKCS8_FIPS(new UnsyncByteArrayInputStream(pkcs8.getEncoded()));
	    } catch(IOException ex) {
		throw new StreamableInputException(ex.toString());
	    } catch(StreamableOutputException ex) {
		String passwd = getPassword();
		if(passwd != null) {
		    pkcs8.setPassword(passwd);
		    try {
			pkcs8 = new PKCS8_FIPS(new UnsyncByteArrayInputStream(pkcs8.getEncoded()));
		    } catch(IOException ex2) {
			throw new StreamableInputException(ex.toString());
		    } catch(StreamableOutputException ex2) {
		    }
		}
	    }
	}
	return pkcs8;
    }

    /** Gets the password to be used to decrypt a private key and to
      * authenticate data in the bag set this object belongs to.
      *
      * <br><br>The password set with {@link #setPassword} has the priority
      * over the password of the bag set this object belongs to.
      *
      * @return null if the password has not been set.
      *
      */

    public String getPassword() {
	return (passwd != null || parent == null) ? passwd : parent.getPassword();
    }

    /** Gets the private key.
      *
      * @return null if a private key is not present in this bag.
      *
      */

    public PrivateKey getPrivateKey() {
	if(pkcs8 == null) {
	    return null;
	}
	getPKCS8_FIPS().setPassword(getPassword());
	return pkcs8.getKey();
    }

    /** Sets contents of this object using the ASN.1 structure
      * supplied as the parameter.
      *
      */

    public void input(ASN1Sequence input)  throws IOException {
	reset();
	ASN1GenericConstructed container = (ASN1GenericConstructed) input.elementAt(1);
	ASN1Sequence pkcs8seq = (ASN1Sequence)container.elementAt(0);
	pkcs8 = new PKCS8_FIPS(pkcs8seq);
    }

    /** Sets contents of this object using the DER stream
      * supplied as the parameter.
      *
      * @see #input(ASN1Sequence input)
      *
      */

    public void input(InputStream input) throws IOException {
	input(new ASN1Sequence(input));
    }

    /** Gets the length of the PKCS #12 encoding of this PKCS #12 object.
      */

    public int length() {
	return toASN1().length();
    }

    /** Writes the PKCS #12 encoding of this PKCS #12 object to the
      * output stream supplied as the parameter.
      *
      */

    public void output(OutputStream output) throws IOException {
	try {
	    toASN1().output(output);
	} catch(StreamableOutputException ex) {
	    throw new IOException(ex.toString());
	}
    }

    void reset() {
	contents = null;
	if(parent != null) {
	    parent.reset();
	}
    }

    /** Replaces the key with the key supplied as the parameter.  If the
      * key cannot be encoded without a password, the password of this bag
      * (see {@link #getPassword}) is set on it.
      *
      */
    
    public void setPKCS8(PrivateKeyPKCS8 pkcs8) {
	setPKCS8_FIPS(pkcs8);
	reset();
    }

    private void setPKCS8_FIPS(PrivateKeyPKCS8 pkcs8) {
	if(!(pkcs8 instanceof PKCS8_FIPS)) {
	    try {
		pkcs8 = new PKCS8_FIPS(new UnsyncByteArrayInputStream(pkcs8.getEncoded()));
	    } catch(IOException ex) {
		throw new StreamableInputException(ex.toString());
	    } catch(StreamableOutputException ex) {
		String passwd = getPassword();
		if(passwd != null) {
		    pkcs8.setPassword(passwd);
		    try {
			pkcs8 = new PKCS8_FIPS(new UnsyncByteArrayInputStream(pkcs8.getEncoded()));
		    } catch(IOException ex2) {
			throw new StreamableInputException(ex.toString());
		    } catch(StreamableOutputException ex2) {
		    }
		}
	    }
	}
	this.pkcs8 = pkcs8;
    }

    /** Sets the password used to encrypt a private key and to authenticate
      * data in the bag set this object belongs to.
      *
      * @param passwd the password.  The cached encoding of this
      *    bag is cleared.
      *
      */
    
    public void setPassword(String passwd) {
	this.passwd = passwd;
	reset();
    }

    private ASN1Sequence toASN1() {
	if(contents != null) {
	    return contents;
	}
	ASN1Sequence pkcs8seq = null;
	
	try {
	    pkcs8seq = (ASN1Sequence)pkcs8.getContents();
	} catch(StreamableOutputException ex) {
	    pkcs8.setPassword(getPassword());
	    pkcs8seq = (ASN1Sequence)pkcs8.getContents();
	}
	ASN1Sequence ret = new ASN1Sequence();
	ret.addElement(OID);
	ret.addElement(new ASN1GenericConstructed(pkcs8seq, 0));
	ASN1Set attrs = outputAttrsASN1();
	if(attrs != null) {
	    ret.addElement(attrs);
	}
	contents = ret;
	return ret;
    }

    /** Converts this key to a string.
      *
      */

    public String toString() {
	String ret = (super.friendlyName != null) ? "friendlyName = \"" + super.friendlyName + "\", " : "";
	ret = (super.localKeyID != null) ? ret + "localKeyID = " + Utils.toHexString(super.localKeyID) + ", " : ret;
	return ret + pkcs8.toString();
    }
}
