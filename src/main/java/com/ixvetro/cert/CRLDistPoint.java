/*
 * Holds one distribution point of the cRLDistributionPoints extension: an optional name, an
 * optional array of reason flags indexed by CRLReason value, and an optional list of CRL issuer
 * GeneralNames. At least one of the three must be present both when parsing and when encoding.
 * input reads the implicitly tagged [0], [1] and [2] fields in that order from a DER sequence.
 * toASN1 builds and caches the matching sequence, which both length and output use. The public
 * setters, adders and clearers drop that cache through update, so the next encoding reflects the
 * change, and externalization round-trips through the DER bytes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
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
 * Representation of id-ce-cRLDistributionPoints.
 *
 * <pre>
 * cRLDistributionPoints  ::=  SEQUENCE SIZE (1..MAX) OF DistributionPoint
 *
 * DistributionPoint  ::=  SEQUENCE {
 * distributionPoint       [0]  DistributionPointName OPTIONAL,
 * reasons                 [1]  ReasonFlags OPTIONAL,
 * cRLIssuer               [2]  GeneralNames OPTIONAL  }
 * </pre>
 */
public class CRLDistPoint implements ASN1Object, Externalizable {

    private CRLDistPointName distPointName = null;
    /**
     * One entry per reason, indexed by CRLReason.getValue(); null when no reasons field is
     * present.
     */
    private boolean[] reasons;
    /**
     * Only tested for being above zero in toASN1. It grows on each doSetReasonFlag call and on
     * each bit read by input, and it goes back to zero only when input finds no reasons field.
     */
    private int reasonsCount;
    private Vector crlIssuer = null;
    /**
     * Cached encoding built by toASN1 and cleared by update; it is transient, so it is rebuilt
     * after deserialization.
     */
    private transient ASN1Object contents = null;

    public CRLDistPoint() {
    }

    /**
     * Construct CRL Distribution Point using the given name.
     */
    public CRLDistPoint(CRLDistPointName dpn) {
        distPointName = dpn;
    }

    /**
     * Construct CRL Distribution Point using the given CRL issuer name.
     */
    public CRLDistPoint(GeneralName crlIssuerName) {
        crlIssuer = new Vector();
        crlIssuer.addElement(crlIssuerName);
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public CRLDistPoint(InputStream in) throws IOException {
        input(in);
    }

    public void addCRLIssuerName(GeneralName name) {
        if (crlIssuer == null)
            crlIssuer = new Vector();
        crlIssuer.addElement(name);
        update();
    }

    public void clearAllReasonFlags() {
        if (reasons != null) {
            for (int i = 0, len = reasons.length; i < len; i++)
                reasons[i] = false;
            update();
        }
    }

    public void clearReasonFlag(CRLReason reason) {
        int i = reason.getValue();
        // An index past the end of the array, or a missing array, already reads as unset, so there
        // is nothing to clear.
        if (reasons != null && i < reasons.length)
            reasons[i] = false;
        update();
    }

    private void doSetReasonFlag(CRLReason reason) {
        // Grows a missing or short array to CRLReason.LIST.length and keeps the old flags. For
        // example, a 3-bit array read by input is widened before a higher-valued reason is set.
        // The cache is not cleared here; setReasonFlags therefore calls update once, after its
        // whole loop.
        if (reasons == null ||
                reasons.length < CRLReason.LIST.length) {
            boolean[] old = reasons;
            reasons = new boolean[CRLReason.LIST.length];
            if (old != null)
                System.arraycopy(old, 0, reasons, 0, old.length);
        }//if
        reasons[reason.getValue()] = true;
        reasonsCount++;
    }//doSetReasonFlag

    /**
     * Get the CRL issuer names.
     *
     * @return a vector of general names object or null
     */
    public Vector getCRLIssuerNames() {
        return crlIssuer;
    }

    public CRLDistPointName getDistPointName() {
        return distPointName;
    }

    public boolean hasReasonFlag(CRLReason reason) {
        int i = reason.getValue();
        // A missing array, or an index beyond the parsed bit length, counts as false.
        return reasons != null && i < reasons.length ? reasons[i] : false;
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public void input(InputStream in) throws IOException {
        // The cache is dropped first because every field is replaced below.
        update();
        ASN1ConstructedInputStream crlDistPointData = new ASN1SequenceInputStream(in);
        if (crlDistPointData.hasMoreData()) {
            /*
             * IMPLICIT TAGGING!
             * distPointName is tagged [0].
             */
            int tag = crlDistPointData.getCurrentTag();
            // If the first element carries any other tag, the name is treated as absent and that
            // element is left for the reasons and issuer checks.
            if (tag == 0) {
                ASN1ConstructedInputStream distPointNameData =
                        new ASN1ConstructedInputStream(crlDistPointData, tag);
                distPointName = new CRLDistPointName(distPointNameData);
                distPointNameData.terminate();
            } else
                distPointName = null;
        } else
            distPointName = null;
        if (crlDistPointData.hasMoreData()) {
            /*
             * IMPLICIT TAGGING!
             * reasons is tagged [1] and read as a bit string.
             */
            int tag = crlDistPointData.getCurrentTag();
            if (tag == 1) {
                // 3 is the universal BIT STRING tag; retagging lets ASN1BitString read the
                // implicitly tagged [1] element.
                crlDistPointData.setCurrentTag(3);
                ASN1BitString b = new ASN1BitString(crlDistPointData);
                // The array is sized to the encoded bit length, so 9 bits give 9 entries, each
                // filled from testBit.
                reasons = new boolean[b.bitLength()];
                int i = 0;
                try {
                    for (int len = reasons.length; i < len; i++) {
                        reasons[i] = b.testBit(i);
                        reasonsCount++;
                    }//for
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    // An ArrayIndexOutOfBoundsException raised while reading bit i is reported as
                    // a format error that names that bit.
                    throw new ASN1FormatException("Unknown reasons flag: " + i);
                }
            } else {
                reasons = null;
                reasonsCount = 0;
            }
        } else {
            reasons = null;
            reasonsCount = 0;
        }//else
        if (crlDistPointData.hasMoreData()) {
            /*
             * IMPLICIT TAGGING!
             * crlIssuer is tagged [2] and read as a sequence.
             */
            int tag = crlDistPointData.getCurrentTag();
            if (tag == 2) {
                // 16 is the universal SEQUENCE tag
                crlDistPointData.setCurrentTag(16);
                // A fresh vector is built, so issuer names from a previous object are not kept.
                crlIssuer = new Vector();
                ASN1ConstructedInputStream crlIssuerSeq =
                        new ASN1SequenceInputStream(crlDistPointData);
                while (crlIssuerSeq.hasMoreData())
                    crlIssuer.addElement(new GeneralName(crlIssuerSeq));
                crlIssuerSeq.terminate();
            } else
                crlIssuer = null;
        } else
            crlIssuer = null;
        crlDistPointData.terminate();
        // A sequence that yields none of the three fields is rejected.
        if (distPointName == null && reasons == null && crlIssuer == null)
            throw new ASN1FormatException("Empty DRLDistPoint input");
    }

    public int length() {
        return toASN1().length();
    }

    /**
     * @param out a stream to write this object to, DER encoded.
     */
    public void output(OutputStream out) throws IOException {
        toASN1().output(out);
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        byte[] buf;
        try {
            buf = (byte[]) in.readObject();
        } catch (ClassCastException ce) {
            throw new InvalidInputException(ce);
        }
        // Expects the byte array stored by writeExternal and parses it again; any other object
        // type is reported as InvalidInputException.
        input(new UnsyncByteArrayInputStream(buf));
    }//readExternal

    /**
     * Set the distribution point name.
     */
    public void setDistPointName(CRLDistPointName name) {
        distPointName = name;
        update();
    }//setDistPointName

    public void setReasonFlag(CRLReason reason) {
        doSetReasonFlag(reason);
        update();
    }//setReasonFlag

    public void setReasonFlags(CRLReason[] flags) {
        for (int i = 0, length = flags.length; i < length; i += 1) {
            doSetReasonFlag(flags[i]);
        }//for i
        update();
    }//setReasonFlags

    private ASN1Object toASN1() {
        if (contents == null) {
            // This is the same rule that input enforces, raised here as IllegalStateException
            // because the state was built through setters.
            if (distPointName == null && reasons == null && crlIssuer == null)
                throw new IllegalStateException
                        ("Invalid CRLDistPoint, all fields missing");
            ASN1Sequence seq = new ASN1Sequence();
            if (distPointName != null)
                seq.addElement
                        (new ASN1GenericConstructed(distPointName, 0));
            // A non-null reasons array is still left out of the encoding when reasonsCount is
            // zero.
            if (reasons != null && reasonsCount > 0) {
                ASN1BitString b = new ASN1BitString(reasons.length);
                for (int i = 0; i < reasons.length; i++) {
                    if (reasons[i])
                        b.setBit(i);
                }//for i
                // The bit string is wrapped as a primitive element tagged [1], while the name and
                // issuer use constructed [0] and [2] wrappers, matching the tags input expects.
                seq.addElement(new ASN1GenericPrimitive(b, 1));
            }//if reasons
            if (crlIssuer != null)
                seq.addElement
                        (new ASN1GenericConstructed(crlIssuer, 2));
            contents = seq;
        }//if
        return contents;
    }//toASN1

    /**
     * The fields present, with the reasons set named from CRLReason.LIST.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        if (distPointName != null)
            sb.append(" distPointName = ").append(distPointName);
        if (reasons != null) {
            sb.append(" reasons = {");
            // n counts the reason names already written, so commas appear only between names.
            for (int i = 0, n = 0; i < reasons.length; i++)
                if (reasons[i])
                    sb.append(n++ > 0 ? ", " : "").append(CRLReason.LIST[i]);
            sb.append("}");
        }
        if (crlIssuer != null)
            sb.append(" cRLIssuer = ").append(crlIssuer);
        return sb.append(" }").toString();
    }//toString

    private void update() {
        contents = null;
    }//update

    public void writeExternal(ObjectOutput out) throws IOException {
        // Stores the bytes that Utils.toBytes produces for this object; readExternal feeds them
        // back through input.
        out.writeObject(Utils.toBytes(this));
    }//writeExternal

}//CRLDistPoint
