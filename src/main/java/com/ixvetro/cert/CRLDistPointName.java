/*
 * Holds one distribution point name in one of two forms: a list of general names or a single
 * relative name. It converts that name to and from DER. When parsing, input rewrites the leading
 * context tag to a universal one, so the existing SEQUENCE and RDN readers can consume the body.
 * When encoding, toASN1 goes the other way and caches the result in contents, which length and
 * output share. Java serialization carries the DER bytes, so readExternal rebuilds the object
 * through input.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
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
import java.io.PushbackInputStream;
import java.util.Vector;

public class CRLDistPointName implements ASN1Object, Externalizable {

  /**
   * Holds GeneralName elements. input sets at most one of this and relativeName, and toASN1
   * prefers this field whenever it is non-null.
   */
  private Vector fullName;
  private X500RDN relativeName;

  /**
   * Cached encoding built on the first toASN1 call; transient, so it is rebuilt after
   * deserialization.
   */
  private transient ASN1Object contents;

  public CRLDistPointName() { }

  public CRLDistPointName(GeneralName gn) {
    fullName = new Vector();
    fullName.addElement(gn);
  }

  public CRLDistPointName(X500RDN rdn) {
    relativeName = rdn;
  }

  public CRLDistPointName(InputStream is) 
    throws IOException
    {
    input(is);
  }
    
  public CRLDistPointName(Vector fn) {
    fullName = fn;
  }

  public void addGeneralName(GeneralName gn) {
    if (fullName == null) {
      fullName = new Vector();
    }
    fullName.addElement(gn);
  }

  public Vector getFullName() {
    return fullName;
  }

  public X500RDN getRelativeName() {
    return relativeName;
  }

  public void input(InputStream is) 
    throws IOException
    {
    PushbackInputStream pis = new PushbackInputStream(is);
    int b = pis.read();
    int tag = ASN1Utils.getTag(b);

    if (tag == 0) {			// fullName
      // Pushes back the universal SEQUENCE tag (16) with the constructed bit of the original byte,
      // so 0xA0 becomes 0x30 and ASN1SequenceInputStream can read the list.
      pis.unread(16 + (b & 0x20));	// handle constructed bit
      if (fullName == null) {
        fullName = new Vector();
      } 
      else {
        fullName.removeAllElements();
      }
      ASN1ConstructedInputStream namesIn = 
        new ASN1SequenceInputStream(pis);
      while (namesIn.hasMoreData()) { 
        fullName.addElement(new GeneralName(namesIn));
      }
      namesIn.terminate();
      relativeName = null;
    } 
    else if (tag == 1) {		// relativeName
      // Same substitution for the relative name: 0xA1 is pushed back as 0x31, a universal SET,
      // which X500RDN then reads.
      pis.unread(17 + (b & 0x20));
      fullName = null;
      relativeName = new X500RDN(pis);
    }

    // An empty [0] list counts as no name. For a tag other than 0 or 1, the first byte is consumed
    // and neither field changes, so this check depends on what the fields already held.
    if((fullName == null || fullName.size() == 0) && 
        relativeName == null) {
      throw new ASN1FormatException
        ("No name elements found in CRLDistPointName");
    }
  }

  public int length() {
    return toASN1().length();
  }

  public void output(OutputStream os) 
    throws IOException
  {
    toASN1().output(os);
  }
    

  /**
   * Expects the byte array written by writeExternal; any other object type surfaces as
   * InvalidInputException instead of ClassCastException.
   */
  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    byte[] b = null;
    try {
      b = (byte[])in.readObject();
    }
    catch(ClassCastException e) {
      throw new InvalidInputException
        (e);
    }
    input(new UnsyncByteArrayInputStream
      (b));
  }

  private ASN1Object toASN1() 
  {
    if (contents == null) {

      if (fullName != null) {
        // Wraps the GeneralName elements in a constructed [0]. Otherwise the RDN is retagged [1]
        // implicitly, mirroring the two branches of input.
        contents = new ASN1GenericConstructed(fullName, 0);
      } else {
        contents = ASN1Utils.addImplicitTag
          (relativeName, 1);
      }
    }
    return contents;
  }

  /**
   * The form held: fullName with its GeneralNames, or relativeName as an RDN string.
   */
  public String toString() {
    return (fullName != null) ? "{ fullName = " + fullName + " }"
      : "{ relativeName = " + relativeName + " }";
  }

  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    out.writeObject(Utils.toBytes(this));
  }

}
