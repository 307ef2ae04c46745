package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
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
 * An attribute set.
 */
public class AttributeSet
        implements ASN1Object, Cloneable, Externalizable {

    /**
     * Mapping of type to attributes.
     */
    private Hashtable attributes;
    /**
     * Cached DER set; null whenever the attribute table has changed through this class.
     */
    private ASN1Set contents;

    public AttributeSet() {
        attributes = new Hashtable();
    }

    /**
     * @param in a stream containing DER-encoded attribute set.
     */
    public AttributeSet(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Add an attribute.
     *
     * @param type  type of the attribute.
     * @param value a single value.
     * @return the previous attribute with this type.
     */
    public Attribute addAttribute
    (ASN1ObjectID type, ASN1Object value) {
        return addAttribute(new Attribute(type, value));
    }

    /**
     * Add an attribute.
     *
     * @param type   type of the attribute.
     * @param values values.
     * @return the previous attribute with this type.
     */
    public Attribute addAttribute
    (ASN1ObjectID type, Vector values) {
        return addAttribute(new Attribute(type, values));
    }

    /**
     * Add an attribute.
     *
     * @return the previous attribute with this type.
     */
    public Attribute addAttribute(Attribute attr) {
        // Clears the cache before the table changes. An attribute of the same type replaces the
        // old one, which is returned, or null if there was none.
        update();
        return (Attribute) attributes.put(attr.getType(), attr);
    }


    /**
     * If the attribute of the given type is in the set, the value is added.
     * If the attribute of the given type is not in the set, one is created
     * and the value added.
     */
    public void addAttributeValue(ASN1ObjectID type, ASN1Object value) {
        // An existing attribute is extended in place, so its other values are kept.
        Attribute a = getAttribute(type);
        if (a != null) // add to existing attribute
            a.addValue(value);
        else           // create new attribute
            addAttribute(type, value);
    }

    public Object clone() {
        // Hashtable.clone is shallow: both sets share the same Attribute objects, so adding a
        // value through one is seen by the other. The cache is not copied and is rebuilt on
        // demand.
        AttributeSet s = new AttributeSet();
        s.attributes = (Hashtable) attributes.clone();
        return s;
    }

    /**
     * Get the attribute corresponding to the given type.
     *
     * @return the attribute or <code>null</code> if it has no element
     * corresponding to <code>type</code>.
     */
    public Attribute getAttribute(ASN1ObjectID type) {
        // Returns null rather than throwing when the type is absent; types are matched by
        // ASN1ObjectID equals and hashCode.
        if (hasAttribute(type))
            return (Attribute) attributes.get(type);
        else
            return null;
    }//getAttribute

    /**
     * Get the set of values associated with a type.
     *
     * @return a vector of values or <code>null</code> if this set
     * has no element corresponding to <code>type</code>.
     */
    public Vector getAttributeValues(ASN1ObjectID type) {
        Attribute a = getAttribute(type);
        // The returned vector is the attribute's own, as given by Attribute.getValues.
        return (a != null) ? a.getValues() : null;
    }

    /**
     * @return <code>true</code> if this set contains an attribute with
     * the given type.
     */
    public boolean hasAttribute(ASN1ObjectID type) {
        return attributes.containsKey(type);
    }

    /**
     * @param in a stream containing DER-encoded attribute set.
     */
    public void input(InputStream in) throws IOException {
        // Starts from an empty table, so decoding replaces rather than merges with earlier
        // contents.
        attributes = new Hashtable();
        ASN1ConstructedInputStream sin = new ASN1SetInputStream(in);
        /*
         * get attributes; a later attribute of the same type replaces
         * an earlier one
         */
        while (sin.hasMoreData()) {
            Attribute a = new Attribute(sin);
            attributes.put(a.getType(), a);
        }//while
        sin.terminate();
        update();
    }//input

    /**
     * @return <code>true</code> if this attribute set is empty,
     * i.e., it has no attributes in the set.
     */
    public boolean isEmpty() {
        return attributes.isEmpty();
    }//isEmpty

    public int length() {
        return toASN1Set().length();
    }

    /**
     * @param out a stream to write this object to, DER encoded.
     */
    public void output(OutputStream out) throws IOException {
        toASN1Set().output(out);
    }//output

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
     * @return number of attributes in this set.
     */
    public int size() {
        return attributes.size();
    }//size

    /**
     * Attributes are written in Hashtable key order, which need not match the order they were read
     * or added in.
     */
    public ASN1Set toASN1Set() {
        if (contents == null) {
            ASN1Set set = new ASN1Set();
            Enumeration t = types();
            while (t.hasMoreElements())
                set.addElement
                        ((Attribute) attributes.get(t.nextElement()));
            contents = set;
        }
        return contents;
    }//toASN1Set

    /**
     * @return the string representation of this set.
     */
    public String toString() {
        String s = "{";
        Enumeration ids = types();
        while (ids.hasMoreElements()) {
            s = s + " " + ids.nextElement();
            if (ids.hasMoreElements())
                s += ",";
        }
        return s + " }";
    }//toString

    /**
     * @return types of the attributes in this set.
     */
    public Enumeration types() {
        return attributes.keys();
    }//types

    /**
     * Indicate the object has been modified.
     */
    private void update() {
        contents = null;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the DER set as a byte array; readExternal restores it through input().
        out.writeObject(Utils.toBytes(this));
    }//writeExternal

}//AttributeSet
