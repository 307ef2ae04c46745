package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A character string of any string type, told apart by <code>getTag()</code>: 12 UTF8String,
 * 18 NumericString, 19 PrintableString, 20 T61String, 21 VideotexString, 22 IA5String,
 * 25 GraphicString, 26 VisibleString, 27 GeneralString, 28 UniversalString, 30 BMPString.
 * UTF8String is UTF-8, UniversalString UTF-32BE, BMPString UTF-16BE; the others are read and
 * written as ISO-8859-1.
 */
public class ASN1String extends ASN1Primitive {

  private String value;
  private int tag;
  private byte[] contents;

  /**
   * Creates a UTF8String (a PrintableString would not do as DisplayText, X509PolicyInformation).
   */
  public ASN1String(String value) {
    this(value, 12);
  }

  /**
   * Creates a string of the type with this universal tag number.
   */
  public ASN1String(String value, int tag) {
    if (value == null)
      throw new IllegalArgumentException("null value");
    if (!isStringTag(tag))
      throw new IllegalArgumentException("Not a string tag: " + tag);
    this.value = value;
    this.tag = tag;
    this.contents = value.getBytes(charset(tag));
  }

  /**
   * Reads one string of any string type.
   */
  public ASN1String(InputStream in) throws IOException {
    this(readString(in), 0);
  }

  ASN1String(ASN1Utils.Element e, int depth) throws IOException {
    tag = e.tag;
    byte[] c = ASN1Utils.joinSegments(e, depth);
    value = new String(c, charset(tag));
    contents = c;
    if (!e.reencodes(value.getBytes(charset(tag))))
      encoding = e.encoding;
  }

  private static ASN1Utils.Element readString(InputStream in) throws IOException {
    ASN1Utils.Element e = ASN1Utils.readElement(in, 0);
    if (e.tagClass != ASN1Utils.UNIVERSAL || !isStringTag(e.tag))
      throw new ASN1FormatException("Expected a character string, found " + ASN1Utils.describe(e));
    return e;
  }

  /**
   * Reads one string of any string type and returns its value.
   */
  public static String inputValue(InputStream in) throws IOException {
    return new ASN1String(in).value;
  }

  static boolean isStringTag(int tag) {
    switch (tag) {
      case 12: case 18: case 19: case 20: case 21: case 22:
      case 25: case 26: case 27: case 28: case 30:
        return true;
      default:
        return false;
    }
  }

  private static Charset charset(int tag) {
    switch (tag) {
      case 12:
        return Charset.forName("UTF-8");
      case 28:
        return Charset.forName("UTF-32BE");
      case 30:
        return Charset.forName("UTF-16BE");
      default:
        return Charset.forName("ISO-8859-1");
    }
  }

  /**
   * Returns the text.
   */
  public String getValue() {
    return value;
  }

  /**
   * Returns the universal tag number of the string type.
   */
  public int getTag() {
    return tag;
  }

  byte[] derContents() {
    return contents;
  }

  int tag() {
    return tag;
  }

  /**
   * Returns the text.
   */
  public String toString() {
    return value;
  }
}
