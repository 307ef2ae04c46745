package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 *
 * The job of RDN is to be a representation of X500 RDNs and Names.
 * The class handles conversion to and from ASN1 representation,
 * String representation, comparison to other RDNs, and comparison to
 * arbitrary objects.
 * <p>
 *
 */
public class X500RDN implements ASN1Object, Externalizable {
    /**
     * Keyed by type OID, so adding a type already present replaces its earlier value; an RDN never
     * holds two values of one type.
     */
    private Hashtable attrSet;
    /**
     * Cached encoding of attrSet; every change to attrSet must reset it to null, or length, output
     * and hashCode return stale bytes.
     */
    private ASN1Set contents;

    static {

        // Ensures that our list of attribute type OIDs and their names
        // is registered.

        OIDRegistrar.mapAttributeTypeNames();
    }

    //public for Externalizable
    public X500RDN() {
        attrSet = new Hashtable();

        contents = null;
    }

    /** Constructs an RDN with one attribute
     */
    public X500RDN(ASN1ObjectID type, ASN1Object value) {

        this();
        attrSet.put(type, new AttributeTypeAndValue(type, value));
    }

    /** Constructs an RDN with one attribute
     */
    public X500RDN(ASN1ObjectID type, String value) {

        this();
        addAttribute(type, value);
    }

    /** Reads DER or BER representation of a RDN. Note that a (singular)
      * RDN is an ASN1 set. <p>
      * Note that this method will attempt to read one and only one
      * RDN.
      * @param in An InputStream containing a DER or BER
      * representation of a RDN. Note that this is an ASN1 Set, not
      * a sequence.
      * @exception IOException On input error
      */
    public X500RDN(InputStream in) throws IOException {
        this();
        input(in);
    }


    /** Constructs a RDN from its string representation
      * @param rdn A string containing an RDN
      */
    X500RDN(String rdn) {
        this();
        input(rdn);
    }

    /** Adds an attribute to the dn
      * @param type the OID of the type of the attribute
      * @param value an ASN1String containing the value of
      * the attribute.
      */
    public void addAttribute(ASN1ObjectID type, ASN1Object value) {

        // Adding invalidates the cached encoding.
        contents = null;
        attrSet.put(type, new AttributeTypeAndValue(type, value));
    }

    /** Adds an attribute to the dn. The attribute is assigned to the
      * string type that can represent it tersest, i.e., PrintableString,
      * IA5String or UTF8String.
      * @param type the OID of the type of the attribute
      * @param value the value of the attribute
      */
    public void addAttribute(ASN1ObjectID type, String value) {

        // 19 = PrintableString, 22 = IA5String, 12 = UTF8String
        int tag = 19;

        // Picks the narrowest tag: "Smith" stays 19, "a@b" becomes 22 because '@' is not
        // printable, and any char above 127 forces 12 and stops the scan, since only UTF8String
        // can hold it.
        char[] cvalue = value.toCharArray();
        int size = cvalue.length;
        for (int i=0; i < size; i++) {
            if (cvalue[i] > 127) {
                tag = 12;
                break;
            }
            else if (tag != 22 &&
                        !isASN1Printable(cvalue[i]))
                tag = 22;
        }

        addAttribute(type, new ASN1String(value, tag));
    }

    /** Adds an attribute/value pair specification
     */
    private void addAttribute(AttributeTypeAndValue av) {

        contents = null;
        attrSet.put(av.getType(), av);
    }

    /** Compares for equality.
     * This compares the ASN1Sets for both RDNs. However, comparison
     * for Strings use fixWhitespace and case insensitive
     * equality.
     * @returns true if the elements of the ASN1 Set in both RDNs are equal
     * or are equal when they are strings and the whitespace in the string
     * values have been fixed to as defined by fixWhitespace.
     * @param obj An object to be compared to.
     */
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        X500RDN rdn = (X500RDN)obj;
        if (attrSet.size() != rdn.attrSet.size())
            return false;

        Enumeration e1 = attrSet.elements();

        // Both tables have the same size, so each type is looked up in the other table (their
        // enumeration orders may differ); the first pair that differs in type, value class or
        // value ends the comparison with false.
        while (e1.hasMoreElements()) {
            AttributeTypeAndValue ava1 = (AttributeTypeAndValue)e1.nextElement();
            AttributeTypeAndValue ava2 = (AttributeTypeAndValue)rdn.attrSet.get(ava1.getType());
            // Both must have same type OID
            if (ava2 == null)
                return false;

            // Now compare values
            ASN1Object v1 = ava1.getValue();
            ASN1Object v2 = ava2.getValue();
            // Exit if values differ in class
            if (v1.getClass() != v2.getClass())
                return false;

            if (v1 instanceof ASN1String) {
                ASN1String astr1 = (ASN1String)v1;
                ASN1String astr2 = (ASN1String)v2;
                // Only if both strings are PrintableStrings (19)
                // do we do this.
                if (astr1.getTag() == 19 &&
                    astr2.getTag() == 19) {

                     String str1 = fixWhitespace(astr1.getValue());
                     String str2 = fixWhitespace(astr2.getValue());
                     if (!str1.equalsIgnoreCase(str2)) {
                        return false;
                     }
                }
                else
                    // Do normal equality check
                    if (!astr1.getValue().equals(astr2.getValue()))
                        return false;
            }
            else
                // If the value is not a string, just compare as is.
                if (!Utils.areEqual(Utils.toBytes(v1),
                                    Utils.toBytes(v2)))
                        return false;

        }
        return true;
    }

    /**
     * Changes certain chars in a Dn value to escape chars
     */
    static String escapeValue(String value, boolean ascii) {

        StringBuffer buf = new StringBuffer(value.length());
        for (int i=0, sz=value.length(); i<sz; i++) {
            char c = value.charAt(i);
            // With ascii set, each run of chars at or above 128 is turned into UTF-8 and written
            // as one backslash and two hex digits per byte, so é gives two escaped pairs.
            if (ascii && (c >= 128)) {
                StringBuffer tmp = new StringBuffer();

                // group all non-ASCII together and convert to
                // hex
                while(true) {
                    // Append first character
                    tmp.append(c);

                    // If we are at the end or the next is ASCII, done
                    if (i == value.length() - 1 || value.charAt(i+1) < 128)
                        break;

                    c = value.charAt(++i);
                }
                // Convert group to UTF8, then to hex
                String hex = Utils.toHexString(Utils.toUTF8(tmp.toString()));
                for (int hi=0, hsz=hex.length(); hi<hsz; hi+=2) {
                    buf.append('\\');
                    buf.append(hex.charAt(hi));
                    buf.append(hex.charAt(hi+1));
                }
            }
            else if ((c < 32) || (c == 127) ||
                ((i == 0) && (c == 32)) ||
                ((i == value.length() - 1) && (c == 32))) {

                String hex;
                hex = Integer.toString(c, 16);

                buf.append('\\');
                // Pads single-digit codes so the escape always has two hex digits, as the parser
                // reads exactly two.
                if (c < 0x10)
                    buf.append('0');
                buf.append(hex);
            }
            else {
                // '#' needs escaping only at the start, where it would otherwise mark a
                // hex-encoded value.
                if ((c == '\\') || (c == ',') || (c=='+') ||
                    (c == '"') || (c == '<') || (c == '>') ||
                    (c == ';') || ((i == 0) && (c == '#')))
                    buf.append('\\');
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /** Changes sequences of more than one whitespace chars in the string into
     * a single space. It also trims leading and trailing whitespace
     */
    private static String fixWhitespace(String str) {

        str = str.trim();
        // empty string is already trimmed
        if (str.length() == 0)
            return str;

        StringBuffer buf = new StringBuffer();
        char ch = str.charAt(0);
        buf.append(ch);

        // Only the first whitespace char of a run adds a space; for example "  a \t b " becomes "a
        // b".
        for (int i=1, sz=str.length(); i<sz; i++) {
            ch = str.charAt(i);
            if (Character.isWhitespace(ch)) {
                if ( !Character.isWhitespace(str.charAt(i-1))) {
                    buf.append(' ');
                }
            }
            else buf.append(ch);
        }
        return buf.toString();
    }

    static ASN1ObjectID getTypeID(String name) {

        return OIDManager.getOIDManager().getAttributeType(name);
    }

    private static String getTypeName(ASN1ObjectID id) {

        return OIDManager.getOIDManager().getAttributeName(id);
    }

    /** Returns the value corresponding to the specified type
      */
    public ASN1Object getValue(ASN1ObjectID type) {

        // Returns null when the type is absent.
        AttributeTypeAndValue avNode =
            (AttributeTypeAndValue)attrSet.get(type);
        if (avNode != null)
            return avNode.getValue();
        return null;
    }

    /**
     * Hashes the types and values as equals compares them: strings without case and runs of
     * whitespace, other values by their DER encoding, in any order.
     */
    public int hashCode() {

        int h = 0;
        Enumeration e = attrSet.elements();
        while (e.hasMoreElements()) {
            AttributeTypeAndValue ava = (AttributeTypeAndValue)e.nextElement();
            ASN1Object v = ava.getValue();
            h += ava.getType().hashCode() ^ ((v instanceof ASN1String)
                ? fixWhitespace(((ASN1String)v).getValue()).toUpperCase(Locale.ROOT).hashCode()
                : Utils.hashBytes(v));
        }
        return h;
    }

    /** Reads a RDN from an InputStream
      */
    public void input(InputStream in) throws IOException {

        // Clear any of the current information
        contents = null;
        // Reading replaces any earlier attributes rather than merging with them.
        attrSet = new Hashtable();

        // RDN is a set
        ASN1ConstructedInputStream cin = new ASN1SetInputStream(in);

        while (cin.hasMoreData()) {
            AttributeTypeAndValue av = new AttributeTypeAndValue(cin);
            if (av != null) {
                attrSet.put(av.getType(), av);
            }
        }

        // Consumes the end of the set so the stream is positioned after this one RDN.
        cin.terminate();
    }

    /** Parse string format
      * @param str string to parse
      */
    private void input(String str) {

        int size = str.length();

        // Clear out any current information
        contents = null;
        attrSet = new Hashtable();

        StringBuffer buf = new StringBuffer();
        boolean inQuotation = false;
        boolean plusSign = false;

        for (int i = 0; i < size; i++) {
            char c = str.charAt(i);

            // Only an unquoted '+' whose previous char is not a backslash splits attributes; that
            // '+' is not kept in the buffer, and a '+' at index 0 stays part of the text.
            if ((c == '+') && !inQuotation && (i > 0) &&
                   (str.charAt(i-1) != '\\'))
                plusSign = true;
            else if ((c == '"') && ((i == 0) || (str.charAt(i-1) != '\\'))) {
                inQuotation = !inQuotation;
                buf.append(c);
            } else {
                buf.append(c);
            }

            // Either we have something like cn=name+initials=xy
            // or we are at the end of the string.
            // If plusSign, then the current char is an unescaped,
            // unquoted plus sign ending the attribute.
            if (plusSign || (i+1 == size)) {
                // A trailing '+' parses the last attribute at its own index, so nothing empty is
                // parsed after it; an empty string adds no attributes.
                parseAttribute(buf.toString());
                buf = new StringBuffer();
                inQuotation = plusSign = false;
            }
        }
    }

    /**
     * @return true if c is a character allowed in an ASN1 PrintableString
     */
    static boolean isASN1Printable(char c) {

        return (isAlpha(c) || isDigit(c) ||
                (c == ' ') || (c == '\'') || (c == '(') || (c ==')') ||
                (c == '+') || (c == ',') || (c == '-') ||
                (c == '.') || (c == '/') || (c == ':') || (c == '=') ||
                (c == '?'));
    }

    private static boolean isAlpha(char c) {

        return ((c >= 'A' && c <= 'Z') || ((c >='a') && (c<='z')));
    }

    private static boolean isDigit(char c) {

        return (c >= '0') && (c <= '9');
    }

    private static boolean isHexChar(char c) {

        return (isDigit(c) || ((c >='A') && (c<='F')) ||
            ((c >='a') && (c<='f')));
    }

    private static boolean isSpecial(char c) {

        return ((c == ',') || (c == '+') || (c == '"') ||
                (c == '<') || (c == '>') || (c == ';') ||
                (c == '\\') || (c == '#'));
    }

    static boolean isWhitespace(char c) {

        return ((c == ' ') || (c == '\t') || (c =='\r') || (c == '\n'));
    }

    /** Returns length of DER representation of the RDN
      * @returns the length
      */
    public int length() {

        return toASN1Set().length();
    }

    /** Writes a DER representation of the RDN
      */
    public void output(OutputStream out) throws IOException {

        toASN1Set().output(out);
    }

    /** Parse out an attribute/value pair: <p>
      *
      *  <code>
      *  attr ::= attr-type "=" attr-value
      *  attr-type ::= oid | short-name
      *  attr-value ::= string | quoted-string | hex-string
      *  </code>
      *
      *  @param str A string containing only one A/V pair.
      *  Whitespace in the string can be anywhere; leading and trailing
      *  whitespace is dropped.
      */
    private void parseAttribute(String str) {

        // Get attribute type

        int epos = str.indexOf("=");
        if (epos == -1)
            throw new InvalidFormatException("'=' missing in attribute");

        int i = 0;

        // Skip leading whitespace
        while (i < epos && isWhitespace(str.charAt(i)))
            i++;

        if (i == epos)
            throw new InvalidFormatException("Attribute type missing");

        int j = epos-1;
        while (j >= 0 & isWhitespace(str.charAt(j)))
            j--;

        String snid = str.substring(i, j+1);
        ASN1ObjectID type = null;
        // A leading digit means a dotted OID, an "OID." prefix in any case is stripped before
        // parsing, and anything else is looked up as an attribute name.
        if (isDigit(snid.charAt(0)))
            type = new ASN1ObjectID(snid);
        else if (snid.toUpperCase().startsWith("OID."))
            type = new ASN1ObjectID(snid.substring(4));
        else
            type = getTypeID(snid);
        if (type == null)
            throw new InvalidFormatException("Malformed attribute type");

        // Set up for parsing value

        i = epos + 1;
        // Skip leading whitespace of value
        while ((i < str.length()) &&
               isWhitespace(str.charAt(i)))
            i++;

        j = str.length()-1;
        // Skip trailing whitespace, allowing a 0 length value
        while (isWhitespace(str.charAt(j))) {
            // Stops once j falls below i, so a value of only whitespace, or nothing after '=',
            // gives an empty string.
            if (j >= i)
                j--;
            else
                break;
        }

        if (j < i)
            str = "";
        else
        // Length is at least one
            str = str.substring(i, j+1);

	// Check for hexidecimal string
	if (str.startsWith("#") && str.length() > 1) {
	    try {

		addAttribute(type, ASN1Utils.inputASN1Object(
		    Utils.fromHexString(str.substring(1))));
		return;
	    }
	    catch(IOException ie) {
		throw new InvalidFormatException("Malformed attribute value string");
	    }
	    catch(NumberFormatException ne) {
	        throw new InvalidFormatException("Malformed attribute value string");
	    }
	}

	// remove enclosing quotation marks if present
	if (str.startsWith("\"")) {
	    // A lone '"' or a quote without a closing quote is rejected.
	    if (str.length() == 1 || !str.endsWith("\""))
		throw new InvalidFormatException("Missing final '\"'");

	    str = str.substring(1, str.length() -1);
	}

	// Fill in char array with unescaped string
	StringBuffer buf = new StringBuffer(str.length());
	char ch;
	for (i=0; i<str.length(); i++) {
	    ch = str.charAt(i);
	    if (ch == '\\') {
		try {

		    // Runs of hex escapes are gathered into one byte buffer and decoded as UTF-8 together,
		    // so "\C3\A9" becomes the single char é rather than two chars; a lone backslash at the
		    // end, or a non-hex second digit, ends up as InvalidFormatException.
		    if (isHexChar(str.charAt(i+1))) {
                        // Collect consecutive hex escapes as UTF8 bytes
                        UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
                        while (i < str.length() - 1) {
                            out.write(Integer.parseInt(str.substring(i+1, i+3), 16));
                            i += 2;
                            if ((i < str.length()-1) && (str.charAt(i+1)=='\\') &&
                                isHexChar(str.charAt(i+2))) {
                                // Skip over next \
                                i++;
                            }
                            else
                                break;
                        }
                        buf.append(Utils.fromUTF8(out.toByteArray()));
                    }
		    else {
                        i++;

                        // Only special chars, backslash and quotation
                        // marks may be escaped as literals.
                        char unescaped = str.charAt(i);
                        // Besides hex pairs, only special chars, backslash and '"' may follow a
                        // backslash.
                        if (!isSpecial(unescaped) && (unescaped != '\\') &&
                            (unescaped != '"'))
                            throw new InvalidFormatException("Malformed attribute value string");

                        buf.append(unescaped);
                    }
                }
		catch(IndexOutOfBoundsException ioobe) {
		    throw new InvalidFormatException("Malformed attribute value string");
		}
		catch(NumberFormatException ne) {
		    throw new InvalidFormatException("Malformed attribute value string");
		}
                catch (IOException e) {
                    // Writes to the in-memory buffer are not expected to fail, so any IOException
                    // is rethrown unchecked.
                    throw new RuntimeException(e.toString());
                }
	    }
	    else
		buf.append(ch);
	}

	addAttribute(type, buf.toString());
    }

    /** Inputs a RDN from an externalized form
      */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {

        byte[] bytes;
        try {
            // Expects the single byte array written by writeExternal; any other object type is
            // reported as InvalidInputException.
            bytes = (byte[])in.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(bytes));
    }

    /** Prints ASCII format of the RDN
     * Escapes any non-ASCII chars to hex values.
     * @return ASCII string
     */
    public String toASCII() {

        return toString(true);
    }

    /** Returns the ASN1Set representation of the RDN.
        As per X509/ASN1, the result is a SET OF AttributeTypeAndValue
      */
    private ASN1Set toASN1Set() {

        // Builds the set once from attrSet and reuses it until an attribute is added or the RDN is
        // read again.
        if (contents == null) {
            ASN1Set set = new ASN1Set();

            Enumeration e = attrSet.elements();
            while (e.hasMoreElements()) {
                AttributeTypeAndValue ava = (AttributeTypeAndValue)e.nextElement();
                set.addElement(ava);
            }

            contents = set;
        }
        return contents;
    }


    /** Prints string representation of the RDN
     * @return string
     */
    public String toString() {

        return toString(false);
    }

    /** Prints string format, escaping any non-ASCII
     * chars if ascii==true
     */
    private String toString(boolean ascii) {

        StringBuffer buf = new StringBuffer();

        Enumeration e = attrSet.elements();

        while (e.hasMoreElements()) {
            AttributeTypeAndValue ava = (AttributeTypeAndValue)e.nextElement();
            // Print name.  If name not available, then
            // print compact OID representation (i.e., dotted decimal)
            String name = getTypeName(ava.getType());
            // Falls back to the dotted OID when no name is registered for the type.
            buf.append((name != null) ? name :
                       ava.getType().toStringCompact());

            buf.append('=');

            ASN1Object value = ava.getValue();

            if (value instanceof ASN1String) {
                buf.append(escapeValue(((ASN1String)value).getValue(), ascii));
            }
            else {
                // Non-string values are written as '#' plus the hex of their encoding, the same
                // form parseAttribute reads back.
                buf.append('#');
                buf.append(Utils.toHexString(Utils.toBytes(value)));
            }

            // Each attribute gets a trailing '+'; the last one is removed after the loop.
            buf.append('+');
        }

        // Drop the trailing '+'
        if (buf.length() > 0)
            buf.setLength(buf.length()-1);
        return buf.toString();
    }


    /** Returns an enumeration of the attribute types in this rdn
      */
    public Enumeration types() {

        return attrSet.keys();
    }

    /**
     * Changes escaped sequences in a Dn value to non-escaped
     */
    static String unescapeValue(String value) {

        // Drops each backslash and keeps the char after it; hex pairs are not decoded, so "\41"
        // gives "41", and a final backslash is kept.
        StringBuffer buf = new StringBuffer(value.length());
        for (int i=0, sz=value.length(); i<sz; i++) {
            if ((value.charAt(i) == '\\') && (i < value.length() - 1)) {
                buf.append(value.charAt(++i));
            }
            else
                buf.append(value.charAt(i));
        }
        return buf.toString();
    }


    /** Writes the externalized form
      */
    public void writeExternal(ObjectOutput out) throws IOException {

        // Serialized form is the DER encoding of the set, stored as one byte array.
        out.writeObject(Utils.toBytes(this));
    }

}
