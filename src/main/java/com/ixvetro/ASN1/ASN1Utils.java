package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import com.ixvetro.utils.StreamableOutputException;

/**
 * Static helpers of the ASN.1 package: generic decoding, implicit tagging and common OID prefixes.
 */
public class ASN1Utils {

  /** The PKCS arc 1.2.840.113549.1. */
  public static final int[] pkcsID = {1, 2, 840, 113549, 1};

  /** The X.500 attribute type arc 2.5.4. */
  public static final int[] attrTypeID = {2, 5, 4};

  /** The Netscape arc 2.16.840.1.113730. */
  public static final int[] netscapeID = {2, 16, 840, 1, 113730};

  /** Tag class bits of the identifier octet. */
  static final int UNIVERSAL = 0x00;
  static final int CONTEXT = 0x80;

  /** Deepest nesting accepted when decoding. */
  static final int MAX_DEPTH = 100;

  private ASN1Utils() {
  }

  /**
   * Reads the next element from the stream and returns it as a typed object (ASN1Sequence,
   * ASN1Set, ASN1Integer, ASN1String, ASN1GenericConstructed, ...).
   */
  public static ASN1Object inputASN1Object(InputStream in) throws IOException {
    return decode(readElement(in, 0), 0);
  }

  /**
   * Decodes the one element that the array holds; bytes left over are a format error.
   */
  public static ASN1Object inputASN1Object(byte[] encoding) throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(encoding);
    ASN1Object o = inputASN1Object(in);
    if (in.available() > 0)
      throw new ASN1FormatException("Data after the end of the element");
    return o;
  }

  /**
   * Returns <code>obj</code> with its tag replaced by the IMPLICIT context-specific tag
   * <code>[tag]</code>, keeping the primitive or constructed form.
   */
  public static ASN1Object addImplicitTag(ASN1Object obj, int tag) {
    try {
      Element e = readElement(new ByteArrayInputStream(encode(obj)), 0);
      if (e.constructed) {
        return new ASN1GenericConstructed(decodeContents(e, 0), tag, CONTEXT);
      }
      return new ASN1GenericPrimitive(e.contents, tag);
    } catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Returns the tag number held in a first identifier octet, or -1 for -1 (end of input).
   */
  public static int getTag(int identifierOctet) {
    if (identifierOctet < 0)
      return -1;
    return identifierOctet & 0x1f;
  }

  // ---------------------------------------------------------------------------------------
  // Internal: element reading, typed decoding and header encoding.

  /** One element as read from a stream. */
  static final class Element {
    int tagClass;          // 0x00, 0x40, 0x80 or 0xC0
    boolean constructed;
    int tag;
    boolean indefinite;
    boolean derHeader;     // identifier and length octets are in DER form
    byte[] header;         // identifier and length octets as read
    byte[] contents;       // contents octets, without end-of-contents
    byte[] encoding;       // everything read
    int contentsLength;

    boolean isUniversal(int t) {
      return tagClass == UNIVERSAL && tag == t;
    }

    /** True if re-encoding with these DER contents gives back what was read. */
    boolean reencodes(byte[] derContents) {
      return derHeader && !constructed && Arrays.equals(derContents, contents);
    }
  }

  /** Builds an element from its parts, as DER. */
  static Element element(int tagClass, boolean constructed, int tag, byte[] contents) {
    Element e = new Element();
    e.tagClass = tagClass;
    e.constructed = constructed;
    e.tag = tag;
    e.derHeader = true;
    e.contents = contents;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeHeader(out, tagClass, constructed, tag, contents.length);
      e.header = out.toByteArray();
      out.write(contents);
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }
    e.encoding = out.toByteArray();
    e.contentsLength = contents.length;
    return e;
  }

  /**
   * What a constructed value keeps of its input: nothing when the header was DER, else the
   * header octets and the form of the length.
   */
  static Element keptHeader(Element e) {
    if (e.derHeader)
      return null;
    Element k = new Element();
    k.tagClass = e.tagClass;
    k.constructed = true;
    k.tag = e.tag;
    k.indefinite = e.indefinite;
    k.header = e.header;
    k.contentsLength = e.contentsLength;
    return k;
  }

  private static int readByte(InputStream in, ByteArrayOutputStream raw) throws IOException {
    int b = in.read();
    if (b < 0)
      throw new ASN1FormatException("Unexpected end of input");
    raw.write(b);
    return b;
  }

  /**
   * Reads the identifier and length octets of one element into <code>raw</code> and returns the
   * element without contents; <code>contentsLength</code> is set for a definite length.
   */
  static Element readHeader(InputStream in, ByteArrayOutputStream raw) throws IOException {
    Element e = new Element();
    int b = readByte(in, raw);
    e.tagClass = b & 0xc0;
    e.constructed = (b & 0x20) != 0;
    e.derHeader = true;
    if ((b & 0x1f) != 0x1f) {
      e.tag = b & 0x1f;
    } else {
      int t = 0;
      int n = 0;
      do {
        b = readByte(in, raw);
        if (n == 0 && b == 0x80)
          e.derHeader = false;
        if (t > (Integer.MAX_VALUE >> 7))
          throw new ASN1FormatException("Tag number too large");
        t = (t << 7) | (b & 0x7f);
        n++;
      } while ((b & 0x80) != 0);
      if (t < 31)
        e.derHeader = false;
      e.tag = t;
    }
    int len = readByte(in, raw);
    if (len == 0x80) {
      if (!e.constructed)
        throw new ASN1FormatException("Indefinite length for a primitive element");
      e.indefinite = true;
      e.derHeader = false;
    } else if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 4)
        throw new ASN1FormatException("Length too large");
      len = 0;
      for (int i = 0; i < n; i++) {
        b = readByte(in, raw);
        if (i == 0 && b == 0)
          e.derHeader = false;
        len = (len << 8) | b;
      }
      if (len < 0)
        throw new ASN1FormatException("Length too large");
      if (len < 128)
        e.derHeader = false;
    }
    if (!e.indefinite)
      e.contentsLength = len;
    return e;
  }

  /** Reads exactly one element (identifier, length, contents) from the stream. */
  static Element readElement(InputStream in, int depth) throws IOException {
    if (depth > MAX_DEPTH)
      throw new ASN1FormatException("Elements nested too deeply");
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    Element e = readHeader(in, raw);
    e.header = raw.toByteArray();
    if (e.indefinite) {
      ByteArrayOutputStream c = new ByteArrayOutputStream();
      while (true) {
        Element child = readElement(in, depth + 1);
        if (child.tagClass == UNIVERSAL && child.tag == 0 && !child.constructed) {
          if (child.contents.length != 0)
            throw new ASN1FormatException("Malformed end-of-contents");
          break;
        }
        c.write(child.encoding);
      }
      e.contents = c.toByteArray();
      raw.write(e.contents);
      raw.write(0);
      raw.write(0);
    } else {
      e.contents = readContents(in, e.contentsLength);
      raw.write(e.contents);
    }
    e.encoding = raw.toByteArray();
    e.contentsLength = e.contents.length;
    return e;
  }

  /** Reads <code>len</code> bytes in chunks, so a false length fails before a large allocation. */
  private static byte[] readContents(InputStream in, int len) throws IOException {
    ByteArrayOutputStream c = new ByteArrayOutputStream(Math.min(len, 8192));
    byte[] buf = new byte[Math.min(len, 8192)];
    int left = len;
    while (left > 0) {
      int n = in.read(buf, 0, Math.min(left, buf.length));
      if (n < 0)
        throw new ASN1FormatException("Unexpected end of input");
      c.write(buf, 0, n);
      left -= n;
    }
    return c.toByteArray();
  }

  /** Reads one element and checks that it is universal <code>tag</code>. */
  static Element readUniversal(InputStream in, int tag, boolean constructedAllowed, String name)
      throws IOException {
    Element e = readElement(in, 0);
    if (!e.isUniversal(tag) || (e.constructed && !constructedAllowed))
      throw new ASN1FormatException("Expected " + name + ", found " + describe(e));
    return e;
  }

  static String describe(Element e) {
    String cls = e.tagClass == UNIVERSAL ? "universal" : e.tagClass == CONTEXT ? "context"
        : e.tagClass == 0x40 ? "application" : "private";
    return cls + (e.constructed ? " constructed" : " primitive") + " tag " + e.tag;
  }

  /** Decodes an element into the typed object for its tag. */
  static ASN1Object decode(Element e, int depth) throws IOException {
    if (e.tagClass == UNIVERSAL) {
      switch (e.tag) {
        case 0:
          throw new ASN1FormatException("Unexpected end-of-contents");
        case 1:
          if (!e.constructed)
            return new ASN1Boolean(e);
          break;
        case 2:
          if (!e.constructed)
            return new ASN1Integer(e);
          break;
        case 3:
          return new ASN1BitString(e, depth);
        case 4:
          return new ASN1OctetString(e, depth);
        case 6:
          if (!e.constructed)
            return new ASN1ObjectID(e);
          break;
        case 16:
          if (e.constructed)
            return new ASN1Sequence(e, depth);
          break;
        case 17:
          if (e.constructed)
            return new ASN1Set(e, depth);
          break;
        case 23:
        case 24:
          if (!e.constructed)
            return new ASN1Date(e);
          break;
        default:
          if (ASN1String.isStringTag(e.tag))
            return new ASN1String(e, depth);
      }
    }
    if (e.constructed)
      return new ASN1GenericConstructed(e, depth);
    return new ASN1GenericPrimitive(e);
  }

  /** Decodes the contents of a constructed element as a list of typed objects. */
  static Vector decodeContents(Element e, int depth) throws IOException {
    Vector v = new Vector();
    ByteArrayInputStream in = new ByteArrayInputStream(e.contents);
    while (in.available() > 0)
      v.addElement(decode(readElement(in, depth + 1), depth + 1));
    return v;
  }

  /** Contents of a constructed string: the contents of its primitive parts, joined. */
  static byte[] joinSegments(Element e, int depth) throws IOException {
    if (!e.constructed)
      return e.contents;
    if (depth > MAX_DEPTH)
      throw new ASN1FormatException("Elements nested too deeply");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(e.contents);
    while (in.available() > 0)
      out.write(joinSegments(readElement(in, depth + 1), depth + 1));
    return out.toByteArray();
  }

  /** The DER contents octets of a primitive value. */
  static byte[] contentsOf(ASN1Object o) {
    if (o instanceof ASN1Primitive)
      return ((ASN1Primitive) o).derContents();
    try {
      return readElement(new ByteArrayInputStream(encode(o)), 0).contents;
    } catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /** The bytes that <code>o.output()</code> writes. */
  static byte[] encode(ASN1Object o) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(o.length(), 16));
    try {
      o.output(out);
    } catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
    return out.toByteArray();
  }

  /** Number of identifier octets for a tag number. */
  static int identifierLength(int tag) {
    if (tag < 31)
      return 1;
    int n = 1;
    do {
      n++;
      tag >>>= 7;
    } while (tag != 0);
    return n;
  }

  /** Number of length octets for a contents length. */
  static int lengthLength(int len) {
    if (len < 128)
      return 1;
    int n = 1;
    while (len != 0) {
      n++;
      len >>>= 8;
    }
    return n;
  }

  /** Total DER length of an element with this tag number and contents length. */
  static int totalLength(int tag, int len) {
    return identifierLength(tag) + lengthLength(len) + len;
  }

  /** The identifier octets for a tag class, form and number. */
  static byte[] identifier(int tagClass, boolean constructed, int tag) {
    int first = tagClass | (constructed ? 0x20 : 0);
    if (tag < 31)
      return new byte[] {(byte) (first | tag)};
    byte[] id = new byte[identifierLength(tag)];
    id[0] = (byte) (first | 0x1f);
    for (int i = id.length - 1; i > 0; i--) {
      id[i] = (byte) ((tag & 0x7f) | (i == id.length - 1 ? 0 : 0x80));
      tag >>>= 7;
    }
    return id;
  }

  /** Writes DER identifier and length octets. */
  static void writeHeader(OutputStream out, int tagClass, boolean constructed, int tag, int len)
      throws IOException {
    out.write(identifier(tagClass, constructed, tag));
    if (len < 128) {
      out.write(len);
    } else {
      int n = lengthLength(len) - 1;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--)
        out.write(len >>> (8 * i));
    }
  }
}
