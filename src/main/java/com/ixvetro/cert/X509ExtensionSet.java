/*
 * Keeps a set of X.509 extensions with at most one per type OID, in a table for lookup by type and
 * in a vector that holds insertion order for encoding, iteration and printing. Every change goes
 * through addExtension, which drops the cached ASN.1 sequence so that length and output rebuild it
 * from the list. input replaces all contents by parsing a SEQUENCE of extensions and rejects an
 * empty set. Java serialization carries the same DER bytes as one byte array.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncHashtable;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class X509ExtensionSet 
	implements ASN1Object, Externalizable
{
    // key is ASN1ObjectID; value is X509Extension
    private UnsyncHashtable  extTable = new UnsyncHashtable();
    /**
     * Holds the same extensions as extTable, in the order they were added; the order of this list
     * is the encoding order.
     */
    private Vector		 	 extList  = new Vector();
    /**
     * Cached encoding built by toASN1Sequence; null means it must be rebuilt from extList.
     */
    private ASN1Sequence 	 seq      = null;
	
    public X509ExtensionSet()
    {
    }
    
    public X509ExtensionSet(InputStream aStream)
    	throws IOException
    {
    	input(aStream);
    }

    /**
     * Extensions of the same type collapse, so the last one in the vector wins.
     */
    public X509ExtensionSet(Vector pExts)
    {
    	int siz = pExts.size();
    	for (int i = 0; i < siz; i++)
    	{
    		this.addExtension((X509Extension) pExts.elementAt(i));
    	}
    }

    /**
     * Replacing an existing type moves it to the end, and the old extension or null is returned.
     * Example: adding A (type 1), B (type 2), then A2 (type 1) leaves the list as [B, A2] and
     * returns A.
     */
    public X509Extension addExtension(X509Extension ext) 
	{
		// The cache is dropped first so that a later length or output call cannot reuse an
		// encoding without this extension.
		reset();
    	X509Extension old = (X509Extension) extTable.get(ext.getType());
    	if (old != null)
    	{
    		extList.removeElement(old);
    	}
    	extList.addElement(ext);
		
    	extTable.put(ext.getType(), ext);
    	return old;
    }
    
    public X509Extension getExtension(ASN1ObjectID type)
    {
    	return (X509Extension) extTable.get(type);
    }
    
    public Vector getExtensions()
    {
    	// A new vector is returned, so adding to or removing from it does not change this set.
    	Vector v = new Vector();
    	int size = extList.size();
    	for (int i = 0; i < size; i++)
    	{
    		v.addElement(extList.elementAt(i));
    	}
    	return v;
    }
    
    public boolean hasExtension(ASN1ObjectID type)
    {
    	return extTable.containsKey(type);
    }

    public boolean hasUnrecognizedCriticalExtension()
    {
    	int size = extList.size();
    	for (int i = 0; i < size; i++)
    	{
    		X509Extension ext = (X509Extension) extList.elementAt(i);
    		// Only critical extensions count; an unrecognized non-critical extension does not make
    		// this true.
    		if (ext.getCritical()) {
    			if (!ext.isRecognized()) return true;
    		}
    	}
    	return false;
    }
    
    public void input(InputStream aStream)
    	throws IOException
    {
    	// Both collections are cleared so that parsing replaces the contents rather than merging
    	// into them.
    	extList.removeAllElements();
    	extTable.clear();

    	ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(aStream);
    	while (sis.hasMoreData())
    	{
    		// Because this goes through addExtension, duplicate types in the encoding collapse to
    		// the last one read.
    		this.addExtension(X509Extension.inputInstance(sis));
    	}
    	sis.terminate();
    	reset();

    	// The contents have already been replaced by this point, so after this exception the set
    	// is left empty.
    	if (this.size() == 0) throw new ASN1FormatException("Extension set must contain at least 1 extension");
    }
    
    public int length()
    {
        return toASN1Sequence().length();
    }

    public void output(OutputStream aStream)
    	throws IOException
    {
    	toASN1Sequence().output(aStream);
    }

    public void readExternal(ObjectInput in)
    	throws IOException, ClassNotFoundException
    {
    	byte[] b;
    	try
    	{
    		// A stream object that is not a byte array is reported as an InvalidInputException.
    		b = (byte[]) in.readObject();
    	}
    	catch (ClassCastException e)
    	{
    		throw new InvalidInputException(e);
    	}
    	input(new UnsyncByteArrayInputStream(b));
    }
    
    private void reset()
    {
    	seq = null;
    }

    public int size()
    {
        return extList.size();
    }

    private ASN1Sequence toASN1Sequence()
    {
    	// The sequence is built once and reused until reset clears it.
    	if (seq == null)
    	{
    		ASN1Sequence v = new ASN1Sequence();
    		int size = extList.size();
    		for (int i = 0; i < size; i++)
    		{
    			v.addElement((X509Extension) extList.elementAt(i));
    		}
    		seq = v;
    	}
        return seq;
    }

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append('{');
    	int size = extList.size();
    	for (int i = 0; i < size; i++)
    	{
    		sb.append(extList.elementAt(i).toString());
    		if (i < size-1) sb.append(", ");
    	}
    	sb.append('}');
    	return sb.toString();
    }
    
    public Enumeration types()
    {
    	// Keys come from the table, not from the ordered list.
    	return extTable.keys();
    }

    public void writeExternal(ObjectOutput out)
    	throws IOException
    {
    	// Writes the DER encoding as one byte array, which readExternal reads back through input.
    	out.writeObject(Utils.toBytes(this));
    }    
}
