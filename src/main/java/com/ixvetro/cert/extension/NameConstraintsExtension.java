/*
 * Holds a name-constraints certificate extension as two lists of GeneralName entries, permitted
 * and excluded, and keeps them in step with the encoded value held by the X509Extension base. The
 * lists are filled lazily: the stream and no-argument constructors leave them unset, and
 * decodeValue parses the stored bytes the first time a getter, toString or an add method needs
 * them. Every change re-encodes both lists through toByteArray and hands the bytes to setValue.
 * toByteArray also sets isDecoded, so later reads use the lists instead of parsing again.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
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
import java.util.Vector;

public class NameConstraintsExtension extends X509Extension {

	private static final ASN1ObjectID TYPE = PKIX.id_ce_nameConstraints;

	/**
	 * Null until set, decoded, or first added to; decodeValue leaves it null when no [0] element
	 * is present, and toByteArray omits it when null or empty.
	 */
	private Vector permitted; // GeneralName
	private Vector excluded; // GeneralName

	public NameConstraintsExtension() {
		super(TYPE);
	}

	public NameConstraintsExtension(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Defaults the extension to critical.
	 */
	public NameConstraintsExtension(Vector permitted, Vector excluded) {
		this(permitted, excluded, true);
	}

	public NameConstraintsExtension(
			Vector permitted, Vector excluded, boolean critical) {
		super(TYPE, critical);
		this.permitted = permitted;
		this.excluded = excluded;
		// Encodes at construction so the stored value matches the lists; because toByteArray sets
		// isDecoded, the getters will not try to parse these bytes.
		setValue(toByteArray());
	}

	public void addExcludedSubtree(GeneralName name) {
		// Decoding first keeps names already in a parsed value, which would otherwise be dropped
		// by the re-encode below; the null check skips decoding when nothing is stored, as after
		// the no-argument constructor.
		if (!isDecoded && getValue() != null) decodeValue();
		if (excluded == null)
			excluded = new Vector();

		excluded.addElement(name);
		setValue(toByteArray());
	}

	public void addPermittedSubtree(GeneralName name) {
		if (!isDecoded && getValue() != null) decodeValue();
		if (permitted == null)
			permitted = new Vector();

		permitted.addElement(name);
		setValue(toByteArray());
	}

	/**
	 * Reads the outer SEQUENCE, then an optional [0] and an optional [1], in that order; inside
	 * each, every entry is a SEQUENCE whose first element becomes a GeneralName and whose later
	 * elements are not kept. An IOException is rethrown as IllegalStateException, and isDecoded
	 * stays false on any failure.
	 */
	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream data =
				new UnsyncByteArrayInputStream(getValue());
			ASN1ConstructedInputStream in = new ASN1SequenceInputStream(data);
			// [0] permittedSubtrees, re-tagged as SEQUENCE (16)
			if (in.hasMoreData() && in.getCurrentTag() == 0) {
				in.setCurrentTag(16);
				ASN1ConstructedInputStream substream =
					new ASN1SequenceInputStream(in);
				permitted = new Vector();
				while (substream.hasMoreData()) {
					// Each subtree is read as a whole SEQUENCE so the stream moves past all its
					// elements, even though only element 0 is used.
					ASN1Sequence seq = new ASN1Sequence(substream);
					permitted.addElement(
						new GeneralName(Utils.toStream(seq.elementAt(0)))
						);
				}
				// The inner stream is finished before the outer stream is asked for its next tag.
				substream.terminate();
			}
			// [1] excludedSubtrees, re-tagged as SEQUENCE (16)
			if (in.hasMoreData() && in.getCurrentTag() == 1) {
				in.setCurrentTag(16);
				ASN1ConstructedInputStream substream =
					new ASN1SequenceInputStream(in);
				excluded = new Vector();
				while (substream.hasMoreData()) {
					ASN1Sequence seq = new ASN1Sequence(substream);
					excluded.addElement(
						new GeneralName(Utils.toStream(seq.elementAt(0)))
						);
				}
				substream.terminate();
			}
			in.terminate();
			
			// A value holding neither list is rejected; for example, the empty SEQUENCE that
			// toByteArray writes when both lists are null or empty would fail here if parsed.
			if (permitted == null && excluded == null) {
				throw new ASN1FormatException(
					"No name constraints defined for extension");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/**
	 * Returns the field itself, possibly null; changes made through it reach the encoded value
	 * only when an add method next re-encodes.
	 */
	public Vector getExcludedSubtrees() {
		if (!isDecoded) {
			decodeValue();
		}
		return excluded;
	}

	public Vector getPermittedSubtrees() {
		if (!isDecoded) {
			decodeValue();
		}
		return permitted;
	}

	/**
	 * Wraps each name in a one-element SEQUENCE inside a constructed [0] or [1]; for permitted {A}
	 * and no excluded names this gives SEQUENCE { [0] { SEQUENCE { A } } }. Every entry is cast to
	 * GeneralName, so any other element type fails with ClassCastException.
	 */
	private byte[] toByteArray() {
		ASN1Sequence values = new ASN1Sequence();

		if (permitted != null && permitted.size() > 0) {
			ASN1GenericConstructed tseq = new ASN1GenericConstructed(0);
			int size = permitted.size();
			for (int  i = 0; i < size; i++) {
				ASN1Sequence seq = new ASN1Sequence();
				seq.addElement((GeneralName)permitted.elementAt(i));
				tseq.addElement(seq);
			}
			values.addElement(tseq);
		}

		if (excluded != null && excluded.size() > 0) {
			ASN1GenericConstructed tseq = new ASN1GenericConstructed(1);
			int size = excluded.size();
			for (int  i = 0; i < size; i++) {
				ASN1Sequence seq = new ASN1Sequence();
				seq.addElement((GeneralName)excluded.elementAt(i));
				tseq.addElement(seq);
			}
			values.addElement(tseq);
		}

		byte[] data = Utils.toBytes(values);
		isDecoded = true;
		return data;
	}

	/**
	 * Prints permitted before excluded, with a separator only when both are present; permitted {A,
	 * B} and no excluded list gives "value = [permitted = {A, B}]".
	 */
	public String toString() {
		if (!isDecoded) {
			decodeValue();
		}

		StringBuffer buf = new StringBuffer("nameConstraintsExtension {"
			+ "oid = " + TYPE.toStringCompact()
			+ ", critical = " + getCritical()
			+ ", value = [");
		boolean comma = false;

		if (getPermittedSubtrees() != null) {
			comma = true;
			boolean needSep = false;
			buf.append("permitted = {");
			int size = getPermittedSubtrees().size();
			for (int i = 0; i < size; i++) {
				if (needSep) {
					buf.append(", ");
				}
				buf.append(
					((GeneralName) getPermittedSubtrees().elementAt(i))
				   			.toString());
				needSep = true;
			}
			buf.append("}");
		}

		if (getExcludedSubtrees() != null) {
			if (comma) {
				buf.append(", ");
			}
			boolean needSep = false;
			buf.append("excluded = {");
			int size = getExcludedSubtrees().size();
			for (int i = 0; i < size; i++) {
				if (needSep) {
					buf.append(", ");
				}
				buf.append(
					((GeneralName) getExcludedSubtrees().elementAt(i))
							.toString());
				needSep = true;
			}
			buf.append("}");
		}

		buf.append("]}");
		return buf.toString();
	}

}
