/*
 * Models a CRL issuing distribution point: an optional distribution point name, three boolean
 * flags and an optional set of revocation reasons. Everything is kept both as fields and as an
 * encoded SEQUENCE. decodeValue reads the optional context-tagged elements 0 to 4 in order and
 * resets any absent one to its default. toByteArray writes them back in the same order, leaving
 * out false flags and a null name. Each setter and clear method decodes first if needed, changes
 * the fields and re-encodes, while isDecoded records when fields and value agree. doSetReasonFlag
 * is the shared helper that grows the reasons array before setting a bit.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of IssuingDistPoint extension for X.509 version 3 certificate.
 */
public class IssuingDistPointExtension extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_issuingDistributionPoint;
    /**
     * Null means the element tagged 0 is absent from the encoding.
     */
    private CRLDistPointName distPointName = null;
    private boolean onlyContainsUserCerts = false;
    private boolean onlyContainsCACerts = false;
    /**
     * Indexed by CRLReason value, and null when no reasons element exists. Its length follows the
     * decoded bit string, which may be shorter than CRLReason.LIST until doSetReasonFlag widens
     * it.
     */
    private boolean[] reasons;
    /**
     * Gates writing the reasons element in toByteArray. decodeValue adds one per decoded bit
     * position and doSetReasonFlag adds one per call. The clear methods leave it unchanged.
     */
    private int reasonsCount;
    private boolean indirectCRL = false;

    public IssuingDistPointExtension() {
        super(TYPE);
    }

    public IssuingDistPointExtension(InputStream in) throws IOException {
        super(in);
    }

    public IssuingDistPointExtension(boolean critical) {
        super(TYPE, critical);
        // With all fields at their defaults this encodes an empty SEQUENCE, so the value is set
        // from the start.
        setValue(toByteArray());
    }

    /**
     * Clears all revocation reason flags.
     */
    public void clearAllReasonFlags() {
        if (!isDecoded) decodeValue();
        // With no reasons array, nothing changes and nothing is re-encoded.
        if (reasons != null) {
            for (int i = 0, size = reasons.length; i < size; i++) {
                reasons[i] = false;
            }
            setValue(toByteArray());
        }
    }

    /**
     * Clears specified revocation reason flag.
     */
    public void clearReasonFlag(CRLReason code) {
        if (!isDecoded) decodeValue();
        int i = code.getValue();
        // Codes past the array end are already clear, so they are skipped. The value is re-encoded
        // either way.
        if ((reasons != null) && (i < reasons.length)) {
            reasons[i] = false;
        }
        setValue(toByteArray());
    }

    private void decodeValue() {
        try {
            // With no value yet, the current fields are encoded first, so parsing yields them
            // instead of reading a null array.
            if (getValue() == null) {
                setValue(toByteArray());
            }
            UnsyncByteArrayInputStream bytein =
                    new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream in =
                    new ASN1SequenceInputStream(bytein);
            ASN1ConstructedInputStream sub;
            if ((in.hasMoreData()) && (in.getCurrentTag() == 0)) {
                // Tag 0 is constructed and wraps the CRLDistPointName in its own stream, which is
                // terminated before the next element is read.
                sub = new ASN1ConstructedInputStream(in, 0);
                distPointName = new CRLDistPointName(sub);
                sub.terminate();
            } else {
                // Each optional element is read only when the next tag matches. A missing one
                // resets its field to the default, so a re-decode drops values left over from an
                // earlier state.
                distPointName = null;
            }
            // only contains user certs
            if ((in.hasMoreData()) && (in.getCurrentTag() == 1)) {
                in.setCurrentTag(1);
                onlyContainsUserCerts = ASN1Boolean.inputValue(in);
            } else {
                onlyContainsUserCerts = false;
            }
            // only contains CA certs
            if ((in.hasMoreData()) && (in.getCurrentTag() == 2)) {
                in.setCurrentTag(1);
                onlyContainsCACerts = ASN1Boolean.inputValue(in);
            } else {
                onlyContainsCACerts = false;
            }
            // only some reasons
            if ((in.hasMoreData()) && (in.getCurrentTag() == 3)) {
                in.setCurrentTag(3);
                ASN1BitString reasonBits = new ASN1BitString(in);
                // The array takes the bit string's own length. A bit that testBit cannot reach is
                // reported as an ASN1FormatException naming its index j.
                reasons = new boolean[reasonBits.bitLength()];
                int j = 0;
                try {
                    for (; j < reasons.length; j++) {
                        reasons[j] = reasonBits.testBit(j);
                        reasonsCount++;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw new ASN1FormatException("Unknown reasons flag: " + j);
                }
            } else {
                // Without a tag 3 element, the reasons are cleared and the counter reset.
                reasons = null;
                reasonsCount = 0;
            }
            // indirect crl
            if ((in.hasMoreData()) && (in.getCurrentTag() == 4)) {
                in.setCurrentTag(1);
                indirectCRL = ASN1Boolean.inputValue(in);
            } else {
                indirectCRL = false;
            }
            // terminate closes the outer SEQUENCE after the last optional element.
            in.terminate();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        // mark
        isDecoded = true;
    }

    private void doSetReasonFlag(CRLReason code) {
        // Widens a missing or shorter array to CRLReason.LIST.length, copying the existing bits.
        // For example, a decoded 3-bit array keeps bits 0 to 2 and gains false entries up to the
        // list size. A code value at or past that size throws ArrayIndexOutOfBoundsException.
        if ((reasons == null) || (reasons.length < CRLReason.LIST.length)) {
            boolean[] newReasons = new boolean[CRLReason.LIST.length];
            if (reasons != null) {
                System.arraycopy(reasons, 0, newReasons, 0, reasons.length);
            }
            reasons = newReasons;
        }
        reasons[code.getValue()] = true;
        reasonsCount++;
    }

    /**
     * Location (as distribution point name) of CRL with this type of
     * revocation. It returns null if no distribution point name is present.
     */
    public CRLDistPointName getDistPointName() {
        if (!isDecoded)
            decodeValue();
        return distPointName;
    }

    public boolean hasReasonFlag(CRLReason code) {
        if (!isDecoded)
            decodeValue();
        int i = code.getValue();
        // Codes past the array end read as false, which matches an encoding whose bit string stops
        // early.
        if ((reasons != null) && (i < reasons.length)) {
            return reasons[i];
        } else {
            return false;
        }
    }

    /**
     * Tests if this CRL is for indirect CRL.
     */
    public boolean isIndirectCRL() {
        if (!isDecoded)
            decodeValue();
        return indirectCRL;
    }

    /**
     * Tests if this CRL has only revocation with CA certificates.
     */
    public boolean onlyContainsCACerts() {
        if (!isDecoded)
            decodeValue();
        return onlyContainsCACerts;
    }

    /**
     * Tests if this CRL has only revocation with non-CA (user) certificates.
     */
    public boolean onlyContainsUserCerts() {
        if (!isDecoded)
            decodeValue();
        return onlyContainsUserCerts;
    }

    public void setDistPointName(CRLDistPointName name) {
        // Like each setter here, it decodes first because toByteArray rebuilds the value from all
        // fields. Skipping the decode would drop elements present only in the encoded value.
        if (!isDecoded) decodeValue();
        this.distPointName = name;
        setValue(toByteArray());
    }

    public void setIsIndirectCRL(boolean b) {
        if (!isDecoded) decodeValue();
        indirectCRL = b;
        setValue(toByteArray());
    }

    public void setOnlyContainsCACerts(boolean b) {
        if (!isDecoded) decodeValue();
        onlyContainsCACerts = b;
        setValue(toByteArray());
    }

    public void setOnlyContainsUserCerts(boolean b) {
        if (!isDecoded) decodeValue();
        onlyContainsUserCerts = b;
        setValue(toByteArray());
    }

    public void setReasonFlag(CRLReason code) {
        if (!isDecoded) decodeValue();
        doSetReasonFlag(code);
        setValue(toByteArray());
    }

    public void setReasonFlags(CRLReason[] codes) {
        if (!isDecoded) decodeValue();
        // Each code goes through doSetReasonFlag, but the value is re-encoded only once, after the
        // loop.
        for (int i = 0, size = codes.length; i < size; i++) {
            doSetReasonFlag(codes[i]);
        }
        setValue(toByteArray());
    }

    private byte[] toByteArray() {
        ASN1Sequence out = new ASN1Sequence();
        if (distPointName != null) {
            out.addElement(new ASN1GenericConstructed(distPointName, 0));
        }
        // Flags are written only when true, so a false flag and an absent element decode the same
        // way.
        if (onlyContainsUserCerts) {
            out.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 1));
        }
        if (onlyContainsCACerts) {
            out.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 2));
        }
        // The bit string is sized to the array, so after doSetReasonFlag it spans all of
        // CRLReason.LIST. It is written only while reasonsCount is above zero.
        if ((reasons != null) && (reasonsCount > 0)) {
            ASN1BitString rs = new ASN1BitString(reasons.length);
            for (int i = 0; i < reasons.length; i++) {
                if (reasons[i]) {
                    rs.setBit(i);
                }
            }
            out.addElement(new ASN1GenericPrimitive(rs, 3));
        }
        if (indirectCRL) {
            out.addElement(new ASN1GenericPrimitive(new ASN1Boolean(true), 4));
        }

        byte[] arr = Utils.toBytes(out);
        // The fields are now the source of the value the caller stores, so they are marked
        // current.
        isDecoded = true;
        return arr;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buf =
                new StringBuffer("issuingDistPointExtension {oid = " + TYPE.toStringCompact()
                + ", critical = " + getCritical() + ", value = [");
        // contents
        boolean needSep = false;
        if (getDistPointName() != null) {
            buf.append("distPointName = " + getDistPointName());
            needSep = true;
        }
        if (needSep) {
            buf.append(", ");
        }
        buf.append("onlyContainsUserCerts = " + onlyContainsUserCerts());
        buf.append(", onlyContainsCACerts = " + onlyContainsCACerts());
        // reasons
        buf.append(", onlySomeReasons = {");
        // Set reasons are printed as their CRLReason.LIST entries joined by ", ". For example,
        // bits 1 and 3 print LIST[1], LIST[3]. A null array prints {null}.
        if (reasons != null) {
            needSep = false;
            for (int i = 0; i < reasons.length; i++) {
                if (reasons[i]) {
                    if (needSep) {
                        buf.append(", ");
                    }
                    buf.append(CRLReason.LIST[i]);
                    needSep = true;
                }
            }
        } else {
            buf.append("null");
        }
        buf.append("}");
        buf.append(", indirectCRL = " + isIndirectCRL());
        buf.append("]}");
        return buf.toString();
    }
}
