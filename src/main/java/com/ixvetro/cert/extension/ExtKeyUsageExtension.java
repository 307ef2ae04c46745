/*
 * Keeps an extended key usage extension both as an encoded SEQUENCE of OBJECT IDENTIFIERs and as a
 * Vector of ASN1ObjectID purposes. decodeValue turns the stored value into the Vector on first
 * use. Constructors and addKeyPurpose change the Vector and then re-encode it with toByteArray,
 * which also marks the Vector current through isDecoded. getKeyPurposes and hasKeyPurpose read
 * only the decoded Vector.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of Extended Key Usage extension for X.509 version 3
 * certificate.
 */
public class ExtKeyUsageExtension extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_extKeyUsage;
    /**
     * Field initializers run after the superclass constructor, so even the stream constructor
     * leaves an empty Vector here until decodeValue replaces it.
     */
    private Vector keyPurposes = new Vector();

    public ExtKeyUsageExtension() {
        super(TYPE);
    }

    public ExtKeyUsageExtension(ASN1ObjectID id) {
        this(id, false);
    }

    public ExtKeyUsageExtension(ASN1ObjectID id, boolean critical) {
        super(TYPE, critical);
        keyPurposes.addElement(id);
        setValue(toByteArray());
    }

    public ExtKeyUsageExtension(InputStream in) throws IOException {
        super(in);
    }

    public ExtKeyUsageExtension(Vector purposes, boolean critical) {
        super(TYPE, critical);
        // The caller's Vector is stored by reference. toByteArray casts every element to
        // ASN1ObjectID, so an element of another type fails with ClassCastException.
        keyPurposes = purposes;
        setValue(toByteArray());
    }

    public void addKeyPurpose(ASN1ObjectID id) {
        // An instance with no value yet skips decoding and adds to the empty list. Otherwise the
        // encoded purposes are loaded first, so the new one is appended to them.
        if (!isDecoded && getValue() != null) decodeValue();
        keyPurposes.addElement(id);
        setValue(toByteArray());
    }

    private void decodeValue() {
        try {
            keyPurposes = new Vector();
            ASN1ConstructedInputStream in = new ASN1SequenceInputStream(
                    new UnsyncByteArrayInputStream(getValue()));
            while (in.hasMoreData()) {
                keyPurposes.addElement(new ASN1ObjectID(in));
            }
            in.terminate();
            // An empty SEQUENCE is rejected. An IOException becomes IllegalStateException, and
            // isDecoded stays false so a later call parses again.
            if (keyPurposes.size() == 0) {
                throw new ASN1FormatException("Malformed extension contents");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        isDecoded = true;
    }

    public Enumeration getKeyPurposes() {
        if (!isDecoded)
            decodeValue();
        // The Enumeration reads the internal Vector, not a copy.
        return keyPurposes.elements();
    }

    public boolean hasKeyPurpose(ASN1ObjectID id) {
        if (!isDecoded)
            decodeValue();
        // Membership uses Vector.contains, which compares id against each stored purpose with
        // ASN1ObjectID.equals.
        return keyPurposes.contains(id);
    }

    private byte[] toByteArray() {
        ASN1Sequence out = new ASN1Sequence();
        for (int i = 0, size = keyPurposes.size(); i < size; i++) {
            out.addElement((ASN1ObjectID) keyPurposes.elementAt(i));
        }
        byte[] arr = Utils.toBytes(out);
        // The fields are marked current because the caller stores this encoding as the value.
        isDecoded = true;
        return arr;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        // Purposes are joined with ", " inside "OIDs of key usage = {...}".
        StringBuffer buf =
                new StringBuffer("extKeyUsageExtension {oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical() + ", value = [");
        // contents
        if (keyPurposes != null) {
            buf.append("OIDs of key usage = {");
            boolean needSep = false;
            for (int i = 0, size = keyPurposes.size(); i < size; i++) {
                if (needSep) {
                    buf.append(", ");
                }
                buf.append(((ASN1ObjectID) keyPurposes.elementAt(i)).toString());
                needSep = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
