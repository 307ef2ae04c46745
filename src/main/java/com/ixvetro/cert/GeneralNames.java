/*
 * Holds an ordered list of GeneralName entries encoded as a SEQUENCE OF GeneralName. Each method
 * that changes the list through this class clears the cached sequence, so length and output
 * rebuild it from the current entries. input replaces the list from a stream and refuses an empty
 * sequence, and output likewise refuses to write an empty list. The convenience overloads treat a
 * plain String as an rfc822Name and an X500Name as a directoryName, both when adding and when
 * removing.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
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

public 
class GeneralNames implements ASN1Object, Externalizable {
    /**
     * Raw vector kept in insertion order; duplicates are kept, and addGeneralNames adds whatever
     * objects the given vector holds.
     */
    private Vector				gns = new Vector();
    /**
     * Cached encoding of gns, null whenever it must be rebuilt.
     */
    private ASN1Sequence		contents;

    /**
     * Public no-argument constructor needed by Externalizable; the list starts empty.
     */
    public GeneralNames() {
    }

    public GeneralNames(X500Name dn) {
    	this(dn, null);
    }
    
    public GeneralNames(X500Name dn, String rfc822name) {
    	if (dn != null) { addGeneralName(dn); }
    	if (rfc822name != null) { addGeneralName(rfc822name); }
    }

    public GeneralNames(String rfc822name) {
    	this(null, rfc822name);
    }
    
    public GeneralNames(GeneralName gn) {
	addGeneralName(gn);
    }
    
    public GeneralNames(Vector gns) {
    	addGeneralNames(gns);
    }
    
    public GeneralNames(InputStream s) throws IOException {
        input(s);
    }

    public
    void addGeneralName(GeneralName gn) {
	// Null is ignored rather than stored.
	if (gn == null) { return; }
	gns.addElement(gn);
	clearContents();
    }
    
    public
    void addGeneralName(X500Name dn) {
	if (dn == null) { return; }
    	addGeneralName(new GeneralName(dn));
    }

    public
    void addGeneralName(String name) {
	if (name == null) { return; }
    	// The string becomes an IA5String value typed as rfc822Name.
    	addGeneralName(new GeneralName(GeneralName.Type.RFC822_NAME, name));
    }
    
    public
    void addGeneralNames(Vector gns) {
        if (gns == null) { return; }
        int size = gns.size();
        for (int i = 0; i < size; i++) {
            this.gns.addElement(gns.elementAt(i));
        }
	clearContents();
    }
    
    private 
    void clearContents() {
	contents = null;
    }
    
    public
    boolean containsGeneralName(GeneralName gn) {
        if (gn == null || gns == null || gns.size() < 1) { return false; }
    	// Relies on GeneralName.equals, so a match needs the same type and an identical value
    	// encoding.
    	return gns.contains(gn);
    }
    
    public
    GeneralName generalNameAt(int i) {
    	return (GeneralName) gns.elementAt(i);
    }
    
    public
    Enumeration generalNames() {
    	if (gns == null) { return (new Vector()).elements(); }
    	return gns.elements();
    }
    
    public
    Vector getGeneralNames() {
    	// Returns the internal vector itself, and changes made through it do not clear the cached
    	// encoding.
    	return gns;
    }
    
    public
    Vector getRFC822Names() {
    	// Returns null, not an empty vector, when there is no rfc822Name, for example when the
    	// list holds only a directoryName.
    	if (gns == null || gns.size() < 1) { return null; }
    	Vector result = null;
        for (int i = 0, length = gns.size(); i < length; i++) {
            GeneralName gn = (GeneralName) gns.elementAt(i);
            if (gn.getType().equals(GeneralName.Type.RFC822_NAME)) {
                if (result == null) {
                    result = new Vector();
                }
                // The cast holds because a GeneralName only accepts an ASN1String value for the
                // rfc822Name type.
                result.addElement(((ASN1String) gn.getValue()).getValue());
            }
        }
        return result;
    }
    
    public
    void input(InputStream s)
    throws IOException {
        clearContents();
        // Each GeneralName reads its own tagged element from this stream, and terminate runs once
        // the loop has consumed every element.
        ASN1ConstructedInputStream seqIn = new ASN1SequenceInputStream(s);
    	if (seqIn.hasMoreData()) {
    		// A fresh vector is built so that parsed entries replace the current list rather than
    		// join it.
    		gns = new Vector();
	    	while (seqIn.hasMoreData()) {
	    		gns.addElement(new GeneralName(seqIn));
	    	}
		}
		seqIn.terminate();
		// An empty SEQUENCE is rejected as invalid input.
		if (gns == null || gns.size() < 1) {
			throw new IOException("General Names can not be Empty");
		}
    }
    
    public 
    int length() {
	return toASN1Sequence().length();
    }
    
    public
    void output(OutputStream s)
    throws IOException {
		if (gns == null || gns.size() < 1) {
			throw new IOException("General Names is Empty");
		}
		toASN1Sequence().output(s);
    }

    public
    void readExternal(ObjectInput i)
    throws IOException, ClassNotFoundException {
        byte[] value;
        try {
            value = (byte[]) i.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(value));
    }
    
    public
    GeneralName removeGeneralName(int i) {
	GeneralName gn = (GeneralName) gns.elementAt(i);
	gns.removeElementAt(i);
	clearContents();
	return gn;
    }
    
    public
    boolean removeGeneralName(GeneralName gn) {
    	if (gn == null) { return false; }
	boolean result = gns.removeElement(gn);
	clearContents();
	return result;
    }
    
    public
    boolean removeGeneralName(X500Name dn) {
	if (dn == null) { return false; }
    	// The temporary GeneralName matches a stored one through equals, so removal needs an
    	// identical encoding of the name.
    	return removeGeneralName(new GeneralName(dn));
    }

    public
    boolean removeGeneralName(String name) {
	if (name == null) { return false; }
    	return removeGeneralName(new GeneralName(GeneralName.Type.RFC822_NAME, name));
    }

    public
    boolean removeGeneralNames(Vector gns) {
    	if (gns == null || gns.size() == 0) { return false; }
        boolean result = false;
        for (int i = 0, length = gns.size(); i < length; i++) {
            // removeElement drops only the first equal entry, so a name stored twice keeps one
            // copy.
            boolean removed = this.gns.removeElement(gns.elementAt(i));
            // Becomes true once any element is removed and then stays true.
            if (!result) {
                result = removed;
            }
        }
        if (result) {
            clearContents();
        }
        return result;
    }
    
    public
    int size() {
    	return gns.size();
    }
    
    private 
    ASN1Sequence toASN1Sequence() {
	if (contents == null) {
		// Built from the list as it is now and reused until a change clears it.
		contents = new ASN1Sequence(this.gns);
	}
	return contents;
    }
    
    public String toString() {
    	if (gns == null || gns.size() < 1) { 
    		return "General Names: 0 Elements\n";
    	}
    	StringBuffer result = new StringBuffer("GeneralNames: ");
        int length = gns.size();
        result.append(length).append(" Elements\n");
        for (int i = 0; i < length; i++) {
            result.append(i).append(". ").append((GeneralName) gns.elementAt(i)).append("\n");
        }
        return result.toString();
    }
    
    public 
    void writeExternal(ObjectOutput o)
    throws IOException {
        o.writeObject(Utils.toBytes(this));
    }
}
