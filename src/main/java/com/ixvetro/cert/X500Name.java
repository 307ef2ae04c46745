/*
 * Holds an X.500 distinguished name in two linked forms: an ordered vector of X500RDN components,
 * and separate string fields for country, state, locality, organization, unit and email, with the
 * common name kept by Entity. Components arrive from an ASN.1 stream, an ASN.1 sequence or a
 * comma-separated string. addComponent copies each recognized string attribute into its field. The
 * single-field setters instead discard the vector, and getComponents later rebuilds it from the
 * fields. The string form, the ASN.1 encoding and the hash are cached, and addComponent, reset and
 * the setters clear them.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/** The X500 Distinguished Name
 */
public class X500Name extends Entity implements ASN1Object {

    /**
     * Components in encoding order, which toString lists reversed; null after any setter until
     * getComponents rebuilds it.
     */
    private Vector rdnSequence = new Vector();

    private String countryName = null;
    private String stateName = null;
    private String localityName = null;
    private String organizationName = null;
    private String orgUnitName = null;
    private String email = null;

    /**
     * Caches for outputASN1, toString and hashCode; -1 in hash means not yet computed.
     */
    private ASN1Sequence contents;
    private String stringContents;
    private int hash = -1;

    public X500Name() {
    }

    /** Construct a name from the ASN.1 sequence of relative distinguished
     * names. 
     */
    X500Name(ASN1Sequence aseq) throws IOException {
	input(aseq);
    }

    public X500Name(InputStream in) throws IOException {
        input(in);
    }

    public X500Name(String asString) throws IOException {
        input(asString);
    }

    public void addComponent(ASN1ObjectID oid, ASN1String value) {
        addComponent(new X500RDN(oid, value));
    }

    public void addComponent(ASN1ObjectID oid, String value) {
        addComponent(new X500RDN(oid, value));
    }

    /**
     * Appends the RDN, then copies each string value of a known type into its field. A later RDN
     * of the same type overwrites the field, and non-ASN1String values leave fields unchanged. The
     * vector is kept, so components of types without a field survive, unlike after a setter.
     */
    public void addComponent(X500RDN rdn) {
	getComponents().addElement(rdn);
	
	for (Enumeration e = rdn.types(); e.hasMoreElements();) {
	    ASN1ObjectID oid = (ASN1ObjectID)e.nextElement();
	    ASN1Object attr = rdn.getValue(oid);
	    ASN1String value;
	    if (attr instanceof ASN1String) { 
		value = (ASN1String)attr;

		if (oid.equals(PKIX.id_at_commonName)) {
		    setName(value.getValue());
		} else if (oid.equals(PKIX.id_at_countryName)) {
		    countryName = value.getValue();
		} else if (oid.equals(PKIX.id_at_localityName)) {
		    localityName = value.getValue();
		} else if (oid.equals(PKIX.id_at_stateOrProvinceName)) {
		    stateName = value.getValue();
		} else if (oid.equals(PKIX.id_at_organizationName)) {
		    organizationName = value.getValue();
		} else if (oid.equals(PKIX.id_at_organizationalUnitName)) {
		    orgUnitName = value.getValue();
		} else if (oid.equals(PKIX.emailAddress))
		    email = value.getValue();
	    }
	}
	
	// Invalidate the cached string, encoding and hash.
	stringContents = null; 
	contents = null;
	hash = -1;
    }

    public void addComponent(String typeName, String value) {
	addComponent(X500RDN.getTypeID(typeName), value);
    }

    // This MUST be called any time the name
    // is modified with the new API
    private void clearNewAPI() {
	// Dropping the vector makes getComponents rebuild it from the fields alone, so any component
	// without a field, such as a second unit name, is gone once a setter runs.
	rdnSequence = null;
	contents = null;
	stringContents = null;
	hash = -1;
    }

    public X500RDN componentAt(int i) {
        return (X500RDN) getComponents().elementAt(i);
    }

    public Enumeration components() {
        return getComponents().elements();
    }

    /**
     * Equal only for the same runtime class with the same number of components, compared pairwise
     * in order; the fields are not compared directly.
     */
    public boolean equals(Object objToCompare) {
        boolean equal = false;

        if (this == objToCompare)
            equal = true;
        else if (objToCompare != null && getClass() == objToCompare.getClass()) {
            X500Name dn = (X500Name)objToCompare;
            if (dn.size() == size()) {
                equal = true;
                for (int i = 0, size = size(); i < size; i++) {
                    if (!componentAt(i).equals(dn.componentAt(i))) {
                        equal = false;
                        break;
                    }
                }
            }
        }
            
        return equal;
    }

    /**
     * Returns the first component in encoding order that holds a value for the type, or null; a
     * multi-valued RDN is returned whole.
     */
    public X500RDN getAttribute(ASN1ObjectID oid) {
	Enumeration components = components();
	while (components.hasMoreElements()) {
	    X500RDN component = (X500RDN)components.nextElement();
	    if (component != null && component.getValue(oid) != null)
		return component;
	}
	
	return null;
    }

    public X500RDN getAttribute(String typeName) {
	ASN1ObjectID realoid = X500RDN.getTypeID(typeName);
	
	// A type name that X500RDN does not resolve yields null without searching.
	if (realoid != null) 
	    return getAttribute(realoid);
	    
	return null;
    }
    
    public ASN1Object getAttributeValue(ASN1ObjectID oid) {

	    X500RDN rdn = getAttribute(oid);

	    if (rdn != null)
		return rdn.getValue(oid);
	    
	    return null;
    }

    public ASN1Object getAttributeValue(String typeName) {
	return getAttributeValue(X500RDN.getTypeID(typeName));
    }

    public String getCommonName() {
        return getName();
    }

    /**
     * Returns the live vector itself, so elements added to it directly bypass the field updates
     * and cache clearing that addComponent performs.
     */
    public Vector getComponents() {
        // A rebuild uses the fixed order C, ST, L, O, OU, CN, email, whatever order the values
        // were first set in.
        if (rdnSequence == null) {
	    rdnSequence = new Vector();
	    if (countryName != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_countryName,
						   countryName));
	    if (stateName != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_stateOrProvinceName,
						   stateName));
	    if (localityName != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_localityName,
						   localityName));
	    if (organizationName != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_organizationName,
						   organizationName));
	    if (orgUnitName != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_organizationalUnitName,
						   orgUnitName));
	    if (getName() != null)
		rdnSequence.addElement(new X500RDN(PKIX.id_at_commonName,
						   getName()));
	    if (email != null)
		rdnSequence.addElement(new X500RDN(PKIX.emailAddress,
						   email));
	}

        return rdnSequence;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
       The email address from the name component.
    */
    public String getEmail() {
        return email;
    }

    public String getLocalityName() {
        return localityName;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getStateName() {
        return stateName;
    }

    public int hashCode() {
        // Uses -1 to mean "not computed". A name whose components hash to -1 is recomputed on every
        // call, with the same result. Built from the components' hashes, so names that equals
        // finds equal (case and whitespace aside) hash alike.
        if (hash == -1) {
            int h = 0;
            for (int i = 0, size = size(); i < size; i++)
                h = 31 * h + componentAt(i).hashCode();
            hash = h;
        }
        return hash;
    }

    /** Initialize this name from the ASN.1 sequence of relative
     * distinguished names. */
    void input(ASN1Sequence aseq) throws IOException {
        // Goes through the stream path, so the fields are filled the same way as for any encoded
        // input.
        input(Utils.toStream(aseq));
    }

    public void input(InputStream in) throws IOException {
	// reset empties the existing vector and all fields, so the input replaces the name rather than
	// appending to it.
	reset();
        // get relative distinguished names one by one and add them
        ASN1ConstructedInputStream seqIn = new ASN1SequenceInputStream(in);
	
        while (seqIn.hasMoreData()) 
            addComponent(new X500RDN(seqIn));
        
        seqIn.terminate();
    }

    /**
     * Parses a string such as CN=Bob,O=Acme,C=US. The text is split at each comma or semicolon
     * outside double quotes, and a backslash carries the next character into the current piece
     * unsplit. Each piece becomes one X500RDN. Pieces are added last first, so the example yields
     * components C, O, CN, and toString lists them in the written order again.
     */
    public void input(String asString) throws InvalidFormatException {
	reset();
	
	// If the string is an empty string or just
	// white space, skip it.
	boolean blank = true;
	for (int i = 0, length = asString.length(); i < length; i++) {
	    if (!X500RDN.isWhitespace(asString.charAt(i))) {
		blank = false;
		break;
	    }
	}

	// An empty or all-whitespace string leaves the name empty after reset.
	if (blank)
	    return;

	StringBuffer current = 
	    new StringBuffer();
	boolean instring = false;
	boolean stop = false;
	int count = 0;
	ArrayVector rdns = new ArrayVector();
	
	while (count < asString.length()) {
	    try {
		char c = asString.charAt(count);
		switch (c) {
		case '"':
		    instring = !instring;
		    current.append(c);
		    break;

		case '\\':
		    current.append(c);
		    // A backslash as the last character makes charAt fail with an index error, which the
		    // catch below turns into InvalidFormatException.
		    current.append(asString.charAt(++count));
		    break;

		case ';':
		case ',':
		    // Separators inside quotes stay part of the value.
		    if (instring)
			current.append(c);
		    else
			stop = true;
		    break;

		default:
		    current.append(c);
		    break;
		}

		count++;
		
		// A piece ends at an unquoted separator or at the end of the string. A trailing separator
		// adds no empty piece, so "CN=a," yields one RDN. The quote state resets with each piece.
		if (stop || count == asString.length()) {
		    rdns.addElement(new X500RDN(current.toString()));
		    current = new StringBuffer();
		    stop = false;
		    instring = false;
		}

	    } catch (IndexOutOfBoundsException x) {
		// This means we didn't parse the string
		// correctly, therefore the string is malformed.
		throw new InvalidFormatException("Malformed DN string");
	    }
	}

	X500RDN[] parsed = new X500RDN[rdns.size()];
	rdns.getElements(parsed);
	// Reversed so the piece written last becomes the first component.
	for (int i = parsed.length - 1; i >= 0; i--) 
	    addComponent(parsed[i]);
    }

    public int length() {
        return outputASN1().length();
    }

    public void output(OutputStream out) throws IOException {
        outputASN1().output(out);
    }

    /**
     * Builds the sequence once and reuses it until a change clears contents; length and output
     * both read this cache.
     */
    ASN1Sequence outputASN1() {
	if (contents == null) {
	    ASN1Sequence aseq = new ASN1Sequence();

	    // size() runs before rdnSequence is read and rebuilds the vector if a setter cleared it,
	    // so the loop never reads a null vector.
	    for (int i = 0, size = size(); i < size; i++)
		aseq.addElement((X500RDN)rdnSequence.elementAt(i));
	    
	    contents = aseq;
	}
        return contents;
    }

    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException {

        // Expects the byte array that writeExternal stores, parses it as an encoded name, and
        // replaces any current contents.
        byte[] bytes = (byte[])in.readObject();

        input(new UnsyncByteArrayInputStream(bytes));
    }

    private void reset() {
	if (rdnSequence == null)
	    rdnSequence = new Vector();
	else
	    rdnSequence.removeAllElements();
	countryName = null;
	stateName = null;
	localityName = null;
	organizationName = null;
	orgUnitName = null;
	email = null;
	stringContents = null;
	contents = null;
	hash = -1;
    }

    /* Set one of the basic attributes, selected by its short name. */
    public void setAttr(String shortName, String value) {
	// Short names match ignoring case; any other name throws IllegalArgumentException instead of
	// being added as a general component.
	if (shortName.equalsIgnoreCase("C"))
	    setCountryName(value);
	else if (shortName.equalsIgnoreCase("ST"))
	    setStateName(value);
	else if (shortName.equalsIgnoreCase("L"))
	    setLocalityName(value);
	else if (shortName.equalsIgnoreCase("O"))
	    setOrganizationName(value);
	else if (shortName.equalsIgnoreCase("OU"))
	    setOrgUnitName(value);
	else if (shortName.equalsIgnoreCase("CN"))
	    setCommonName(value);
	else if (shortName.equalsIgnoreCase("Email"))
	    setEmail(value);
	else
	    throw new IllegalArgumentException((new StringBuffer()).append("Attribute '").append(shortName).append("' cannot be set using setAttr(String, String)").append(", only {C, ST, L, O, OU, CN, EMAIL} are allowed.").toString());
    }

    public void setCommonName(String commonName) {
        // The common name lives in Entity through setName, and getComponents reads it back through
        // getName when it rebuilds the vector.
        setName(commonName);
	clearNewAPI();
    }

    public void setCountryName(String newName) {
	countryName = newName;
	clearNewAPI();
    }

    public void setEmail(String newEmail) {
	email = newEmail;
	clearNewAPI();
    }

    public void setLocalityName(String newName) {
	localityName = newName;
	clearNewAPI();
    }

    public void setOrgUnitName(String newName) {
	orgUnitName = newName;
	clearNewAPI();
    }

    public void setOrganizationName(String newName) {
	organizationName = newName;
	clearNewAPI();
    }

    public void setStateName(String newName) {
	stateName = newName;
	clearNewAPI();
    }

    /** Return the number of relative distinguished names in this name. */
    public int size() {
        return getComponents().size();
    }

    /** Return the string representation of the name: the relative
     * distinguished names in reverse order, separated by commas.
     */
    public String toString() {
        // Walks the components from last to first, appending a comma after each, then cuts the
        // final comma; an empty name gives an empty string. With components C, O, CN, the CN part
        // comes first.
        if (stringContents == null) {
            StringBuffer buf = new StringBuffer();

            for (int i = size() - 1; i >= 0; i--) {
                buf.append(componentAt(i).toString());
                buf.append(',');
            }

            if (buf.length() > 0)
                buf.setLength(buf.length() - 1);

            stringContents = buf.toString();
        }
        return stringContents;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Stores the bytes from Utils.toBytes as a single byte-array object, the form readExternal
        // reads back.
        out.writeObject(Utils.toBytes(this));
    }

}
