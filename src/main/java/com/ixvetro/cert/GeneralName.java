/*
 * Represents one X.509 GeneralName choice as a Type plus an untagged value that carries its own
 * universal tag. Both construction and input end in initialize, which checks the value against the
 * type before storing either, so a failed check leaves the object unchanged. Reading swaps the
 * context tag on the wire for the universal tag of the underlying type. Writing goes back the
 * other way through getContents, which caches the tagged form until the next initialize. Java
 * serialization carries that same encoding as a byte array.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class GeneralName implements ASN1Object, Externalizable {
    private Type type;
    /**
     * Holds the value under its universal tag, for example an IA5String for a DNS name, not the
     * context-tagged form.
     */
    private ASN1Object value;
    /**
     * Lazily built tagged encoding used by length and output; initialize resets it to null so it
     * is rebuilt from the new type and value.
     */
    private ASN1Object contents = null;
    
    public static class Type {
        /**
         * The numbers are the context tag numbers of the GeneralName CHOICE, which getContents and
         * input map to and from universal tags. Types are compared by identity, which works
         * because the constructor is private and only these nine instances exist.
         */
        public static final Type OTHER_NAME = new Type(0, "otherName");
        public static final Type RFC822_NAME = new Type(1, "rfc822Name");
        public static final Type DNS_NAME = new Type(2, "dNSName");
        public static final Type X400_ADDRESS = new Type(3, "x400Address");
        public static final Type DIRECTORY_NAME = new Type(4, "directoryName");
        public static final Type EDI_PARTY_NAME = new Type(5, "ediPartyName");
        public static final Type URI = new Type(6, "uniformResourceIdentifier");
        public static final Type IP_ADDRESS = new Type(7, "iPAddress");
        public static final Type REGISTERED_ID = new Type(8, "registeredID");
        
        private int tag;
        private String name;
        private Type(int tag, String name) {
            this.tag = tag;
            this.name = name;
        }
        private int getTag() {
            return tag;
        }
        public String toString() {
            return name;
        }
    }

    /**
     * Needed by Externalizable; type and value stay null until input or readExternal runs, and
     * until then toString returns an empty string.
     */
    public GeneralName() {
    }

    public GeneralName(Type t, ASN1Object v) {
        try {
            initialize(t, v);
        }
        catch (IOException e) {
            // Validation failures surface as unchecked exceptions, so callers of this constructor
            // need not handle IOException.
            throw new IllegalArgumentException(e.toString());
        }
    }
    
    // 22 is the IA5String tag
    public GeneralName(Type t, String v) {
	this(t, new ASN1String(v, 22));
    }
    
    public GeneralName(X500Name v) {
        this(Type.DIRECTORY_NAME, v);
    }

    public GeneralName(InputStream s) throws IOException {
        input(s);
    }
    
    public boolean equals(Object x) {
        if (this == x) { return true; }
        if (x == null) { return false; }

        if (getClass() == x.getClass()) {
            GeneralName that = (GeneralName) x;
            // Type instances are singletons, so identity is enough here; the values then match
            // only when their encodings are byte for byte equal.
            if (type == that.type) {
        	return Utils.areEqual(Utils.toBytes(value),
        		Utils.toBytes(that.value));
            }
            return false;
        }
        else if (x instanceof ASN1Object) {
            // A plain ASN1Object is compared with the untagged value, so its encoding must carry
            // the universal tag, not the context tag, to match.
            return Utils.areEqual(Utils.toBytes(value), Utils.toBytes((ASN1Object) x));
        }
        return false;
    }

    /**
     * Hashes the value's encoding, which equals compares.
     */
    public int hashCode() {
        return Utils.hashBytes(value);
    }

    private
    ASN1Object getContents() {
	if (contents == null) {
	    // For the primitive and sequence choices, the context tag takes the place of the universal
	    // tag of the value, which is the reverse of the substitution done in input.
	    switch (type.getTag()) {
		case 0: case 1: case 2: case 3:
		case 5: case 6: case 7: case 8:
		    contents = ASN1Utils.addImplicitTag(value, type.getTag());
		    break;
		// directoryName is wrapped rather than re-tagged, because Name is itself a CHOICE and must
		// keep its own tag inside an explicit [4]; input reads this wrapper with
		// ASN1ConstructedInputStream.
		case 4:
		    contents = new ASN1GenericConstructed(value, type.getTag());
		    break;
	    }
	}
	return contents;
    }
    
    public Type getType() {
    	return type;
    }
    
    public ASN1Object getValue() {
    	return value;
    }
    
    private void initialize(Type t, ASN1Object v)
    throws IOException {
        
        // Parses an OID followed by a [0] constructed item and discards both; only the exceptions
        // they may throw matter.
        if (t == Type.OTHER_NAME) {
            ASN1SequenceInputStream s = new ASN1SequenceInputStream(
        	Utils.toStream(v));
            new ASN1ObjectID(s); // OtherName.type
            new ASN1ConstructedInputStream(s, 0); // OtherName.value
        }
        else if (t == Type.RFC822_NAME || t == Type.DNS_NAME 
                || t == Type.URI) {
            if (!(v instanceof ASN1String)) {
                throw new ASN1FormatException("Invalid value for " + t);
            }
            // An ASN1String with another tag, such as a UTF8String, is refused even though its
            // class matches.
            if (((ASN1String) v).getTag() != 22) {
                throw new ASN1FormatException("Invalid value for " + t);
            }
        }
        else if (t == Type.IP_ADDRESS) {
            if (!(v instanceof ASN1OctetString)) {
                throw new ASN1FormatException("Invalid value for " + t);
            }
        }
        else if (t == Type.X400_ADDRESS || t == Type.DIRECTORY_NAME
                || t == Type.EDI_PARTY_NAME) {
            new ASN1Sequence(Utils.toStream(v)); // checks that the value parses as a sequence
        }
        else if (t == Type.REGISTERED_ID) {
            new ASN1ObjectID(Utils.toStream(v));
        }
        
        // Fields change only after every check above has passed; clearing contents stops an
        // encoding cached from the old value from being reused.
        contents = null;
        type = t;
        value = v;
    }
    
    public void input(InputStream s)
    throws IOException {

	PushbackInputStream ps;
	
	// A caller's PushbackInputStream is reused so that the pushed-back byte is read from that same
	// stream; a new one gets the default one-byte buffer, which is enough for the single unread
	// below.
	if (s instanceof PushbackInputStream) {
	    ps = (PushbackInputStream) s;
	} else {
	    ps = new PushbackInputStream(s);
	}
	
	Type t;
	ASN1Object v;
	
	int tag = ps.read();
	if (tag == -1) {
	    throw new EOFException();
	}
	
	// Keeps only the constructed bit (0x20), so the substituted universal tag stays primitive or
	// constructed as it was on the wire.
	int flags = tag & 0x20;
	
	// the implicit context tag is replaced by the universal tag of the underlying type
	switch (tag & 0x1f) {
	    case 0:
        	t = Type.OTHER_NAME;
        	// Example: an otherName arrives as 0xA0; flags is 0x20, so 0x30 (SEQUENCE) is pushed
        	// back and the parser sees an ordinary sequence.
        	ps.unread((flags | 0x10));
        	v = new ASN1Sequence(ps);
        	break;
	    case 1:
        	t = Type.RFC822_NAME;
        	// Example: an rfc822Name arrives as 0x81; flags is 0, so 0x16 is pushed back and the
        	// value parses as an IA5String.
        	ps.unread((flags | 0x16));
        	v = new ASN1String(ps);
        	break;
	    case 2:
        	t = Type.DNS_NAME;
        	ps.unread((flags | 0x16));
        	v = new ASN1String(ps);
        	break;
	    case 3:
        	t = Type.X400_ADDRESS;
        	ps.unread((flags | 0x10));
        	v = new ASN1Sequence(ps);
        	break;
	    case 4:
        	t = Type.DIRECTORY_NAME;
        	// The original [4] byte is restored because the explicit wrapper is read as a
        	// constructed stream; terminate closes it after the name.
        	ps.unread(tag);
        	/* special case: directoryName Name {explicit} */
        	ASN1ConstructedInputStream t4s = new ASN1ConstructedInputStream(ps, 4);
        	v = new X500Name(t4s);
        	t4s.terminate();
        	break;
	    case 5:
        	t = Type.EDI_PARTY_NAME;
        	ps.unread((flags | 0x10));
        	v = new ASN1Sequence(ps);
        	break;
	    case 6:
        	t = Type.URI;
        	ps.unread((flags | 0x16));
        	v = new ASN1String(ps);
        	break;
	    case 7:
        	t = Type.IP_ADDRESS;
        	ps.unread((flags | 4));
        	v = new ASN1OctetString(ps);
        	break;
	    case 8:
        	t = Type.REGISTERED_ID;
        	ps.unread((flags | 6));
        	v = new ASN1ObjectID(ps);
        	break;
	    default:
	        throw new ASN1FormatException("Unrecognized tag for GeneralName");
	}
        
        // Checking again here also rejects content the parsers accept but the type does not, such
        // as an otherName sequence without a leading OID.
        initialize(t, v);
    }
    
    public int length() {
	return getContents().length();
    }
        
    public void output(OutputStream s)
    throws IOException {
	// Emits the tagged form, which input can read back.
	getContents().output(s);
    }

    public
    void readExternal(ObjectInput i)
    throws IOException, ClassNotFoundException {
        byte[] bytes;
        try {
            // Expects the byte array written by writeExternal; any other object becomes an
            // InvalidInputException rather than a ClassCastException.
            bytes = (byte[]) i.readObject();
        }
        catch (ClassCastException e) {
            throw new InvalidInputException(e);
        }
        input(new UnsyncByteArrayInputStream(bytes));
    }

    public String toString() {
    	if (value == null) {
    	    return "";
    	}
    	else {
    	    return "{ " + type + ": " + value + " }";
    	}
    }
    
    public 
    void writeExternal(ObjectOutput o)
    throws IOException {
        // Writes the tagged encoding, which readExternal parses with input.
        o.writeObject(Utils.toBytes(this));
    }
}
