package com.ixvetro.ASN1;

import java.io.IOException;
import java.util.Vector;

/**
 * A constructed element with a context-specific tag <code>[tag]</code>: either an EXPLICIT
 * wrapper around one value or an IMPLICIT SEQUENCE/SET OF whose elements are its contents.
 * Decoding also gives this class for other constructed elements it has no class for, keeping
 * their tag class.
 */
public class ASN1GenericConstructed extends ASN1Constructed {

  private int tag;
  private int tagClass;

  /**
   * Creates an empty <code>[tag]</code>, to be filled with addElement.
   */
  public ASN1GenericConstructed(int tag) {
    this(new Vector(), tag);
  }

  /**
   * Creates the EXPLICIT tag <code>[tag]</code> around <code>content</code>.
   */
  public ASN1GenericConstructed(ASN1Object content, int tag) {
    this(new Vector(), tag);
    elements.addElement(content);
  }

  /**
   * Creates the IMPLICIT <code>[tag]</code> whose contents are the elements of the Vector. The
   * Vector is used, not copied.
   */
  public ASN1GenericConstructed(Vector contents, int tag) {
    this(contents, tag, ASN1Utils.CONTEXT);
  }

  ASN1GenericConstructed(Vector contents, int tag, int tagClass) {
    super(contents);
    if (tag < 0)
      throw new IllegalArgumentException("Negative tag");
    this.tag = tag;
    this.tagClass = tagClass;
  }

  ASN1GenericConstructed(ASN1Utils.Element e, int depth) throws IOException {
    super(e, depth);
    tag = e.tag;
    tagClass = e.tagClass;
  }

  /**
   * Returns the tag number.
   */
  public int getTag() {
    return tag;
  }

  int tagClass() {
    return tagClass;
  }

  int tag() {
    return tag;
  }

  /**
   * Returns the tag number and the elements as text.
   */
  public String toString() {
    return "[" + tag + "] " + super.toString();
  }
}
