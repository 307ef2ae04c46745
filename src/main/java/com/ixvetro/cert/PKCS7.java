package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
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
import java.util.Vector;

/** PKCS #7 object.
  *
  * <br><br>This class encapsulates data and signature as specified in the
  * Cryptographic Message Syntax Standard (PKCS #7) from RSA Laboratories.
  *
  */

public class PKCS7 implements ASN1Object, Externalizable {

    public PKCS7() {
    }

    /** Converts an ASN.1 structure to a PKCS #7 object.
      *
      */
    
    public PKCS7(ASN1Sequence data) throws IOException {
	input(data);
    }

    /** Makes a DER-encoded empty PKCS #7 object containing a single
      * CRL.
      *
      */

    public PKCS7(CRL crl) {
	crls = new Vector();
	crls.addElement(crl);
    }

    /** Makes a DER-encoded empty PKCS #7 object containing a single
      * certificate.
      *
      */

    public PKCS7(X509 certificate) {
	certificates = new Vector();
	certificates.addElement(certificate);
    }

    /** Creates a signed PKCS #7 object from data and a private key.
      *
      * @param certificate the certificate of the signer.
      * @param key the private key that will be used to sign the data.
      * @param data the data to be signed.
      *
      * @see #sign(X509 cert, RSAPrivateKey key, byte[] data)
      *
      */

    public PKCS7(X509 certificate, RSAPrivateKey key, byte[] data) throws SignatureException {
	this();
	sign(certificate, key, data);
    }

    /** Converts DER encoding to a PKCS #7 object.
      *
      */

    public PKCS7(InputStream data)  throws IOException {
	input(data);
    }

    /** Constructs a new PKCS #7 structure from a Vector of
      * certificates and CRLs.
      *
      */
    
    public PKCS7(Vector certificates, Vector crls) {
	this.certificates = certificates;
	this.crls = crls;
    }

    /** Adds a CRL to the current list of CRLs.
      *
      */

    public void addCRL(CRL crl) {
	if(crls == null) {
	    crls = new Vector();
	}
	crls.addElement(crl);
	contents = null;
    }
    
    /** Adds a certificate to the current list of certificates.
      *
      */

    public void addCertificate(X509 certificate) {
	if(certificates == null) {
	    certificates = new Vector();
	}
	certificates.addElement(certificate);
	contents = null;
    }

    public Vector getCRLs() {
	return crls;
    }

    public Vector getCertificates() {
	return certificates;
    }

    /** Converts an algorithm ID for a signature algorithm to an
      * algorithm ID for the digest algorithm used in the computation
      * of the signature.
      *
      */
    
    private static AlgorithmIdentifier getDigestAlgID(AlgorithmIdentifier sigAlgID) {
	if(sigAlgID.getOID().equals(AlgID.md2WithRSAEncryption.getOID())) {
	    return AlgID.md2;
	} else if(sigAlgID.getOID().equals(AlgID.md5WithRSAEncryption.getOID())) {
	    return AlgID.md5;
	} else if(sigAlgID.getOID().equals(AlgID.sha_1WithRSAEncryption.getOID())) {
	    return AlgID.sha_1;
	} else {
	    throw new IllegalStateException("Unsupported signature algorithm identifier");
	}
    }

    /** Gets the DER encoding of the receiver.
      *
      */

    public byte[] getEncoded() {
	return Utils.toBytes(outputASN1());
    }
    
    public X500Name getIssuer() {
	return issuer;
    }
    
    /** Converts an algorithm ID for a digest algorithm to an algorithm ID
      * for the a signature algorithm used to encrypt the digest.
      *
      */
    
    private static AlgorithmIdentifier getSigAlgID(AlgorithmIdentifier digestAlgID) {
	if(digestAlgID.getOID().equals(AlgID.md2.getOID())) {
	    return AlgID.md2WithRSAEncryption;
	} else if(digestAlgID.getOID().equals(AlgID.md5.getOID())) {
	    return AlgID.md5WithRSAEncryption;
	} else if(digestAlgID.getOID().equals(AlgID.sha_1.getOID())) {
	    return AlgID.sha_1WithRSAEncryption;
	} else  if(digestAlgID.getOID().equals(AlgID.sha.getOID())) {
	    return AlgID.sha_1WithRSAEncryption;
	} else {
	    throw new IllegalStateException("Unsupported message digest algorithm identifier");
	}
    }

    public BigInteger getSerialNo() {
	return serialNo;
    }

    /** Sets the data for this PKCS #7 object from an ASN.1 structure.
      *
      */
    
    public void input(ASN1Sequence data) throws IOException {
	
	try {
	    contents = data;
	    
        if(!((ASN1ObjectID)data.elementAt(0)).equals(pkcs7, 2)) {
	        throw new IOException("contentType has to be signedData");
        }
        
        if(data.elements().size() < 2) {
            throw new IOException("No content");
        }
 	
        ASN1Sequence content = (ASN1Sequence)((ASN1GenericConstructed)data.elementAt(1)).elementAt(0);

	// Version numbers are not checked.

	    certificates = null;
	    crls = null;
	    aaBytes = null;
	    sigBytes = null;
    	
	    int i = 3;
        
        while(!(content.elementAt(i) instanceof ASN1Set)) {
	    	
	        ASN1GenericConstructed gc = (ASN1GenericConstructed)content.elementAt(i);
	    	
	        switch(gc.getTag()) {
	            case 0 : {
	        	        certificates = new Vector();
	        	        int n = gc.size();
	        	        for(int j = 0; j < n; j++) {
		                    X509 cert = new X509(Utils.toStream(gc.elementAt(j)));
		                    certificates.addElement(cert);
	        	        }
	        	        break;
	            }
	            case 1 : {
	        	        crls = new Vector();
	        	        int n = gc.size();
	        	        for(int j = 0; j < n; j++) {
		                    CRL crl = new CRL(Utils.toStream(gc.elementAt(j)));
		                    crls.addElement(crl);
	        	        }
	        	        break;
	            }
	            default : {
		                // other tags are ignored
	            }
	        }
	        i++;
        }
        ASN1Set si = (ASN1Set)content.elementAt(i);
	    if(si.elements().size() > 0) {
	        int j = 0;
	        ASN1Sequence signerInfo = (ASN1Sequence)si.elementAt(j++);
		          // the version at index 0 is skipped
	        ASN1Sequence issuerAndSerialNo = (ASN1Sequence)signerInfo.elementAt(j++);
	        issuer = new X500Name((ASN1Sequence)issuerAndSerialNo.elementAt(0));
	        serialNo = ((ASN1Integer)issuerAndSerialNo.elementAt(1)).getValue();
	        mdAlg = new AlgorithmIdentifier(Utils.toStream((ASN1Sequence)signerInfo.elementAt(j++)));
	        if(signerInfo.elementAt(j) instanceof ASN1GenericConstructed) {
		            authenticatedAttributes = new ASN1Set(((ASN1GenericConstructed)signerInfo.elementAt(j++)).elements());
		            aaBytes = Utils.toBytes(authenticatedAttributes);
		            hashBytes = null;
		            Vector aav = authenticatedAttributes.elements();
		            int n = aav.size();
		            for(int k = 0; k < n; k++) {
		                ASN1Sequence aa = (ASN1Sequence)aav.elementAt(k);
		                if(((ASN1ObjectID)aa.elementAt(0)).equals(ASN1Utils.pkcsID, 9, 4)) {
		        	           hashBytes
			                   = ((ASN1OctetString)((ASN1Set)aa.elementAt(1)).elementAt(0)).getValue();
		                }
		            }
		            if(hashBytes == null) {
		                throw new IOException("No message digest found in authenticatedAttributes");
		            }
	        }
	        ASN1Sequence encryptionAlgID = (ASN1Sequence)signerInfo.elementAt(j++);
	     
            ASN1ObjectID encOID = (ASN1ObjectID)encryptionAlgID.elementAt(0);
	        if(!encOID.equals(AlgID.rsaEncryption.getOID())) {
		            throw new IOException("Unsupported encryption algorithm " + encOID);
	        }
        	
	        sigBytes = ((ASN1OctetString)signerInfo.elementAt(j++)).getValue();
	    }
	} catch(ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	} catch(IndexOutOfBoundsException ie) {
	    throw new ASN1FormatException(ie.toString());
	}
    }
    
    /** Sets the data for this PKCS #7 object from a DER stream.
      *
      */    
    
    public void input(InputStream data) throws IOException {
	input(new ASN1Sequence(data));
    }
    
    /** Gets the length of the "signedData" object represented by this PKCS #7 object
      * , i.e., the length of the DER encoding output by the {@link #output}.
      *
      */    
    
    public int length() {
	return outputASN1().length();
    }
    
    /** Writes the DER encoding of this PKCS #7 object to the output stream
      * supplied as the parameter.
      *
      */
    
    public void output(OutputStream data) throws IOException {
	outputASN1().output(data);
    }
    
    private ASN1Sequence outputASN1() {
	if(contents != null) {
	    return contents;
	}
	ASN1Sequence ret = new ASN1Sequence();
	ret.addElement(new ASN1ObjectID(pkcs7, 2));
	ASN1Sequence content = new ASN1Sequence();
	content.addElement(new ASN1Integer(1L)); // version
	content.addElement(sigBytes == null ? new ASN1Set() : new ASN1Set(mdAlg)); // digestAlgorithmIdentifiers
	ASN1Sequence contentType = new ASN1Sequence();
	contentType.addElement(new ASN1ObjectID(pkcs7, 1));
	content.addElement(contentType);
	if(certificates != null) {
	    content.addElement(new ASN1GenericConstructed(certificates, 0));
	}
	if(crls != null) {
	    content.addElement(new ASN1GenericConstructed(crls, 1));
	}
	if(sigBytes == null) {
	    content.addElement(new ASN1Set()); // no signerInfos
	} else {
	    ASN1Sequence signerInfo = new ASN1Sequence();
	    signerInfo.addElement(new ASN1Integer(1L)); // version
	    ASN1Sequence issuerAndSerialNo = new ASN1Sequence();
	    issuerAndSerialNo.addElement(issuer);
	    issuerAndSerialNo.addElement(new ASN1Integer(serialNo));
	    signerInfo.addElement(issuerAndSerialNo);
	    signerInfo.addElement(mdAlg);
	    if(aaBytes != null) {
		signerInfo.addElement(ASN1Utils.addImplicitTag(authenticatedAttributes, 0));
	    }
	    signerInfo.addElement(AlgID.rsaEncryption); // only RSA is supported
	    signerInfo.addElement(new ASN1OctetString(sigBytes));
	    content.addElement(new ASN1Set(signerInfo));
	}
	ret.addElement(new ASN1GenericConstructed(content, 0));
	contents = ret;
	return ret;
    }

    /** The {@link java.io.Externalizable} interface method: Loads this PKCS #7 object with the state of the
      * object supplied as the parameter.
      *
      */
    
    public void readExternal(ObjectInput in)  throws IOException, ClassNotFoundException {
	byte[] data;
	try {
	    data = (byte[])in.readObject();
	} catch(ClassCastException ex) {
	    throw new InvalidInputException(ex);
	}
	input(new UnsyncByteArrayInputStream(data));
    }
    
    /** 
      * <br> <br>Sets the document that goes with the PKCS #7 object.
      *
      * @param data the document.
      * @throws IllegalStateException if the public key is not set
      *    with {@link #setPublicKey(RSAPublicKey)} or {@link #setSigner(X509)}.
      *
      * @see #verify()
      *
      */
    
    public void setDocument(byte[] data) {
	if(pubKey == null) {
	    throw new IllegalStateException("The public key is not set");
	}
	if(aaBytes == null) {
	    try {
		sig  = Signature.getInstance(getSigAlgID(mdAlg));
		sig.setPublicKey(pubKey);
	    } catch(AlgorithmIdentifierException ex) {
		throw new IllegalStateException(ex.toString());
	    } catch(InvalidKeyException ex) {
		throw new IllegalStateException(ex.toString());
	    }
	    sig.setDocument(data);
	    sig.setSigBytes(sigBytes);	
	} else {
	    try {
		MessageDigest md = MessageDigest.getInstance(mdAlg);
		md.update(data);
		md.computeCurrent();
		docHash = md.getDigestBits();
	    } catch(AlgorithmIdentifierException ex) {
		throw new IllegalStateException(ex.toString());
	    }
	}
    }

    /** Sets the public key for verifying the signature on this object..
      *
      */

    public void setPublicKey(RSAPublicKey pubKey) {
	this.pubKey = pubKey;
	if(aaBytes != null) {
	    try {
		sig  = Signature.getInstance(getSigAlgID(mdAlg));
		sig.setPublicKey(this.pubKey);
	    } catch(AlgorithmIdentifierException ex) {
		throw new IllegalStateException(ex.toString());
	    } catch(InvalidKeyException ex) {
		throw new IllegalStateException(ex.toString());
	    }
	    sig.setDocument(aaBytes);
	    sig.setSigBytes(sigBytes);	
	}
    }

    /** Sets the public key for verifying the signature on this object.
      * <br> <br>The signer is presented with a certificate.
      *
	  */
    
    public void setSigner(X509 cert) {
	if(issuer == null) {
	    issuer = cert.getIssuer();
	} else if(!issuer.equals(cert.getIssuer())){
	    throw new RuntimeException("The issuer is " + issuer
				       + ", which is not " + cert.getIssuer());
	}
	if(serialNo == null) {
	    serialNo = cert.getSerialNo();
	} else if(!serialNo.equals(cert.getSerialNo())){
	    throw new RuntimeException("The serial number is " + serialNo
				       + ", which is not " + cert.getSerialNo());
	}
	setPublicKey((RSAPublicKey)cert.getPublicKey());
    }

    /** Signs the data using the signature algorithm specified and a certificate of the signer.
      *
      * @param cert the certificate containing the RSA public key that corresponds to the
      *  private key supplied as the second parameter.
      *
      * @param priv the private key that will be used to sign the data.
      *
      * @param alg the algorithm identifier of the signature algorithm.
      *
      * @param data the data.
      *
      * @throws IllegalStateException if the algorithm ID specifies an unsupported
      *    signature algorithm.
      *
      * @throws SignatureException if the public key is not an RSA key or the
      *   signature cannot be computed.
      *
      */
    
    public void sign(X509 cert, RSAPrivateKey priv, AlgorithmIdentifier alg, byte[] data)
        throws SignatureException {
	
	issuer = cert.getIssuer();
	serialNo = cert.getSerialNo();
	if(!cert.getPublicKey().getAlgorithm().equals("RSA")) {
	    throw new SignatureException("Only RSA signatures are supported");
	}
	pubKey = (RSAPublicKey)cert.getPublicKey();
	mdAlg = getDigestAlgID(alg);
	try {
	    sig = Signature.getInstance(alg);
	} catch(AlgorithmIdentifierException ex) {
	    throw new SignatureException(ex.toString());
	}
	try {
	    sig.setPrivateKey(priv);
	} catch(InvalidKeyException ex) {
	    throw new SignatureException(ex.toString());
	}
	sig.setDocument(data);
	sig.sign();
	sigBytes = sig.getSigBytes();
	aaBytes = null;
	contents = null;
    }
    
    /** Signs the data using the signature algorithm of the private key and a
      * certificate of the signer.
      *
      * @param cert the certificate containing the RSA public key that corresponds to the
      *  private key supplied as the second parameter.
      *
      * @param key the private key that will be used to sign the data.
      *
      * @param data the data.
      *
      * @throws IllegalStateException if the signature algorithm is not supported.
      *
      * @throws SignatureException if the public key is not an RSA key.
      *
      */

    public void sign(X509 cert, RSAPrivateKey key, byte[] data)
        throws SignatureException {
	
	issuer = cert.getIssuer();
	serialNo = cert.getSerialNo();
	if(!cert.getPublicKey().getAlgorithm().equals("RSA")) {
	    throw new SignatureException("Only RSA signatures are supported");
	}
	pubKey = (RSAPublicKey)cert.getPublicKey();
	sig = Signature.getInstance(key);
	mdAlg = getDigestAlgID(sig.getAlgID());
	sig.setDocument(data);
	sig.sign();
	sigBytes = sig.getSigBytes();
	aaBytes = null;
	contents = null;
    }

    /** Verifies the signature. The public key of the signer has to be
      * set by invoking {@link #setSigner} or {@link #setPublicKey}
      * and the contents of the PKCS #7 object have to be supplied by 
      * invoking {@link #setDocument}.
      *
      * @return true if
      *   <ul>
      *       <li> the signature value is valid; and </li>
      *       <li> if authenticated attributes are present, the message
      *            digest of the document matches that in the
      *            authenticated attributes. </li>
      *   </ul>
        *
        */
    
    public boolean verify() throws AuthenticationException {
	if(aaBytes == null) {
	    return sig.verify();
	} else {
	    return sig.verify() && Utils.areEqual(docHash, hashBytes);
	}
    }
    
    /**
      * The {@link java.io.Externalizable} interface method: Stores this PKCS #7 object to the given stream.
      *
      */
    
    public void writeExternal(ObjectOutput out) throws IOException {
	out.writeObject(Utils.toBytes(this));
    }
    
    private Vector certificates;
    private Vector crls;
    private X500Name issuer;
    private BigInteger serialNo;
    private AlgorithmIdentifier mdAlg;
    private RSAPublicKey pubKey;
    private Signature sig;
    private byte[] hashBytes;
    private byte[] docHash;
    private byte[] aaBytes;
    private ASN1Set authenticatedAttributes;
    private byte[] sigBytes;
    private ASN1Sequence contents;

    protected static final int[] pkcs7 = { 1, 2, 840, 113549, 1, 7 };
}
