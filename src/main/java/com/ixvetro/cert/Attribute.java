package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;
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
import java.util.Vector;

/**
 * An attribute.
 */
public class Attribute implements ASN1Object, Externalizable {

    /**
     * Type of attribute contained in this object.
     */
    private ASN1ObjectID type;
    /**
     * Values of this attribute.
     */
    private Vector values;
    /**
     * ASN.1 sequence representation of this attribute.
     */
    private ASN1Sequence seq = null;

    /**
     * Leaves type and values null; only input() or readExternal() fills them for an object made
     * this way.
     */
    public Attribute() {
    }

    /**
     * @param type the object ID for this attribute.
     */
    public Attribute(ASN1ObjectID type) {
        this.type = type;
        values = new Vector();
    }

    /**
     * @param type  object ID for this attribute.
     * @param value a value for this attribute.
     */
    public Attribute(ASN1ObjectID type, ASN1Object value) {
        // The chained constructor creates the values vector, which addValue needs before it can
        // append.
        this(type);
        addValue(value);
    }

    /**
     * @param type   object ID for this attribute.
     * @param values a set of values for this attribute.
     */
    public Attribute(ASN1ObjectID type, Vector values) {
        this(type);
        setValues(values);
    }

    /**
     * @param in a stream containing DER-encoded attribute data.
     */
    public Attribute(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Add a value to the values set.
     *
     * @param value the new value.
     */
    public void addValue(ASN1Object value) {
        values.addElement(value);
        reset();
    }

    /**
     * Get the attribute type.
     *
     * @return the object ID for the type of this attribute.
     */
    public ASN1ObjectID getType() {
        return type;
    }

    /**
     * Get the values.
     *
     * @return a vector of values for this attribute.
     */
    public Vector getValues() {
        // Returns the backing vector itself, not a copy.
        return values;
    }

    /**
     * @param in a stream containing DER-encoded attribute data.
     */
    public void input(InputStream in) throws IOException {
        // Reads SEQUENCE { type, SET OF value }; the previous type and values are replaced, not
        // merged.
        ASN1ConstructedInputStream seqIn = new ASN1SequenceInputStream(in);
        type = new ASN1ObjectID(seqIn);
        values = new Vector();
        ASN1ConstructedInputStream valuesIn = new ASN1SetInputStream(seqIn);
        // The body runs once before the test, so one value is always read.
        do {
            values.addElement(ASN1Utils.inputASN1Object(valuesIn));
        }
        while (valuesIn.hasMoreData());
        valuesIn.terminate();
        seqIn.terminate();
        // Drops any cached encoding so length() and output() reflect the decoded content.
        reset();
    }

    public int length() {
        return toASN1Sequence().length();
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
            // Expects the byte array written by writeExternal; any other object type is reported
            // as InvalidInputException.
            buf = (byte[]) in.readObject();
        } catch (ClassCastException ce) {
            throw new InvalidInputException(ce);
        }
        input(new UnsyncByteArrayInputStream(buf));
    }

    /**
     * Invalidates any cached data.
     */
    private void reset() {
        seq = null;
    }

    /**
     * @param values set the values for this attribute.
     * @exception IllegalArgumentException if <code>values</code> is empty.
     */
    public void setValues(Vector values) {
        // The check comes before clearing, so an empty argument leaves the current values intact.
        if ((values.size() == 0))
            throw new IllegalArgumentException
                    ("Attribute value set may not be empty");
        this.values.removeAllElements();
        reset();
        int valSize = values.size();
        // Each element is cast to ASN1Object, so a foreign element raises ClassCastException after
        // the old values were already cleared.
        for (int i = 0; i < valSize; i++)
            this.values.addElement((ASN1Object) values.elementAt(i));
    }

    /**
     * @return the number of values for this attribute.
     */
    public int size() {
        return values.size();
    }

    /**
     * @return this object as a sequence.
     */
    private ASN1Sequence toASN1Sequence() {
        // Built once and reused until reset() clears it; addValue, setValues and input all call
        // reset().
        if (seq == null) {
            ASN1Sequence sequence = new ASN1Sequence();
            sequence.addElement(type);
            sequence.addElement(new ASN1Set(values()));
            seq = sequence;
        }
        return seq;
    }

    /**
     * @return a string representation of this attribute.
     */
    public String toString() {
        String s = type + " : {";
        Enumeration e = values();
        while (e.hasMoreElements()) {
            s += " " + e.nextElement();
            if (e.hasMoreElements())
                s += ",";
        }
        return s + " }";
    }

    /**
     * @return the values of this attribute as an {@link Enumeration}.
     */
    public Enumeration values() {
        return values.elements();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Stores the DER encoding as one byte array; readExternal decodes it back with input().
        out.writeObject(Utils.toBytes(this));
    }

}
