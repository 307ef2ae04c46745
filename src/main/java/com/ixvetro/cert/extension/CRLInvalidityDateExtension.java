/*
 * Wraps a single date as the value of the CRL entry invalidity date extension. The constructor
 * that takes a date encodes it through ASN1Date and marks the object as decoded. An instance read
 * from a stream parses the date from the stored value on the first getInvalidityDate or toString
 * call.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CRLInvalidityDateExtension 
	extends X509Extension
{
private static final ASN1ObjectID TYPE = PKIX.id_ce_invalidityDate;
	
	private Date invalidityDate = null;
	
	public CRLInvalidityDateExtension()
	{
		super(TYPE);
	}
	
	public CRLInvalidityDateExtension(InputStream aStream)
		throws IOException
	{
		super(aStream);
	}
	
	public CRLInvalidityDateExtension(Date date)
	{
		this(date, false);
	}
	
	public CRLInvalidityDateExtension(Date invalidityDate, boolean critical)
	{
		super(TYPE, critical);
		this.invalidityDate = invalidityDate;
		setValue(toByteArray());
	}
	
	private void decodeValue()
	{
		try
		{
			// The value is the bare date encoding, not wrapped in a SEQUENCE.
			invalidityDate = 
				ASN1Date.inputValue(new UnsyncByteArrayInputStream(getValue()));
		}
		catch (IOException e)
		{
			// A parse failure becomes unchecked and leaves isDecoded false, so a later call tries
			// again.
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	public Date getInvalidityDate()
	{
		if (!isDecoded) decodeValue();
		return invalidityDate;
	}
	
	private byte[] toByteArray()
	{
		byte[] encoding = Utils.toBytes(
			new ASN1Date(invalidityDate, true));
		// The field already holds the date being encoded, so no decode is needed later.
		isDecoded = true;
		return encoding;
	}
	
	public String toString()
	{
		if (!isDecoded) decodeValue();
		
		return "CRLInvalidityDateExtension {oid = " + TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = " + getInvalidityDate() + "}";
	}
}
