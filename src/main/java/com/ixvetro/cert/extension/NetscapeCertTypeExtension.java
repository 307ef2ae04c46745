/*
 * Holds the Netscape certificate-type extension as a BIT STRING of usage flags, mirrored in a
 * boolean array where each public constant is both a bit offset and an index into the description
 * table. The flags are decoded lazily from the stored value. Each set or clear call decodes first
 * when a value is stored but not yet parsed, edits the array, and then re-encodes through
 * toByteArray, which marks the object decoded.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class NetscapeCertTypeExtension extends X509Extension {

	// certificate types
	// DO NOT MODIFY VALUES. Note that each constant is also the bitOffset.
	public static final int SSL_CLIENT = 0;
	public static final int SSL_SERVER = 1;
	public static final int SMIME = 2;
	public static final int OBJECT_SIGNING = 3;
	private static final int RESERVED = 4;
	public static final int SSL_CA = 5;
	public static final int SMIME_CA = 6;
	public static final int OBJECT_SIGNING_CA = 7;

	/**
	 * Its length (eight) sizes the flag array and bounds toString's loop; its order must match the
	 * description array entry for entry.
	 */
	private static final int[] LIST = { 
		SSL_CLIENT, SSL_SERVER, SMIME, OBJECT_SIGNING, RESERVED, SSL_CA,
		SMIME_CA, OBJECT_SIGNING_CA };

	private static final String[] description =
		{ "SSL CLIENT", "SSL SERVER", "SMIME", "OBJECT SIGNING", "RESERVED",
		  "SSL_CA", "SMIME CA", "OBJECT SIGNING_CA" };

	private static final ASN1ObjectID TYPE = id_netscape_ce_type;

	/** usage flags, indexed by bit offset. */
	private boolean[] certUsage = new boolean[LIST.length];

	public NetscapeCertTypeExtension() {
		super(TYPE);
	}

	public NetscapeCertTypeExtension(InputStream in) throws IOException {
		super(in);
	}

	/** Use this constructor if no usage flags to be set
	 *  right now.  Set them later with setUsageFlags().
	 **/
	public NetscapeCertTypeExtension(boolean critical) {
		super(TYPE, critical);
		// With no flags given, this encodes eight clear bits.
		setValue(toByteArray());
	}

	public NetscapeCertTypeExtension(int[] usageFlags, boolean critical) {
		super(TYPE, critical);
		setUsageFlags(usageFlags);
	}

	public void clearAllUsageFlags() {
		if (!isDecoded && getValue() != null) decodeValue();
		if (certUsage != null) {
			// Clearing keeps the array length, so the re-encoded BIT STRING keeps the same bit
			// count.
			int nbOffset = certUsage.length;
			for (int i = 0; i < nbOffset; i++) {
				certUsage[i] = false;
			}
			setValue(toByteArray());
		}
	}

	public void clearUsageFlag(int bitOffset) {
		if (!isDecoded && getValue() != null) decodeValue();
		if (certUsage != null) {
			// An offset at or past the array length is ignored, but the value is still re-encoded.
			if (bitOffset < certUsage.length) {
				certUsage[bitOffset] = false;
			}
		}
		setValue(toByteArray());
	}

	private void decodeValue() {
		try {
			UnsyncByteArrayInputStream ba = new UnsyncByteArrayInputStream(getValue());
			ASN1BitString bits = new ASN1BitString(ba);
			// The array takes the decoded bit length, which may be shorter or longer than eight.
			certUsage = new boolean[bits.bitLength()];
			
			int i = 0;
			try {
				for (; i < certUsage.length; i++) {
					certUsage[i] = bits.testBit(i);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new ASN1FormatException(
					"Unknown cert usage flag: " + i);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		isDecoded = true;
	}

	/** does no decode */
	private void doSetUsageFlag(int bitOffset) {
		// Grows a missing or short array to eight entries, copying the old flags; an array longer
		// than eight is kept. Example: a decoded 3-bit value with SSL_CA (5) set becomes eight
		// entries, bits 0 to 2 copied and index 5 true.
		if (certUsage == null || certUsage.length < LIST.length) {
			boolean[] oldUsage = certUsage;
			certUsage = new boolean[LIST.length];
			if (oldUsage != null) {
				System.arraycopy(oldUsage, 0, certUsage, 0, oldUsage.length);
			}
		}
		certUsage[bitOffset] = true;
	}

	/**
	 * Unlike the setters, this decodes without checking for a stored value; an offset past the
	 * array length returns false.
	 */
	public boolean hasUsageFlag(int bitOffset) {
		if (!isDecoded) {
			decodeValue();
		}
		if (certUsage != null) {
			if (bitOffset < certUsage.length)
			return certUsage[bitOffset]; // else ArrayIndexOutOfBoundsException 
		}
		return false;
	}

	public void setUsageFlag(int bitOffset) {
		if (!isDecoded && getValue() != null) decodeValue();
		doSetUsageFlag(bitOffset);
		setValue(toByteArray()); // sets isDecoded
	}

	public void setUsageFlags(int[] bitOffsets) {
		if (!isDecoded && getValue() != null) decodeValue();
		int size = bitOffsets.length;
		for (int i = 0; i < size; i++) {
			doSetUsageFlag(bitOffsets[i]);
		}
		setValue(toByteArray());
	}

	private byte[] toByteArray() {
		// The bit count equals the array length, and only true entries are set as bits.
		ASN1BitString bits = new ASN1BitString(certUsage.length);
		for (int i = 0; i < certUsage.length; i++) {
			if (certUsage[i]) bits.setBit(i);
		}
		byte[] data = Utils.toBytes(bits);
		isDecoded = true;
		return data;
	}

	public String toString() {
		if (!isDecoded) {
			decodeValue();
		}
		StringBuffer buf = new StringBuffer("netscapeCertTypeExtension {"
			+ "oid = " + TYPE.toStringCompact()
			+ ", critical = " + getCritical() + ", value = [");
		boolean comma = false;
		// Walks the eight known offsets; offsets beyond a shorter decoded array read as false and
		// print nothing. With bits 1 and 5 set the output is "SSL SERVER, SSL_CA".
		for (int i = 0; i < LIST.length; i++) {
			if (hasUsageFlag(i)) {
				if (comma) {
					buf.append(", ");
				}
				buf.append(description[i]);
				comma = true;
			}
		}
		buf.append("]}");
		return buf.toString();
	}
}
