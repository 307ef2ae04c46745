/*
 * Represents a CRL revocation reason as an integer code from 0 to 8. There is one shared constant
 * per code, and LIST is ordered by code, so LIST[v].getValue() equals v. input decodes the DER
 * primitive as an INTEGER and rejects codes outside 0 to 8. length and output instead encode the
 * code as an ENUMERATED, built fresh on each call. Java serialization carries those DER bytes, and
 * readExternal feeds them back through input.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class CRLReason implements ASN1Object, Externalizable {
  /**
   * Reason code; 0 when built with the public no-argument constructor and not yet filled by input.
   */
  private int value;

  /**
   * Private, so outside code obtains fixed codes only through the constants or by parsing.
   */
  private CRLReason(int value) {
    this.value = value;
  }

  public CRLReason() { }

  public CRLReason(InputStream is) 
    throws IOException
    {
    input(is);
  }


  public static final CRLReason UNSPECIFIED =
    new CRLReason(0);

  public static final CRLReason KEY_COMPROMISE = 
    new CRLReason(1);

  public static final CRLReason CA_COMPROMISE = 
    new CRLReason(2);

  public static final CRLReason AFFILIATION_CHANGE = 
    new CRLReason(3);

  public static final CRLReason SUPERSEDED = 
    new CRLReason(4);

  public static final CRLReason CESSATION_OF_OPERATION = 
    new CRLReason(5);

  public static final CRLReason CERTIFICATE_HOLD = 
    new CRLReason(6);

  /**
   * Code 7 has no public constant and toString gives null for it, though input accepts it because
   * its range check allows 0 to 8.
   */
  private static final CRLReason UNUSED = 
    new CRLReason(7);

  public static final CRLReason REMOVE_FROM_CRL = 
    new CRLReason(8);

  /**
   * Order matches the codes, so a parsed value can index this array directly.
   */
  public static final CRLReason[] LIST = {
    UNSPECIFIED, KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGE,
    SUPERSEDED, CESSATION_OF_OPERATION, CERTIFICATE_HOLD, UNUSED,
    REMOVE_FROM_CRL};

  public int getValue() {
    return value;
  }

  public void input(InputStream is) 
    throws IOException
    {
    // If withTag does not yield an ASN1Integer, the cast throws ClassCastException, which the
    // catch below reports as a format error.
    try {
      ASN1GenericPrimitive gen = 
        new ASN1GenericPrimitive(is);
      // universal tag 2 (INTEGER)
      value = ((ASN1Integer)gen.withTag(2)).intValue();
      // A decoded value such as 9 or -1 is rejected here; 0 through 8 pass, including 7.
      if (value < 0 || value > 8) {
        throw new ASN1FormatException
          ("Unrecognized crl reason value");
      }
    } 
    catch(ClassCastException e) {
      throw new ASN1FormatException
        (e.toString());
    }
  }

  public int length() {
    // XXX make cache
    // universal tag 10 (ENUMERATED)
    ASN1GenericPrimitive gp = 
      new ASN1GenericPrimitive(new ASN1Integer(value),
                               10, 0);
    return gp.length();
  }

  public void output(OutputStream os) 
    throws IOException
  {
    // XXX make cache
    ASN1GenericPrimitive gp = 
      new ASN1GenericPrimitive(new ASN1Integer(value),
                               10, 0);
    gp.output(os);
  }
    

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

  /**
   * Compares value against each constant's code in turn. For example, 4 yields "SUPERSEDED", while
   * 7 matches no branch and yields null.
   */
  public String toString() {
    if (value == UNSPECIFIED.getValue()) {
      return "UNSPECIFIED";
    } else if (value == KEY_COMPROMISE.getValue()) {
      return "KEY COMPROMISE";
    } else if (value == CA_COMPROMISE.getValue()) {
      return "CA COMPROMISE";
    } else if (value == AFFILIATION_CHANGE.getValue()) {
      return "AFFILIATION CHANGE";
    } else if (value == SUPERSEDED.getValue()) {
      return "SUPERSEDED";
    } else if (value == CESSATION_OF_OPERATION.getValue()) {
      return "CESSATION OF OPERATION";
    } else if (value == CERTIFICATE_HOLD.getValue()) {
      return "CERTIFICATE HOLD";
    } else if (value == REMOVE_FROM_CRL.getValue()) {
      return "REMOVE FROM CRL";
    } else {
      return null;
    }
  }


  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    out.writeObject(Utils.toBytes(this));
  }
}
