/*
 * Builds and reads the authority key identifier extension, whose value is a SEQUENCE of optional
 * context-tagged fields: [0] key identifier, [1] issuer names and [2] serial number. Constructors
 * set the fields and encode them at once through toByteArray, which also marks the object as
 * decoded. An instance read from a stream leaves the fields unset until an accessor calls
 * decodeValue, which parses the stored value bytes. Parse failures reach callers of the accessors
 * as IllegalStateException.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

public class AuthorityKeyIDExtension 
	extends X509Extension
{	
private static final ASN1ObjectID TYPE = PKIX.id_ce_authorityKeyIdentifier;

	private byte[]	keyID 			= null;
	/**
	 * Issuer names and serialNo are written only as a pair; if either one is null, toByteArray
	 * leaves both out.
	 */
	private Vector	issuer			= null;
	private BigInteger serialNo 	= null;
	
	public AuthorityKeyIDExtension()
	{
		super(TYPE);
	}
	
	public AuthorityKeyIDExtension(GeneralName authorityCertIssuer,
		BigInteger authorityCertSerialNo)
	{
		this(authorityCertIssuer, authorityCertSerialNo, false);
	}
	
	public AuthorityKeyIDExtension(GeneralName authorityCertIssuer,
		BigInteger authorityCertSerialNo, boolean critical)
	{
		super(TYPE, critical);
		
		this.issuer   = new Vector();
		// The single name is wrapped in a new one-element vector so that it encodes the same way
		// as the vector form.
		issuer.addElement(authorityCertIssuer);
		this.serialNo = authorityCertSerialNo;
		
		setValue(toByteArray());
	}
	
	public AuthorityKeyIDExtension(InputStream aStream)
		throws IOException
	{
		super(aStream);
	}
	
	public AuthorityKeyIDExtension(Vector authorityCertIssuer, 
		BigInteger authorityCertSerialNo)
	{
		this(authorityCertIssuer, authorityCertSerialNo, false);
	}
	
	public AuthorityKeyIDExtension(Vector authorityCertIssuer,
		BigInteger authorityCertSerialNo, boolean critical)
	{
		super(TYPE, critical);
		
		this.issuer   = authorityCertIssuer;
		this.serialNo = authorityCertSerialNo;
		
		setValue(toByteArray());
	}
	
	public AuthorityKeyIDExtension(byte[] authorityKeyID)
	{
		this(authorityKeyID, false);
	}
	
	public AuthorityKeyIDExtension(byte[] authorityKeyID, boolean critical)
	{
		super(TYPE, critical);
		
		this.keyID = authorityKeyID;
		setValue(toByteArray());
	}

	public Enumeration authorityCertIssuer()
	{
		if (!isDecoded) decodeValue();
		// Null when the decoded value had no issuer section.
		return ((issuer != null)? issuer.elements() : null);
	}
	
	private void decodeValue()
	{
		try
		{
			InputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(is);
			// The first tag decides whether a key identifier is present.
			int tag = sis.getCurrentTag();

			// extract keyID (read as an OCTET STRING, tag 4)
			if (tag == 0)
			{
				// The implicit [0] tag is changed to the OCTET STRING tag so that the primitive
				// reader accepts the content.
				sis.setCurrentTag(4);
				keyID = ASN1OctetString.inputValue(sis);
			}
			else
			{
				keyID = null;
			}
			// A key identifier with nothing after it is a complete value. Otherwise [1] and [2]
			// must follow in that order; for example, a value holding only issuer and serial
			// starts with tag 1, so keyID stays null and this else branch is taken.
			if (keyID != null && !sis.hasMoreData())
			{
				issuer    = null;
				serialNo  = null;
			}
			else
			{
				// extract issuer (read as a SEQUENCE, tag 16)
				if (sis.getCurrentTag() != 1) 
				{
					throw new ASN1FormatException("Malformed extension contents");
				}
				
				// The implicit [1] tag is changed to the SEQUENCE tag so that a sequence reader
				// can walk the names inside it.
				sis.setCurrentTag(16);
				
				ASN1ConstructedInputStream isis = 
					new ASN1SequenceInputStream(sis);
				
				issuer = new Vector();
				// Reads GeneralName entries until the [1] content is used up.
				while (isis.hasMoreData())
				{
					issuer.addElement(new GeneralName(isis));
				}
				isis.terminate();
				
				// extract serialNo (read as an INTEGER, tag 2)
				if (sis.getCurrentTag() != 2) 
				{
					throw new ASN1FormatException("Malformed extension contents");
				}
				
				sis.setCurrentTag(2);
				serialNo = ASN1Integer.inputValue(sis);
			}
			sis.terminate();
		}
		catch (IOException e)
		{
			// Accessors declare no checked exceptions, so parse errors are wrapped; isDecoded
			// stays false, so the next accessor call parses again.
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}
	
	public BigInteger getAuthorityCertSerialNo()
	{
		if (!isDecoded) decodeValue();
		return serialNo;
	}
	
	public byte[] getAuthorityKeyID()
	{
		if (!isDecoded) decodeValue();
		return keyID;
	}
	
	private byte[] toByteArray()
	{
		ASN1Sequence s = new ASN1Sequence();
		if (keyID != null)
		{
			// The key identifier bytes go in as primitive content under tag 0.
			s.addElement(
				new ASN1GenericPrimitive(keyID, 0));
		}
		if (issuer != null && serialNo != null)
		{
			s.addElement(
				new ASN1GenericConstructed(issuer, 1));
			s.addElement(
				new ASN1GenericPrimitive(new ASN1Integer(serialNo), 2));
		}
		byte[] encoding = Utils.toBytes(s);
		// The fields already match the encoding being returned, so no later decode is needed.
		isDecoded = true;
		return encoding;
	}
	
	public String toString()
	{
		if (!isDecoded) decodeValue();
		
		StringBuffer sb = new StringBuffer(
			"authorityKeyIDExtension {oid = " + TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = [");
		boolean notEmpty = false;
		
		if (getAuthorityKeyID() != null)
		{
			sb.append("keyID = " + 
				Utils.toHexString(getAuthorityKeyID()));
			notEmpty = true;
		}

		if (getAuthorityCertSerialNo() != null)
		{
			if (notEmpty) sb.append(", ");
			sb.append("serialNo = " + 
				getAuthorityCertSerialNo());
			notEmpty = true;
		}
		
		// The field is read directly because decodeValue has already run above.
		if (issuer != null)
		{
			if (notEmpty) sb.append(", ");
			sb.append("issuer = {");
			
			boolean gNotEmpty = false;
			for (int i = 0, size = issuer.size(); i < size; i++)
			{
				if (gNotEmpty) sb.append(", ");
				sb.append(((GeneralName) issuer.elementAt(i)).toString());
				gNotEmpty = true;
			}
			sb.append("}");
		}

		sb.append("]}");
		return sb.toString();
	}
}
