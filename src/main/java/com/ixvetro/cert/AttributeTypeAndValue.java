package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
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

/**
 * Attribute type and value pair.
 */
public class AttributeTypeAndValue implements ASN1Object, Externalizable {

    /**
     * Both stay null when built with the no-argument constructor until input() or readExternal()
     * runs.
     */
    private ASN1ObjectID type = null;
    private ASN1Object value = null;
    /**
     * ASN.1 sequence representation of this object.
     */
    private ASN1Sequence contents;

    public AttributeTypeAndValue() {
    }

    /**
     * Create an attribute with type and value.
     */
    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public AttributeTypeAndValue(InputStream in) throws IOException {
        input(in);
    }

    /**
     * @return the type object ID.
     */
    public ASN1ObjectID getType() {
        return type;
    }

    /**
     * @return the value of this pair.
     */
    public ASN1Object getValue() {
        return value;
    }

    /**
     * @param in a stream containing DER-encoded name.
     */
    public void input(InputStream in) throws IOException {
        // Reads SEQUENCE { type, value }: exactly one value follows the type, of whatever ASN.1
        // kind the stream holds.
        ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(in);
        type = new ASN1ObjectID(sin);
        value = ASN1Utils.inputASN1Object(sin);
        sin.terminate();
        // Clears the cached sequence so the new pair is what length() and output() encode.
        update();
    }//input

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
            buf = (byte[]) in.readObject();
        } catch (ClassCastException ce) {
            throw new InvalidInputException(ce);
        }
        input(new UnsyncByteArrayInputStream(buf));
    }//readExternal

    /**
     * The type has no setter; only the value can change after construction, and the cache is
     * cleared so the next encoding uses it.
     */
    public void setValue(ASN1Object value) {
        this.value = value;
        update();
    }//setValue

    /**
     * @return this object as a sequence.
     */
    private ASN1Sequence toASN1Sequence() {
        // Built lazily and kept until update() clears it.
        if (contents == null) {
            ASN1Sequence sequence = new ASN1Sequence();
            sequence.addElement(type);
            sequence.addElement(value);
            contents = sequence;
        }
        return contents;
    }//toASN1Sequence

    /**
     * Invalidates the cached sequence after this object has been modified.
     */
    private void update() {
        contents = null;
    }//update

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(Utils.toBytes(this));
    }
}
