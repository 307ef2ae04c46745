package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Representation of id-pe-authorityInfoAccess. One or more ways to access
 * information about the certificate's issuer.
 *
 * <pre>
 * AuthorityInfoAccessSyntax ::= SEQUENCE SIZE (1..MAX) OF AccessDescription
 * AccessDescription  ::=  SEQUENCE {
 * accessMethod          OBJECT IDENTIFIER,
 * accessLocation        GeneralName  }
 * </pre>
 */
public class AuthorityInfoAccess implements ASN1Object, Externalizable {

    /**
     * Mapping of access method to a {@link Vector} of GeneralName.
     */
    private Hashtable access = new Hashtable();
    /**
     * ASN.1 sequence representation of this object; null whenever this
     * object has been modified.
     */
    private ASN1Sequence contents = null;

    public AuthorityInfoAccess() {
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public AuthorityInfoAccess(InputStream in) throws IOException {
        input(in);
    }

    /**
     * @return the access methods in this set.
     */
    public Enumeration accessMethods() {
        return access.keys();
    }

    /**
     * Add an access description.
     *
     * @param id  the access method id.
     * @param loc the access location for the given method.
     */
    public void addAccessDescription(ASN1ObjectID id, GeneralName loc) {
        // Locations for the same method collect in one vector, in the order added; put only
        // replaces the entry with itself when the vector already existed.
        Vector v = (Vector) access.get(id);
        if (v == null)
            v = new Vector();
        v.addElement(loc);
        access.put(id, v);
        reset();
    }//addAccessDescription

    /**
     * @param id the access method id.
     * @return a {@link java.util.Vector} of {@link GeneralName} containing
     * the access description for id or <code>null</code> if there is
     * none.
     */
    public Vector getAccessDescriptions(ASN1ObjectID id) {
        Vector v = (Vector) access.get(id);
        // An empty vector is reported as null, the same as an absent method.
        return (v == null || v.size() <= 0) ? null : v;
    }//getAccessDescriptions

    /**
     * @param id the access method id.
     * @return true if a name is available for the given type.
     */
    public boolean hasAccessMethod(ASN1ObjectID id) {
        return getAccessDescriptions(id) != null;
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public void input(InputStream in) throws IOException {
        // The cache and table are replaced before reading, so a failed decode leaves a partially
        // filled table rather than the old one.
        reset();
        access = new Hashtable();
        ASN1ConstructedInputStream seqData =
                new ASN1SequenceInputStream(in);
        while (seqData.hasMoreData()) {
            // Each element is SEQUENCE { accessMethod, accessLocation }, read in that order.
            ASN1ConstructedInputStream accessDescData =
                    new ASN1SequenceInputStream(seqData);
            ASN1ObjectID id = new ASN1ObjectID(accessDescData);
            addAccessDescription(id, new GeneralName(accessDescData));
            accessDescData.terminate();
        }//while
        seqData.terminate();
        // Checked after the whole sequence is consumed; SIZE (1..MAX) forbids an empty sequence.
        if (access.size() == 0)
            throw new ASN1FormatException
                    ("Sequence must contain at least 1 access description");
    }

    public int length() {
        return toASN1Sequence().length();
    }

    /**
     * @return number of access methods for which access descriptions
     * can be found.
     */
    public int methodCount() {
        // Counts distinct methods, not descriptions: two locations under one method give 1.
        return access.size();
    }

    /**
     * @param out a stream to write this object to, DER encoded.
     */
    public void output(OutputStream out) throws IOException {
        toASN1Sequence().output(out);
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        byte[] buf;
        try {
            buf = (byte[]) in.readObject();
        } catch (ClassCastException ce) {
            throw new InvalidInputException(ce);
        }
        input(new UnsyncByteArrayInputStream(buf));
    }//readExternal

    /**
     * Invalidates any cached representations.
     */
    private void reset() {
        contents = null;
    }//reset

    /**
     * @return this object in the sequence form.
     */
    private ASN1Sequence toASN1Sequence() {
        // Rebuilt from the table only after reset(); each stored location becomes its own
        // AccessDescription, so two locations under one method are written as two sequences with
        // the same id.
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            Enumeration methodIds = accessMethods();
            // Methods come out in Hashtable key order, so output order need not match input order;
            // locations under one method keep their order.
            while (methodIds.hasMoreElements()) {
                ASN1ObjectID id = (ASN1ObjectID) methodIds.nextElement();
                // Going through getAccessDescriptions skips methods with empty vectors.
                Vector locations = getAccessDescriptions(id);
                if (locations != null) {
                    Enumeration e = locations.elements();
                    while (e.hasMoreElements()) {
                        ASN1Sequence accessDesc = new ASN1Sequence();
                        accessDesc.addElement(id);
                        accessDesc.addElement((GeneralName) e.nextElement());
                        seq.addElement(accessDesc);
                    }//while
                }//if
            }//while
            contents = seq;
        }//if
        return contents;
    }//toASN1Sequence

    /**
     * @return the string representation of this object.
     */
    public String toString() {
        String s = "AuthorityAccessInfo {";
        Enumeration ids = accessMethods();
        while (ids.hasMoreElements()) {
            ASN1ObjectID id = (ASN1ObjectID) ids.nextElement();
            Vector locations = getAccessDescriptions(id);
            if (locations != null) {
                Enumeration e = locations.elements();
                while (e.hasMoreElements())
                    s +=
                            " {" + id.toStringCompact() + "," +
                                    (GeneralName) e.nextElement() + "}";
            }//if
        }//while
        return s + " }";
    }//toString

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(Utils.toBytes(this));
    }//writeExternal

}//AuthorityInfoAccess
