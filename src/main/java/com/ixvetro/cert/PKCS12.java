package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS12PBE;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;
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
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/** A Java representation of a PFX (contents of a PKCS#12 file).
    Contains a vector of PKCS12Safe objects. The iterations of the 
    MAC key are optional.
*/

public class PKCS12 
    implements ASN1Object, Externalizable
{
    /* state variables */
    private Vector authSafes = new Vector ();
    private String passwd;
    private AlgorithmIdentifier macAlg;
    private byte [] macBytes;
    private byte [] macSalt;
    private BigInteger iterations;
    /**
     * Cached DER encoding from toASN1; null means it must be rebuilt. Every change to the safes,
     * the password or the MAC must go through reset, so output never writes a stale encoding or
     * MAC.
     */
    private ASN1Sequence contents;

    /** Constructor. */
    public PKCS12 () 
    {
    }

    /** Constructor that reads a PFX from given stream. */
    public PKCS12 (InputStream in)
	throws IOException
    {
	this ();
	input (in);
    }

    /** Constructor that reads a PKCS#12 given password and sequence. */
    public PKCS12 (String password, ASN1Sequence in)
        throws IOException
    {
	this ();
	setPassword (password);
	input (in);
    }

    /** Constructor that reads a PKCS#12 given password and stream. */
    public PKCS12 (String password, InputStream instream)
        throws IOException
    {
	this ();
	setPassword (password);
	input (instream);
    }

    /** Add a PKCS12Safe to the end of the vector. */
    public void addAuthSafe (PKCS12Safe safe)
    {
	authSafes.addElement (safe);
	reset ();
    }

    /** Computes macBytes. */
    private void computeMAC ()
	throws AlgorithmIdentifierException, 
	       CipherException
    {
	byte [] macKeyBytes;
	MessageDigest md;
	int digestLength;

	// Each default applies only while the field is still null, so an algorithm, salt and iteration
	// count read by input are kept. The defaults are SHA-1, 8 random salt bytes and 1024
	// iterations.
	if (macAlg == null)
	    macAlg = AlgID.sha_1;

	if (macSalt == null)
	    macSalt = RandomBitsSource.getDefault().randomBytes(new byte [8]);

	if (iterations == null)
	    iterations = BigInteger.valueOf (1024);

	md = MessageDigest.getInstance (macAlg);
	digestLength = md.getDigestLength ();
	// The MAC key is as long as the digest, e.g. 20 bytes for SHA-1.
	macKeyBytes = PKCS12PBE.createPKCS12MacKey (macAlg, passwd, 
						    macSalt, iterations.intValue(),
						    digestLength);
	md = new HMAC (macAlg, new SymmetricKey (macKeyBytes));
	// The MAC covers the DER encoding of the authSafes sequence. These are the same bytes toASN1
	// places in the content octet string and verify recomputes, so the three must stay in step.
	macBytes = md.computeDigest (Utils.toBytes (new ASN1Sequence (authSafes)));
    }

    /** Get the contents of this PKCS#12. Does not check integrity.
     */
    public Vector getAuthSafes () {
	return authSafes;
    }

    /** Gets the password used to generate MAC . */
    public String getPassword () {
	return passwd;
    }

    /** Set the contents of this PKCS#12 from an ASN.1 sequence. 
        The generated MAC is not checked until the verify method is called.
     */
    public void input(ASN1Sequence seq)
	throws IOException
    {
	input (Utils.toStream (seq));
    }

    /** Set the contents of this PKCS#12 from an input stream. 
        The generated MAC is not checked until the verify method is called.
     */
    public void input(InputStream instream)
	throws IOException
    {
	DigestInfo digestInfo;
	int version;
	ASN1ObjectID oid;
	PKCS12Safe safe;
	ASN1ConstructedInputStream pfxIn, contentIn, safesIn, macIn, safeIn;
	byte [] contentBytes;

	/* reset the object */
	reset ();
	authSafes = new Vector ();

	/** Read the stream as a sequence. */
	pfxIn = new ASN1SequenceInputStream (instream);
  
	/** Version must equal 3 */
	version = ASN1Integer.inputValue(pfxIn).intValue();
	if (version != 3) {
	    throw new ASN1FormatException("Expecting version 3, got version " +
					  version);
	}

	contentIn = new ASN1SequenceInputStream (pfxIn);

	/** Next element in sequence is ContentInfo. */

	/** ContentInfo.contentType must be id-data. */
	oid = new ASN1ObjectID (contentIn);

	// Only the password integrity mode (pkcs-7 1, data) is accepted. A ContentInfo with no content
	// adds no safes.
	if (oid.equals(ASN1Utils.pkcsID, 7, 1)) {
	    /** If authSafe.value is present, import it. */
	    if (contentIn.hasMoreData()) {

		/* get the value (explicit [0]) and extract the sequence. */
		safesIn = new ASN1ConstructedInputStream (contentIn, 0);
		contentBytes = ASN1OctetString.inputValue(safesIn);
		safesIn.terminate ();

		/** The safe sequence should contain AuthSafes. */
		safeIn = new ASN1SequenceInputStream (new UnsyncByteArrayInputStream (contentBytes));
		while (safeIn.hasMoreData()) {
		    // This PFX is passed as parent, so later changes inside a safe clear its cached
		    // encoding and MAC.
		    safe = new PKCS12Safe (this, new ASN1Sequence (safeIn));
		    addAuthSafe(safe);
		}
		safeIn.terminate ();
	    }
	}
	else if (oid.equals(ASN1Utils.pkcsID, 7, 2)) {
	    throw new ASN1FormatException ("Public-key integrity mode not supported");
	}
	else {
	    throw new ASN1FormatException ("Invalid integrity mode OID " + oid.toStringCompact());
	}
	
	contentIn.terminate ();

	/** If there's more data in PFX, import it. It should be the MAC data. */
	if (pfxIn.hasMoreData()) {
	    // MAC data is read after the safes: each addAuthSafe call clears macBytes, so reading it
	    // earlier would lose it.
	    macIn = new ASN1SequenceInputStream (pfxIn);
	    
	    digestInfo = new DigestInfo (macIn);
	    macAlg = digestInfo.getDigestAlgID ();
	    macBytes = digestInfo.getDigest ();

	    macSalt = ASN1OctetString.inputValue(macIn);

	    // The iteration count is optional and defaults to 1. toASN1 omits it when it is 1, so a
	    // read-write cycle keeps the same layout.
	    if (macIn.hasMoreData()) {
		iterations = ASN1Integer.inputValue(macIn);
	    }
	    else {
		iterations = BigInteger.valueOf(1);
	    }

	    macIn.terminate ();
	}
	else {
	    // With no MAC data all four fields are null. The next output then computes a fresh MAC
	    // from the defaults and the current password.
	    macAlg = null;
	    macBytes = null;
	    macSalt = null;
	    iterations = null;
	}
	
	pfxIn.terminate ();
    }

    /** Total length. */
    public int length() {
	return toASN1().length();
    }

    /** Output as ASN.1 */
    public void output (OutputStream out) 
	throws IOException
    {
	toASN1().output(out);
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

        input(new UnsyncByteArrayInputStream(b));
    }

    /** Discards the cached encoding and MAC. */
    void reset() {
	contents = null;
	macBytes = null;
    }

    /** Set the list of AuthSafes. */
    public void setAuthSafes (Vector v) {
	authSafes = v;
	reset ();
    }

    /** Set the password used to generate the MAC . */
    public void setPassword (String passwd) {
	// Only a change away from an existing password discards the MAC. Setting it the first time
	// keeps a MAC already read, and setting the same password again keeps the cache.
	if ((this.passwd != null) && (!this.passwd.equals(passwd))) {
	    reset ();
	}
	this.passwd = passwd;
    }

    /** Convert to ASN1 sequence. */
    private ASN1Sequence toASN1 ()
    {
	ASN1Sequence pfx, contentInfo, macData;
	byte [] b;

	if (contents != null)
	    return contents;

	/** Create a PFX. */
	pfx = new ASN1Sequence ();

	/** Version = 3 */
	pfx.addElement (new ASN1Integer (3));

	/** Create a ContentInfo. */
	contentInfo = new ASN1Sequence ();

	/** ContentType = data. */
	contentInfo.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 7, 1));

	/** Create a Content, which is an OCTET STRING containing a 
            sequence of AuthSafes. 
	*/
	b = Utils.toBytes(new ASN1Sequence(authSafes));
	contentInfo.addElement (new ASN1GenericConstructed (new ASN1OctetString (b), 0));
	
	pfx.addElement (contentInfo);

	/** Create macData. */
	macData = new ASN1Sequence ();

	// A missing MAC is computed here, so output needs a password. The checked exceptions are
	// wrapped because toASN1 declares none.
	if (macBytes == null) {
	    try {
		computeMAC ();
	    } catch (AlgorithmIdentifierException e) {
		throw new StreamableOutputException (e.toString());
	    } catch (CipherException e) {
		throw new StreamableOutputException (e.toString());
	    }
	}
	macData.addElement (new DigestInfo (macAlg, macBytes));
	macData.addElement (new ASN1OctetString (macSalt));
	if (iterations.intValue () != 1)
	    macData.addElement (new ASN1Integer (iterations));

	pfx.addElement (macData);
	
	contents = pfx;
	return pfx;
    }

    /** Returns String representation. */
    public String toString ()
    {
	StringBuffer sb;
	Enumeration elements;
	boolean needCommas = false;

	sb = new java.lang.StringBuffer ();

	sb.append('{');
	for (elements = authSafes.elements(); elements.hasMoreElements(); ) {
	    if (needCommas) {
		sb.append(", ");
	    }
	    needCommas = true;
	    sb.append('[');
	    sb.append((elements.nextElement()).toString ());
	    sb.append(']');
	}
	sb.append('}');

	return sb.toString();
    }

    /** Verify the MAC . Returns true if password is valid. Password 
     *  should be set before calling this method. Returns false when there
     *  is no stored MAC to check: none was read, or the contents or the
     *  password changed since.
     */
    public boolean verify () 
	throws AuthenticationException
    {
	byte [] macKeyBytes;
	MessageDigest md;
	byte [] newMacBytes;
			
	try {
	    // The key is rebuilt from the current password with the stored algorithm, salt and
	    // iterations. A wrong password only yields false; algorithm or cipher failures become
	    // AuthenticationException.
	    if (macBytes == null)
		return false;
	    macKeyBytes = PKCS12PBE.createPKCS12MacKey (macAlg, 
							passwd, 
							macSalt, 
							iterations.intValue(),
							MessageDigest.getInstance(macAlg).getDigestLength());
	    md = new HMAC (macAlg, new SymmetricKey (macKeyBytes));
	    newMacBytes = md.computeDigest (Utils.toBytes (new ASN1Sequence (authSafes)));
	    return Utils.areEqual (macBytes, newMacBytes);
	} catch (CipherException e) {
	    throw new AuthenticationException (e.toString());
	} catch (AlgorithmIdentifierException e) {
	    throw new AuthenticationException (e.toString());
	}
    }

    /** Serializes itself. */
    public void writeExternal(ObjectOutput out) 
	throws IOException 
    {
        // Only the DER encoding is written, and the password is not part of it. After readExternal
        // the password must be set again before verify or before a new MAC is computed.
        out.writeObject(Utils.toBytes(this));
    }
    
}
