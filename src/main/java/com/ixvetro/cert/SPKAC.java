package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * 
 * <p>
 * The <code>SPKAC</code> class manages signed public keys and challenges
 * (SPKACs).
 * </p>
 * 
 * <p>
 * These messages have the ASN.1 definition:
 * 
 * <blockquote><pre>
 * SignedPublicKeyAndChallenge ::= SEQUENCE {
 *   publicKeyAndChallenge PublicKeyAndChallenge,
 *   signatureAlgorithm    AlgorithmIdentifier,
 *   signature             BIT STRING
 * }
 * PublicKeyAndChallenge ::= SEQUENCE {
 *   spki                  SubjectPublicKeyInfo,
 *   challenge             IA5STRING
 * }
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *   algorithm             AlgorithmIdentifier,
 *   subjectPublicKey      BIT STRING
 * }
 * AlgorithmIdentifier ::= SEQUENCE {
 *   algorithm             OBJECT IDENTIFIER,
 *   parameters            ANY DEFINED BY algorithm OPTIONAL
 * }
 * </pre></blockquote>
 * </p>
 * 
 * <p>
 * Instances of this class can be in two states, input or output. Input state is
 * entered by calling one of the input() methods, output state is entered by
 * constructing an instance from a key pair.
 * </p>
 * 
 * <p>
 * In output state, the input() methods should not be called.
 * </p>
 */

public class SPKAC implements ASN1Object, Externalizable {

	/**
	 * Leaves the challenge and keys null. A later input() adopts whatever challenge the stream
	 * carries.
	 */
	public SPKAC() {
		this.contents = null;
	}

	/**
	 * <p>
	 * Constructs an instance from the specified key pair and the default source
	 * of random bits
	 * </p>
	 */

	public SPKAC(KeyPair keys) {
		this(keys, RandomBitsSource.getDefault());
	}

	/**
	 * <p>
	 * Constructs an instance from the specified key pair and source of random
	 * bits
	 * </p>
	 */

	public SPKAC(KeyPair keys, RandomBitsSource rbs) {
		// The key-pair constructors default the challenge to the empty string.
		this("", keys, rbs);
	}

	/**
	 * <p>
	 * Constructs an instance by reading <code>SignedPublicKeyAndChallenge</code>
	 * object from <code>in</code>. The challenge is taken from the stream.
	 * </p>
	 * 
	 * @see #input(java.io.InputStream)
	 */

	public SPKAC(InputStream in) throws IOException {
		this();
		input(in);
	}

	/**
	 * <p>
	 * Constructs an instance from a challenge specified as a printable string. No
	 * public key is specified, so the instance is in input state. Only subject
	 * public key infos that specify the same challenge as <code>chal</code>
	 * will be accepted during input operations.
	 * </p>
	 * 
	 * @see #input(java.io.InputStream)
	 * @see #input(java.lang.String)
	 * @see #SPKAC(java.lang.String,java.io.InputStream)
	 */

	public SPKAC(String chal) {
		challenge = chal;
	}

	/**
	 * <p>
	 * Constructs an instance from the specified key pair and challenge string.
	 * </p>
	 */

	public SPKAC(String chal, KeyPair keys) {
		this(chal, keys, RandomBitsSource.getDefault());
	}

	/**
	 * <p>
	 * Constructs an instance from the specified key pair and challenge string.
	 * </p>
	 */

	public SPKAC(String chal, KeyPair keys, RandomBitsSource rbs) {
		// Nothing is signed here. The signature is made lazily by outputASN1 on the first call to
		// length(), output() or toBase64().
		pubKey = keys.getPublic();
		privKey = keys.getPrivate();
		challenge = chal;
		this.rbs = rbs;
	}

	/**
	 * <p>
	 * Constructs an instance by reading a
	 * <code>SignedPublicKeyAndChallenge</code> object from <code>in</code>.
	 * The specified challenge is used to verify the SPKAC. The instance is in
	 * input state.
	 * </p>
	 * 
	 * @see #input(java.io.InputStream)
	 */

	public SPKAC(String chal, InputStream in) throws IOException {
		this(chal);
		input(in);
	}

	/**
	 * <p>
	 * Constructs an instance by reading a signed public key and challenge from
	 * <code>str</code>. The public key and challenge are presumed to be in the
	 * RFC 1421 printable encoding of a <code>SignedPublicKeyAndChallenge</code>.
	 * </p>
	 * 
	 * @see #input(java.lang.String)
	 */

	public SPKAC(String chal, String str) throws IOException {
		this(chal);
		input(str);
	}

	/**
	 * <p>
	 * Returns the challenge associated with this instance. If no challenge was
	 * given and no SPKAC has been read, this method will return
	 * <code>null</code>.
	 * </p>
	 * 
	 * @see #SPKAC(java.lang.String)
	 * @see #SPKAC(java.lang.String,java.io.InputStream)
	 * @see #SPKAC(java.lang.String,java.lang.String)
	 */

	public String getChallenge() {
		return challenge;
	}

	/**
	 * <p>
	 * Returns the public key currently represented by this instance. If no key
	 * has been set or read, the method will return <code>null</code>.
	 * </p>
	 * 
	 * @see #input(java.io.InputStream)
	 * @see #SPKAC(java.lang.String,java.lang.String)
	 */

	public PublicKey getPublicKey() {
		return pubKey;
	}

	/* Try to read a SignedPublicKeyAndChallenge from the sequence. */

	/* package */void input(ASN1Sequence seq) throws IOException {
		// Stored before any check, so a sequence that fails the checks below is still held in
		// contents. An accepted sequence is written back by output() as read, without re-signing.
		contents = seq;

		ASN1Sequence publicKeyAndChallenge = null;
		String chal = null;
		try {
			// Elements of the wrong type surface as ClassCastException and are reported as
			// ASN1FormatException.
			publicKeyAndChallenge = (ASN1Sequence) seq.elementAt(0);
			pubKey = CryptoUtils
					.inputSPKI((ASN1Sequence) publicKeyAndChallenge.elementAt(0));
			chal = ((ASN1String) publicKeyAndChallenge.elementAt(1)).getValue();
		} catch (ClassCastException e) {
			throw new ASN1FormatException(e.toString());
		}
		// A preset challenge must match exactly. With none preset, the stream's challenge is
		// adopted. This check runs before the signature check, so a mismatch is reported first.
		if (challenge == null)
			challenge = chal;
		else if (!challenge.equals(chal))
			throw new IOException("Challenge does not equal the expected value");
		// The signature is checked against the public key carried inside the same SPKAC. This
		// shows possession of the matching private key, not who holds it.
		if (!CryptoUtils.verifySignedASN1(seq, pubKey))
			throw new IOException("Invalid signature");
	}

	/**
	 * <p>
	 * Accesses the object by reading a
	 * <code>SignedPublicKeyAndChallenge</code> object directly from
	 * <code>in</code>.
	 * </p>
	 * 
	 * @see #output(java.io.OutputStream)
	 * @see #toBase64()
	 */

	public void input(InputStream in) throws IOException {
		input(new ASN1Sequence(in));
	}

	/**
	 * <p>
	 * Accesses the object by reading the RFC 1421 printable string
	 * <code>base64pki</code>. The object must contain a SPKAC in DER form.
	 * </p>
	 * 
	 * @see #toBase64()
	 */

	public void input(String base64pki) throws IOException {
		// The whole string is base64-decoded before any ASN.1 parsing starts.
		byte[] b = Utils.fromBase64(base64pki);
		input(new UnsyncByteArrayInputStream(b));
	}

	/**
	 * <p>
	 * Returns the number of bytes to be written by this instance if
	 * <code>output()</code> were to be called.
	 * </p>
	 * 
	 * @see #output(OutputStream)
	 */

	public int length() {
		return outputASN1().length();
	}

	/**
	 * <p>
	 * Writes the signed public key and challenge to the output stream
	 * <code>out</code>.
	 * </p>
	 * 
	 * @see #length()
	 */

	public void output(OutputStream out) throws IOException {
		outputASN1().output(out);
	}

	/**
	 * Returns the cached sequence when present. In input state this is the sequence read; in
	 * output state it is the one signed on the first call.
	 */
	private ASN1Sequence outputASN1() {
		if (contents != null)
			return contents;

		ASN1Sequence publicKeyAndChallenge = new ASN1Sequence();
		publicKeyAndChallenge.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
		/* 22 is the IA5String tag */
		publicKeyAndChallenge.addElement(new ASN1String(challenge, 22));
		// length() declares no IOException, so StreamableOutputException must be unchecked. A
		// signing failure therefore surfaces as a runtime exception from length(), output() or
		// toBase64().
		try {
			contents = CryptoUtils.signASN1(publicKeyAndChallenge, privKey,
					rbs);
		} catch (SignatureException cause) {
			throw new StreamableOutputException(cause.toString());
		}
		return contents;
	}

	/**
	 * Restore this object from the serialized object <code>in</code>.
	 * 
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		byte[] externalData;
		try {
			externalData = (byte[]) in.readObject();
		} catch (ClassCastException e) {
			throw new InvalidInputException(e);
		}
		// Goes through input(), so the restored instance is in input state and its signature is
		// checked again. With no challenge preset, the stored challenge is adopted.
		input(new UnsyncByteArrayInputStream(externalData));
	}

	/**
	 * <p>
	 * Returns a string encoding of this object, as per RFC 1421.
	 * </p>
	 */

	public String toBase64() throws IOException {
		// The buffer is sized by length(), so output() must write exactly that many bytes.
		FixedByteArrayOutputStream ba = new FixedByteArrayOutputStream(length());
		output(ba);
		return Utils.toBase64(ba.getBytes());
	}

	/**
	 * Serialize this object onto the output stream <code>out</code>.
	 * 
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes the DER encoding. For an instance in output state this triggers signing.
		out.writeObject(Utils.toBytes(this));
	}

	private String challenge;

	private PublicKey pubKey;

	private PrivateKey privKey;

	private ASN1Sequence contents;

	/* source of random bits used when signing */
	private transient RandomBitsSource rbs;

}
