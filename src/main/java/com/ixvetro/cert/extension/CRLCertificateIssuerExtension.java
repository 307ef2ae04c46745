/*
 * Carries the certificate issuer extension of a CRL entry, whose value is a SEQUENCE of
 * GeneralName values. Names are kept in a vector, and each change re-encodes the whole list into
 * the extension value through toByteArray. An instance read from a stream decodes lazily on first
 * access, and decoding rejects an empty name list. The constructors that take names default to
 * critical.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CRLCertificateIssuerExtension 
	extends X509Extension
{
private static final ASN1ObjectID TYPE = PKIX.id_ce_certificateIssuer;

	/**
	 * Starts empty so that adding a name to a new instance works without decoding.
	 */
	private Vector certificateIssuer = new Vector();
	
	public CRLCertificateIssuerExtension()
	{
		super(TYPE);
	}
	
	public CRLCertificateIssuerExtension(GeneralName certIssuer)
	{
		this(certIssuer, true);
	}
	
	public CRLCertificateIssuerExtension(GeneralName certIssuer, 
		boolean critical)
	{
		super(TYPE, critical);
		// The value is encoded immediately, so getValue matches the names from construction on.
		certificateIssuer.addElement(certIssuer);
		setValue(toByteArray());
	}
	
	public CRLCertificateIssuerExtension(InputStream aStream)
		throws IOException
	{
		super(aStream);
	}
	
	public CRLCertificateIssuerExtension(Vector certIssuers)
	{
		this(certIssuers, true);
	}
	
	public CRLCertificateIssuerExtension(Vector certIssuers, boolean critical)
	{
		super(TYPE, critical);
		
		// The caller's vector is stored as given, not copied.
		certificateIssuer = certIssuers;
		setValue(toByteArray());
	}
	
	public void addIssuerName(GeneralName certIssuer)
	{
		// Existing names are decoded first, when there is a stored value, so that appending keeps
		// them instead of replacing them.
		if (!isDecoded && getValue() != null) decodeValue();
		certificateIssuer.addElement(certIssuer);
		setValue(toByteArray());
	}

	public Enumeration certificateIssuer()
	{
		if (!isDecoded) decodeValue();
		return certificateIssuer.elements();
	}
	
	private void decodeValue()
	{
		try
		{
			InputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(is);
			
			// A new vector replaces any earlier list, so decoding does not merge with names
			// already held.
			certificateIssuer = new Vector();
			while (sis.hasMoreData())
			{
				certificateIssuer.addElement(new GeneralName(sis));
			}
			sis.terminate();
			
			// A SEQUENCE with no GeneralName is rejected.
			if (certificateIssuer.size() == 0)
			{
				throw new ASN1FormatException("No GeneralName defined for " +
					"extension");
			}
		}
		catch (IOException e)
		{
			// Accessors declare no checked exceptions, so parse errors are wrapped, and isDecoded
			// stays false.
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}
	
	private byte[] toByteArray()
	{
		// The whole list is re-encoded on every call, in vector order.
		byte[] encoding = Utils.toBytes(
			new ASN1Sequence(certificateIssuer));
		isDecoded = true;
		return encoding;
	}
	
	public String toString()
	{
		if (!isDecoded) decodeValue();
		
		StringBuffer sb = new StringBuffer(
			"CRLCertificateIssuerExtension {oid = " + TYPE.toStringCompact() +
			", critical = " + getCritical() + 
			", value = [");
		
		if (certificateIssuer != null)
		{
			sb.append("certificateIssuers = {");
			
			boolean notEmpty = false;
			
			for (int i = 0, size = certificateIssuer.size(); i < size; i++)
			{
				if (notEmpty) sb.append(", ");
				sb.append(((GeneralName) certificateIssuer.elementAt(i)).toString());
				notEmpty = true;
			}
			sb.append("}");
		}
		sb.append("]}");
		return sb.toString();
	}
}
