package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hold instruction code of a CRL entry: an OBJECT IDENTIFIER such as
 * {@link PKIX#id_holdinstruction_none}, {@link PKIX#id_holdinstruction_callissuer} or
 * {@link PKIX#id_holdinstruction_reject}.
 */
public class CRLHoldInstructionExtension extends X509Extension {

  private static final ASN1ObjectID TYPE = PKIX.id_ce_holdInstructionCode;

  private ASN1ObjectID instruction = null;

  /**
   * An empty extension, with no value yet.
   */
  public CRLHoldInstructionExtension() {
    super(TYPE);
  }

  /**
   * Reads the extension from a DER Extension.
   */
  public CRLHoldInstructionExtension(InputStream in) throws IOException {
    super(in);
  }

  /**
   * A non-critical extension with the given hold instruction.
   */
  public CRLHoldInstructionExtension(ASN1ObjectID instruction) {
    this(instruction, false);
  }

  /**
   * An extension with the given hold instruction and criticality.
   */
  public CRLHoldInstructionExtension(ASN1ObjectID instruction, boolean critical) {
    super(TYPE, critical);
    this.instruction = instruction;
    setValue(toByteArray());
  }

  private void decodeValue() {
    try {
      // The value is a bare OBJECT IDENTIFIER.
      instruction = new ASN1ObjectID(new UnsyncByteArrayInputStream(getValue()));
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Returns the hold instruction.
   */
  public ASN1ObjectID getHoldInstruction() {
    if (!isDecoded) decodeValue();
    return instruction;
  }

  private byte[] toByteArray() {
    byte[] encoding = Utils.toBytes(instruction);
    isDecoded = true;
    return encoding;
  }

  /**
   * Returns the type, criticality and hold instruction as text.
   */
  public String toString() {
    if (!isDecoded) decodeValue();
    return "CRLHoldInstructionExtension {oid = " + TYPE.toStringCompact()
      + ", critical = " + getCritical()
      + ", value = " + instruction.toStringCompact() + "}";
  }
}
