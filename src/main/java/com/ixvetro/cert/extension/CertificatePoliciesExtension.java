/*
 * Holds a certificatePolicies extension both as its encoded value and as a Vector of
 * X509PolicyInformation entries, and keeps the two in step. The encoded value is a SEQUENCE of
 * those entries. decodeValue parses it into the Vector on first read. Each constructor or add that
 * changes the Vector re-encodes it through toByteArray and setValue. isDecoded records when the
 * Vector matches the value, so readers parse only until one decode succeeds. A Vector passed in or
 * returned is the stored list itself, with no copy made.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Implementation of CertificatePolicies extension for X.509 version 3
 * certificate.
 */
public class CertificatePoliciesExtension extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_certificatePolicies;
    /**
     * Decoded policy list. It stays null until a list constructor fills it, decodeValue parses it,
     * or addCertificatePolicy creates it.
     */
    private Vector certPolicies;

    public CertificatePoliciesExtension() {
        super(TYPE);
    }

    public CertificatePoliciesExtension(X509PolicyInformation p) {
        this(p, false);
    }

    public CertificatePoliciesExtension(X509PolicyInformation p, boolean critical) {
        super(TYPE, critical);
        certPolicies = new Vector();
        certPolicies.addElement(p);
        setValue(toByteArray());
    }

    public CertificatePoliciesExtension(InputStream in) throws IOException {
        super(in);
    }

    public CertificatePoliciesExtension(Vector policies) {
        this(policies, false);
    }

    public CertificatePoliciesExtension(Vector policies, boolean critical) {
        super(TYPE, critical);
        // The caller's Vector is stored by reference. Its later changes show up in this object but
        // are not re-encoded until a mutator runs.
        certPolicies = policies;
        setValue(toByteArray());
    }

    public void addCertificatePolicy(X509PolicyInformation pol) {
        // Decoding first makes the new entry join the entries already encoded, instead of
        // replacing them with a one-element list.
        if (!isDecoded && getValue() != null) decodeValue();
        // The list is still null after the no-argument constructor.
        if (certPolicies == null) {
            certPolicies = new Vector();
        }
        certPolicies.addElement(pol);
        setValue(toByteArray());
    }

    private void decodeValue() {
        try {
            UnsyncByteArrayInputStream bytein =
                    new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream in =
                    new ASN1SequenceInputStream(bytein);
            // Each X509PolicyInformation reads one element of the outer SEQUENCE, until the stream
            // has no data left.
            certPolicies = new Vector();
            while (in.hasMoreData()) {
                certPolicies.addElement(new X509PolicyInformation(in));
            }
            in.terminate();
            // A SEQUENCE with no policy entries is rejected.
            if (certPolicies.size() == 0)
                throw new ASN1FormatException("Malformed extension contents");
        } catch (IOException e) {
            // An IOException is rethrown as an unchecked IllegalStateException carrying only its
            // text. isDecoded is set after this block, so a failed parse leaves it unset and the
            // next accessor parses again.
            throw new IllegalStateException(e.toString());
        }
        isDecoded = true;
    }

    /**
     * Returns the certificate policies / X509PolicyInformation instances.
     */
    public Vector getCertificatePolicies() {
        if (!isDecoded)
            decodeValue();
        // This is the internal Vector. Changes made through it are not re-encoded until another
        // mutator calls setValue.
        return certPolicies;
    }

    private byte[] toByteArray() {
        // Encodes the whole list as one SEQUENCE. It marks the fields current because the caller
        // stores this result as the new value.
        byte[] arr = Utils.toBytes(new ASN1Sequence(certPolicies));
        isDecoded = true;
        return arr;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        // With two policies A and B, the result reads certificatePoliciesExtension {oid = ...,
        // critical = false, value = [certificatePolicies = {A, B}]}.
        StringBuffer buf =
                new StringBuffer("certificatePoliciesExtension {oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical() + ", value = [");
        // contents
        if (getCertificatePolicies() != null) {
            buf.append("certificatePolicies = {");
            boolean needSep = false;
            for (int i = 0, size = getCertificatePolicies().size(); i < size; i++) {
                if (needSep) {
                    buf.append(", ");
                }
                buf.append(((X509PolicyInformation) getCertificatePolicies().elementAt(i)).toString());
                needSep = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
