/*
 * Represents an issuer alternative name extension whose value is a SEQUENCE of GeneralName
 * entries, mirrored in a Vector. Reading through issuerAltName() or toString parses the value once
 * via decodeValue. The constructors and addIssuerAltName change the Vector and re-encode it with
 * toByteArray, so the stored value and the list stay equal. isDecoded records whether the Vector
 * already matches the value.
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
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of IssuerAltName extension for X.509 version 3 certificate.
 */
public class IssuerAltNameExtension extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_issuerAltName;
    /**
     * Field initializers run after the superclass constructor, so the stream constructor leaves
     * this list empty until decodeValue refills it from the parsed value.
     */
    private Vector issuerAltName = new Vector();

    public IssuerAltNameExtension() {
        super(TYPE);
    }

    public IssuerAltNameExtension(GeneralName name) {
        this(name, false);
    }

    public IssuerAltNameExtension(GeneralName name, boolean critical) {
        super(TYPE, critical);
        issuerAltName.addElement(name);
        setValue(toByteArray());
    }

    public IssuerAltNameExtension(InputStream in) throws IOException {
        super(in);
    }

    public IssuerAltNameExtension(Vector names) {
        this(names, false);
    }

    public IssuerAltNameExtension(Vector names, boolean critical) {
        super(TYPE, critical);
        // The caller's Vector is kept by reference, so later outside changes are not re-encoded
        // until a mutator runs.
        issuerAltName = names;
        setValue(toByteArray());
    }

    public void addIssuerAltName(GeneralName name) {
        // Decoding before the add keeps previously encoded names. When there is no value, the name
        // goes into the empty list.
        if (!isDecoded && getValue() != null) decodeValue();
        issuerAltName.addElement(name);
        setValue(toByteArray());
    }

    private void decodeValue() {
        try {
            ByteArrayInputStream bytein =
                    new ByteArrayInputStream(getValue());
            ASN1ConstructedInputStream in =
                    new ASN1SequenceInputStream(bytein);
            issuerAltName = new Vector();
            while (in.hasMoreData()) {
                issuerAltName.addElement(new GeneralName(in));
            }
            in.terminate();
            // At least one GeneralName is required, so an empty SEQUENCE is refused.
            if (issuerAltName.size() == 0)
                throw new ASN1FormatException("No GeneralName defined for extension");
        } catch (IOException e) {
            // Parse failures become IllegalStateException. isDecoded stays false, so a later call
            // parses again.
            throw new IllegalStateException(e.toString());
        }
        isDecoded = true;
    }

    public Enumeration issuerAltName() {
        if (!isDecoded)
            decodeValue();
        // The Enumeration reads the internal Vector, not a copy.
        return issuerAltName.elements();
    }

    private byte[] toByteArray() {
        // Encodes the list and flags the fields as current, since the result becomes the new
        // value.
        byte[] arr = Utils.toBytes(new ASN1Sequence(issuerAltName));
        isDecoded = true;
        return arr;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buf =
                new StringBuffer("issuerAltNameExtension {oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical() + ", value = [");
        // contents
        if (issuerAltName != null) {
            buf.append("issuerAltNames = {");
            boolean needSep = false;
            for (int i = 0, size = issuerAltName.size(); i < size; i++) {
                if (needSep) {
                    buf.append(", ");
                }
                buf.append(((GeneralName) issuerAltName.elementAt(i)).toString());
                needSep = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
