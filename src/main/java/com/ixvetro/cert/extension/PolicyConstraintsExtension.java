/*
 * Holds a policy-constraints extension with two optional integers, requireExplicit under tag [0]
 * and inhibitMapping under tag [1], where null means the field is absent. The value constructors
 * encode immediately; the stream and no-argument constructors leave the fields unset until a
 * getter or toString runs decodeValue. There are no setters, so after construction only decoding
 * changes the fields.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class PolicyConstraintsExtension extends X509Extension {

	private static final ASN1ObjectID TYPE = PKIX.id_ce_policyConstraints;

	private BigInteger requireExplicit;
	private BigInteger inhibitMapping;

	public PolicyConstraintsExtension() {
		super(TYPE);
	}

	public PolicyConstraintsExtension(InputStream in) throws IOException {
		super(in);
	}
	
	public PolicyConstraintsExtension(
			BigInteger requireExplicit, BigInteger inhibitMapping) {
		// Defaults the extension to non-critical.
		this(requireExplicit, inhibitMapping, false);
	}
	
	public PolicyConstraintsExtension(
			BigInteger requireExplicit, BigInteger inhibitMapping,
			boolean critical) {
		super(TYPE, critical);
		this.requireExplicit = requireExplicit;
		this.inhibitMapping = inhibitMapping;
		setValue(toByteArray());
	}

	/**
	 * Reads [0] and then [1] from the outer SEQUENCE, setting a field to null when its tag is not
	 * next; at least one must be present.
	 */
	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream data =
				new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream in = new ASN1SequenceInputStream(data);

			// implicitly tagged values are re-tagged as INTEGER (2)
			if (in.hasMoreData() && in.getCurrentTag() == 0) {
				in.setCurrentTag(2);
				requireExplicit = ASN1Integer.inputValue(in);
			} else {
				requireExplicit = null;
			}
			if (in.hasMoreData() && in.getCurrentTag() == 1) {
				in.setCurrentTag(2);
				inhibitMapping = ASN1Integer.inputValue(in);
			} else {
				inhibitMapping = null;
			}
			
			// Rejects an empty SEQUENCE; isDecoded then stays false, so the next getter parses
			// again.
			if (requireExplicit == null && inhibitMapping == null) {
				throw new ASN1FormatException("Malformed extension contents");
			}
			in.terminate();
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	public BigInteger getInhibitPolicyMapping() {
		if (!isDecoded) {
			decodeValue();
		}
		return inhibitMapping;
	}

	public BigInteger getRequireExplicitPolicy() {
		if (!isDecoded) {
			decodeValue();
		}
		return requireExplicit;
	}

	/**
	 * Writes each non-null value as an INTEGER tagged [0] or [1]. Example: requireExplicit 0 and
	 * inhibitMapping null give SEQUENCE { [0] 0 }. Both null give an empty SEQUENCE, which
	 * decodeValue would reject; this object never parses it, since isDecoded is set here.
	 */
	private byte[] toByteArray() {
		ASN1Sequence ret = new ASN1Sequence();
		
		if (requireExplicit != null) {
			ret.addElement(
				new ASN1GenericPrimitive(
					new ASN1Integer(requireExplicit), 0)
				);
		}
		if (inhibitMapping != null) {
			ret.addElement(
				new ASN1GenericPrimitive(new ASN1Integer(inhibitMapping), 1)
				);
		}

		byte[] data = Utils.toBytes(ret);
		isDecoded = true;
		return data;
	}

	public String toString() {
		if (!isDecoded) {
			decodeValue();
		}
		StringBuffer buf = new StringBuffer("policyConstraintsExtension {"
			+ "oid = " + TYPE.toStringCompact()
			+ ", critical = " + getCritical()
			+ ", value = [");
		boolean comma = false;
		
		// Prints only the fields present, comma-separated, as "requireExplicit = 0, inhibitMapping
		// = 2".
		if (getRequireExplicitPolicy() != null) {
			comma = true;
			buf.append("requireExplicit = " + getRequireExplicitPolicy());
		}
		if (getInhibitPolicyMapping() != null) {
			if (comma) {
				buf.append(", ");
			}
			buf.append("inhibitMapping = " + getInhibitPolicyMapping());
		}
		
		buf.append("]}");
		return buf.toString();
	}

}
