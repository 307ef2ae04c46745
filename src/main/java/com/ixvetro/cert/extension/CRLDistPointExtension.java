/*
 * Holds a CRL distribution points extension whose value is a SEQUENCE of CRLDistPoint entries.
 * addCRLDistPoint is the way to add points: it decodes any stored value first, appends, and
 * re-encodes the whole list as the extension value. An instance read from a stream decodes on the
 * first call to getCRLDistPoints or toString. Decoding refills the vector in place and rejects an
 * empty list.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * <pre>
 * DistributionPoint ::= SEQUENCE {
 *    distributionPoint       [0]     DistributionPointName OPTIONAL,
 *    reasons                 [1]     ReasonFlags OPTIONAL,
 *    crlIssuer               [2]     GeneralNames OPTIONAL }
 *
 * DistributionPointName ::= CHOICE {
 * 	  fullName                [0]     GeneralNames OPTIONAL,
 *    nameRelToCRLIssuer      [1]  RelativeDistinguishedName }
 *
 * ReasonFlags ::= BIT STRING {
 *      unused                  (0),
 *      keyCompromise           (1),
 *      cACompromise            (2),
 *      affiliationChanged      (3),
 *      superseded              (4),
 *      cessationOfOperation    (5),
 *      certificateHold         (6) }
 * </pre>
 */
public class CRLDistPointExtension 
	extends X509Extension
{
private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLDistributionPoints;

	/**
	 * Starts empty so that the constructor's first addCRLDistPoint can append without decoding.
	 */
	private Vector distPoint = new Vector();
	
	public CRLDistPointExtension()
	{
		super(TYPE);
	}
	
	public CRLDistPointExtension(CRLDistPoint crlDistPoint)
	{
		this(crlDistPoint, false);
	}

	public CRLDistPointExtension(CRLDistPoint crlDistPoint, boolean critical)
	{
		super(TYPE, critical);
		// The extension value is set inside addCRLDistPoint, not here.
		addCRLDistPoint(crlDistPoint);
	}
	
	public CRLDistPointExtension(InputStream aStream)
		throws IOException
	{
		super(aStream);
	}

	public void addCRLDistPoint(CRLDistPoint crlDistPoint)
	{
		// Any stored value is decoded first so that its points are kept before the new one is
		// appended.
		if (!isDecoded && getValue() != null) decodeValue();
		distPoint.addElement(crlDistPoint);
		setValue(toByteArray());
	}

	private void decodeValue()
	{
		try
		{
			InputStream is = new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(is);
			
			if (distPoint == null)
			{
				distPoint = new Vector();
			}
			else
			{
				// The vector is cleared in place, so a vector returned earlier by getCRLDistPoints
				// sees the decoded entries.
				distPoint.removeAllElements();
			}
			
			while (sis.hasMoreData())
			{
				distPoint.addElement(new CRLDistPoint(sis));
			}
			sis.terminate();
			
			// An empty SEQUENCE is rejected as malformed.
			if (distPoint.size() == 0)
			{
				throw new ASN1FormatException("Malformed extension contents");
			}
		}
		catch (IOException e)
		{
			// Parse errors are wrapped as unchecked, and isDecoded stays false, so the next access
			// parses again.
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	public Vector getCRLDistPoints()
	{
		if (!isDecoded) decodeValue();
		// Returns the stored vector, not a copy.
		return distPoint;
	}
	
	private byte[] toByteArray()
	{
		byte[] encoding = Utils.toBytes(
			new ASN1Sequence(distPoint));
		isDecoded = true;
		return encoding;
	}
	
	public String toString()
	{
		if (!isDecoded) decodeValue();
		
		StringBuffer sb = new StringBuffer(
			"crlDistPointExtension { oid = " + TYPE.toStringCompact() + 
			", critical = " + getCritical() + 
			", value = [");
		
		if (getCRLDistPoints() != null)
		{
			sb.append("CRLDistributionPoints = { ");
			boolean notEmpty = false;
			// The repeated getCRLDistPoints calls do not parse again, because decoding above has
			// set isDecoded.
			for (int i = 0, size = getCRLDistPoints().size(); i < size; i++)
			{
				if (notEmpty) sb.append(", ");
				sb.append(
					((CRLDistPoint) getCRLDistPoints().elementAt(i)).toString());
				notEmpty = true;
			}
			sb.append(" }");
		}
		sb.append("] }");
		return sb.toString();
	}
}
