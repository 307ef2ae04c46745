package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A primitive element with any tag, holding raw contents octets. Built elements are
 * context-specific unless a tag class is given; decoded ones keep the tag class they were read
 * with (NULL and ENUMERATED decode to this class too).
 */
public class ASN1GenericPrimitive extends ASN1Primitive {

  private int tag;
  private int tagClass;
  private byte[] contents;

  /**
   * Reads one primitive element of any tag.
   */
  public ASN1GenericPrimitive(InputStream in) throws IOException {
    this(ASN1Utils.readElement(in, 0));
  }

  /**
   * Creates the context-specific primitive <code>[tag]</code> with these contents octets.
   */
  public ASN1GenericPrimitive(byte[] contents, int tag) {
    this(contents, tag, ASN1Utils.CONTEXT);
  }

  /**
   * Creates the IMPLICIT context-specific <code>[tag]</code> holding the contents octets of the
   * universal primitive <code>primitive</code>.
   */
  public ASN1GenericPrimitive(ASN1Object primitive, int tag) {
    this(ASN1Utils.contentsOf(primitive), tag, ASN1Utils.CONTEXT);
  }

  /**
   * Same as <code>(primitive, tag)</code> with a tag class: 0 universal, 1 application,
   * 2 context-specific, 3 private (the class bits 0x40, 0x80, 0xC0 are accepted too).
   */
  public ASN1GenericPrimitive(ASN1Object primitive, int tag, int tagClass) {
    this(ASN1Utils.contentsOf(primitive), tag, classBits(tagClass));
  }

  private ASN1GenericPrimitive(byte[] contents, int tag, int tagClassBits) {
    if (tag < 0)
      throw new IllegalArgumentException("Negative tag");
    this.contents = contents;
    this.tag = tag;
    this.tagClass = tagClassBits;
  }

  ASN1GenericPrimitive(ASN1Utils.Element e) throws IOException {
    if (e.constructed)
      throw new ASN1FormatException("Expected a primitive element, found " + ASN1Utils.describe(e));
    tag = e.tag;
    tagClass = e.tagClass;
    contents = e.contents;
    if (!e.derHeader)
      encoding = e.encoding;
  }

  private static int classBits(int tagClass) {
    if (tagClass >= 0 && tagClass <= 3)
      return tagClass << 6;
    if ((tagClass & ~0xc0) == 0)
      return tagClass;
    throw new IllegalArgumentException("Bad tag class " + tagClass);
  }

  /**
   * Reads the contents as universal type <code>universalTag</code> and returns the typed
   * object: 2 gives an ASN1Integer, 4 an ASN1OctetString, and so on.
   */
  public ASN1Object withTag(int universalTag) throws IOException {
    return ASN1Utils.decode(
        ASN1Utils.element(ASN1Utils.UNIVERSAL, false, universalTag, contents), 0);
  }

  byte[] derContents() {
    return contents;
  }

  int tagClass() {
    return tagClass;
  }

  int tag() {
    return tag;
  }

  /**
   * Returns the tag number and the contents in hex.
   */
  public String toString() {
    return "[" + tag + "] " + Utils.toHexString(contents);
  }
}
