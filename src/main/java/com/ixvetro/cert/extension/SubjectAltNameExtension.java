/*
 * Holds a subject-alternative-name extension as an ordered Vector of GeneralName, encoded directly
 * as a SEQUENCE of those names. As with the other extensions, the stored value is parsed lazily by
 * decodeValue on first read. addSubjectAltName decodes first, appends a name, and re-encodes
 * through toByteArray, which marks the object decoded.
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

public class SubjectAltNameExtension extends X509Extension {

	private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectAltName;

	/**
	 * Starts empty so names can be added after the no-argument constructor; the Vector
	 * constructors replace it with the caller's own vector, not a copy.
	 */
	private Vector subjAltName = new Vector();

	public SubjectAltNameExtension() {
		super(TYPE);
	}

	public SubjectAltNameExtension(GeneralName name) {
		this(name, false);
	}
	
	public SubjectAltNameExtension(GeneralName name, boolean critical) {
		super(TYPE, critical);
		subjAltName.addElement(name);
		setValue(toByteArray());
	}

	public SubjectAltNameExtension(InputStream in) throws IOException {
		super(in);
	}

	public SubjectAltNameExtension(Vector subjAltName) {
		this(subjAltName, false);
	}
	
	public SubjectAltNameExtension(Vector subjAltName, boolean critical) {
		super(TYPE, critical);
		this.subjAltName = subjAltName;
		setValue(toByteArray());
	}

	public void addSubjectAltName(GeneralName name) {
		// Decoding first keeps names already stored; otherwise the re-encode would write only the
		// names added since construction.
		if (!isDecoded && getValue() != null) decodeValue();
		subjAltName.addElement(name);
		setValue(toByteArray());
	}

	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream data =
				new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream in = new ASN1SequenceInputStream(data);

			// Names are read straight from the outer SEQUENCE with no per-entry wrapper, replacing
			// the initial empty vector.
			subjAltName = new Vector();
			while (in.hasMoreData()) {
				subjAltName.addElement(new GeneralName(in));
			}
			in.terminate();
			
			// A value with no names is rejected, and isDecoded stays false.
			if (subjAltName.size() == 0) {
				throw new ASN1FormatException(
					"No GeneralName defined for extension");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/**
	 * Enumerates the live vector in encoding order.
	 */
	public Enumeration subjectAltName() {
		if (!isDecoded) {
			decodeValue();
		}
		return subjAltName.elements();
	}
	
	private byte[] toByteArray() {
		byte[] data = Utils.toBytes(new ASN1Sequence(subjAltName));
		isDecoded = true;
		return data;
	}

	public String toString() {
		if (!isDecoded) {
			decodeValue();
		}
		StringBuffer buf = new StringBuffer("subjectAltNameExtension {"
			+ "oid = " + TYPE.toStringCompact()
			+ ", critical = " + getCritical() + ", value = [");

		// Names are printed in order, comma-separated, inside "subjectAltNames = {...}".
		if (subjAltName != null) {
			buf.append("subjectAltNames = {");
			boolean comma = false;
			int size = subjAltName.size();
			for (int i = 0; i < size; i++) {
				if (comma) {
					buf.append(", ");
				}
				buf.append(((GeneralName) subjAltName.elementAt(i)).toString());
				comma = true;
			}
			buf.append("}");
		}

		buf.append("]}");
		return buf.toString();
	}

}
