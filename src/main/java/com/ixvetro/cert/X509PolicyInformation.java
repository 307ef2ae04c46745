/*
 * Models one PolicyInformation entry: a policy OID with an optional list of qualifiers, each
 * stored as a two-element SEQUENCE of qualifier OID and value. addCPSPointer and addUserNotice
 * build their values in the forms shown above and pass them through addPolicyQualifier, which
 * appends the pair and drops the cached encoding. outputASN1 rebuilds that encoding on demand for
 * length and output. input parses a SEQUENCE holding the OID and, if data remains, the qualifier
 * sequence; Java serialization carries the same DER bytes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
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

/**
 * <pre>
 * PolicyInformation ::= SEQUENCE {
 *      policyIdentifier   CertPolicyId,
 *      policyQualifiers   SEQUENCE SIZE (1..MAX) OF
 *              PolicyQualifierInfo OPTIONAL }
 *
 * PolicyQualifierInfo ::= SEQUENCE {
 *       policyQualifierId  PolicyQualifierId,
 *       qualifier          ANY DEFINED BY policyQualifierId }
 *
 * PolicyQualifierId ::= OBJECT IDENTIFIER ( id-qt-cps |
 *                                           id-qt-unotice )
 *
 * -- CPS pointer qualifier
 * CPSuri ::= IA5String
 *
 * -- user notice qualifier
 * UserNotice ::= SEQUENCE {
 *      noticeRef        NoticeReference OPTIONAL,
 *      explicitText     DisplayText OPTIONAL}
 *
 * NoticeReference ::= SEQUENCE {
 *      organization     DisplayText,
 *      noticeNumbers    SEQUENCE OF INTEGER }
 *
 * DisplayText ::= CHOICE {
 *      ia5String        IA5String      (SIZE (1..200)),
 *      visibleString    VisibleString  (SIZE (1..200)),
 *      bmpString        BMPString      (SIZE (1..200)),
 *      utf8String       UTF8String     (SIZE (1..200)) }
 * </pre>
 */
public class X509PolicyInformation 
	implements ASN1Object, Externalizable
{
	/**
	 * Must be set, by a constructor or by input, before addPolicyQualifier is called, since that
	 * method calls equals on it.
	 */
	private ASN1ObjectID	  id;
	/**
	 * Null means the optional qualifiers field is left out of the encoding; a vector passed to the
	 * constructor is stored as given, not copied.
	 */
	private Vector 			  policyQualifiers;
	/**
	 * Cached encoding; null means outputASN1 must rebuild it.
	 */
	private ASN1Sequence	  contents;
	
	public X509PolicyInformation() {}
	
	public X509PolicyInformation(ASN1ObjectID id)
	{
		this.id = id;
	}
	
	public X509PolicyInformation(ASN1ObjectID id, Vector policyQualifiers)
	{
		this.id = id;
		this.policyQualifiers = policyQualifiers;
	}
	
	public X509PolicyInformation(InputStream aStream)
		throws IOException
	{
		this.input(aStream);
	}
	
	public void addCPSPointer(String cpsAddr)
	{
		// 22 is the IA5String tag
		addPolicyQualifier(PKIX.id_qt_cps, 
			new ASN1String(cpsAddr, 22));
	}
	
	public void addPolicyQualifier(ASN1ObjectID qualifierID, ASN1Object object)
	{
		// For anyPolicy only the CPS and user notice qualifier types are accepted; any other
		// policy OID accepts any qualifier type.
		if (id.equals(PKIX.anyPolicy))
		{
			if (!qualifierID.equals(PKIX.id_qt_cps) &&
				!qualifierID.equals(PKIX.id_qt_unotice))
			{
				throw new IllegalArgumentException(
					"Illegal qualifier type for anyPolicy policy");
			}
		}
		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(qualifierID);
		seq.addElement(object);
		// Created on first use, so a policy with no qualifiers keeps the field null and encodes
		// without the optional sequence.
		if (policyQualifiers == null)
		{
			policyQualifiers = new Vector();
		}
		policyQualifiers.addElement(seq);
		// Drops the cached encoding so that the new qualifier appears in the next length or output
		// call.
		reset();
	}

	public void addUserNotice(String organization, int[] noticeNumbers, 
		String explicitText)
	{
		// True when exactly one of the two is null. Example: ("Org", null, "text") throws, while
		// (null, null, "text") builds a notice holding only the explicit text.
		if ((organization != null) ^ (noticeNumbers != null))
		{
			throw new IllegalArgumentException("Both or neither of " + 
				"organization and noticeNumbers must be present");
		}
		// At least a notice reference or explicit text is required, so that the notice is not an
		// empty SEQUENCE.
		if (organization == null && explicitText == null)
		{
			throw new IllegalArgumentException("No user notice content given");
		}
		ASN1Sequence notice = new ASN1Sequence();
		if (organization != null)
		{
			ASN1Sequence ref = new ASN1Sequence();
			ref.addElement(new ASN1String(organization));
			ASN1Sequence numbers = new ASN1Sequence();
			// An empty noticeNumbers array gives an empty numbers SEQUENCE.
			for (int i = 0, size = noticeNumbers.length; i < size; i++)
			{
				numbers.addElement(new ASN1Integer(noticeNumbers[i]));
			}
			ref.addElement(numbers);
			notice.addElement(ref);
		}
		if (explicitText != null)
		{
			notice.addElement(new ASN1String(explicitText));
		}
		addPolicyQualifier(PKIX.id_qt_unotice, notice);
	}
	
	public ASN1ObjectID getID()
	{
		return id;
	}

	public Vector getPolicyQualifiers()
	{
		// Returns the stored vector itself, not a copy.
		return policyQualifiers;
	}

	public void input(InputStream aStream)
		throws IOException
	{
		ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(aStream);
		id = new ASN1ObjectID(sis);
		// Qualifiers are optional, so they are read only when data remains after the OID.
		if (sis.hasMoreData())
		{
			policyQualifiers = (new ASN1Sequence(sis)).elements();
		}
		else
		{
			// Cleared so that qualifiers from an earlier state do not survive a new parse.
			policyQualifiers = null;
		}
		sis.terminate();
		reset();
	}
	
	public int length()
	{
		return this.outputASN1().length();
	}

	public void output(OutputStream aStream)
		throws IOException
	{
		this.outputASN1().output(aStream);
	}
	
	private ASN1Sequence outputASN1()
	{
		if (contents == null)
		{
			// Elements go in field order: the policy OID, then the qualifier sequence if there is
			// one.
			ASN1Sequence part = new ASN1Sequence();
			part.addElement(id);
			if (policyQualifiers != null)
			{
				part.addElement(new ASN1Sequence(policyQualifiers));
			}
			contents = part;
		}
		return contents;
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		byte[] b;
		try
		{
			b = (byte[]) in.readObject();
		}
		catch (ClassCastException e)
		{
			throw new InvalidInputException(e);
		}
		input(new UnsyncByteArrayInputStream(b));
	}

	private void reset()
	{
		contents = null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id = " + id);
		if (policyQualifiers != null)
		{
			// Qualifiers are shown as the hex of their DER encoding, not decoded.
			sb.append(", policyQualifiers = " + 
				Utils.toHexString(
					Utils.toBytes(new ASN1Sequence(policyQualifiers))));
		}
		return sb.toString();
	}
	
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeObject(Utils.toBytes(this));
	}
}
