/*
 * Holds an OBJECT IDENTIFIER as an int array of arcs plus its cached DER contents octets, which
 * stay in step because both are set together. Dotted text and prefix-plus-arcs construction go
 * through setArcs, which validates the arcs and encodes them with encodeArcs and writeArc.
 * Decoding splits base-128 subidentifiers back into arcs and keeps the encoding it read only when
 * that is not the DER one. Equality and hashing look at the arcs alone.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An OBJECT IDENTIFIER. Two OIDs are equal when their arcs are equal.
 */
public class ASN1ObjectID extends ASN1Primitive {

  private int[] arcs;
  private byte[] contents;

  /**
   * Creates an OID from dotted decimal text such as "2.5.4.3". Malformed text raises
   * InvalidFormatException (an IllegalArgumentException), as a DN string's dotted type needs.
   */
  public ASN1ObjectID(String dotted) {
    if (dotted == null)
      throw new IllegalArgumentException("null OID");
    // The -1 limit keeps trailing empty parts, so "1.2." fails the empty-arc check.
    String[] parts = dotted.trim().split("\\.", -1);
    int[] a = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i];
      if (p.length() == 0)
        throw new InvalidFormatException("Empty arc in OID \"" + dotted + "\"");
      for (int j = 0; j < p.length(); j++)
        if (p.charAt(j) < '0' || p.charAt(j) > '9')
          throw new InvalidFormatException("Bad arc in OID \"" + dotted + "\"");
      a[i] = Integer.parseInt(p);
    }
    setArcs(a);
  }

  /**
   * Creates the OID <code>prefix</code> followed by <code>arcs</code>.
   */
  public ASN1ObjectID(int[] prefix, int... arcs) {
    setArcs(concat(prefix, arcs));
  }

  /**
   * Creates the OID <code>prefix</code> followed by one more arc.
   */
  public ASN1ObjectID(ASN1ObjectID prefix, int arc) {
    setArcs(concat(prefix.arcs, new int[] {arc}));
  }

  /**
   * Reads one OBJECT IDENTIFIER.
   */
  public ASN1ObjectID(InputStream in) throws IOException {
    this(ASN1Utils.readUniversal(in, 6, false, "OBJECT IDENTIFIER"));
  }

  ASN1ObjectID(ASN1Utils.Element e) throws IOException {
    byte[] c = e.contents;
    // The last octet must end a subidentifier, i.e. have its high bit clear.
    if (c.length == 0 || (c[c.length - 1] & 0x80) != 0)
      throw new ASN1FormatException("Malformed OBJECT IDENTIFIER");
    int n = 0;
    for (int i = 0; i < c.length; i++)
      if ((c[i] & 0x80) == 0)
        n++;
    // Each octet with a clear high bit ends one subidentifier, and the first subidentifier holds
    // two arcs, hence n + 1.
    int[] a = new int[n + 1];
    int k = 0;
    long v = 0;
    for (int i = 0; i < c.length; i++) {
      v = (v << 7) | (c[i] & 0x7f);
      // Checked after every shift, so v never exceeds 2^39 and the long cannot overflow.
      if (v > 0xffffffffL)
        throw new ASN1FormatException("OBJECT IDENTIFIER arc too large");
      if ((c[i] & 0x80) == 0) {
        if (k == 0) {
          // The first subidentifier is 40 * first + second: 85 gives arcs 2 and 5, 39 gives 0 and
          // 39.
          int first = v < 40 ? 0 : v < 80 ? 1 : 2;
          a[k++] = first;
          v -= 40L * first;
        }
        if (v > Integer.MAX_VALUE)
          throw new ASN1FormatException("OBJECT IDENTIFIER arc too large");
        a[k++] = (int) v;
        v = 0;
      }
    }
    arcs = a;
    contents = encodeArcs(a);
    // A subidentifier padded with a leading 0x80 octet decodes to the same arcs but re-encodes
    // shorter, so its original bytes are kept.
    if (!e.reencodes(contents))
      encoding = e.encoding;
  }

  private static int[] concat(int[] prefix, int[] arcs) {
    int[] a = new int[prefix.length + arcs.length];
    System.arraycopy(prefix, 0, a, 0, prefix.length);
    System.arraycopy(arcs, 0, a, prefix.length, arcs.length);
    return a;
  }

  private void setArcs(int[] a) {
    if (a.length < 2)
      throw new InvalidFormatException("An OID needs at least two arcs");
    // The first arc must be 0, 1 or 2, and the second only 0 to 39 under 0 or 1, so that 40 *
    // first + second decodes back uniquely.
    if (a[0] < 0 || a[0] > 2 || (a[0] < 2 && (a[1] < 0 || a[1] > 39)))
      throw new InvalidFormatException("Bad first arcs in OID");
    for (int i = 1; i < a.length; i++)
      if (a[i] < 0)
        throw new InvalidFormatException("Negative arc in OID");
    arcs = a;
    contents = encodeArcs(a);
  }

  private static byte[] encodeArcs(int[] a) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeArc(out, 40L * a[0] + a[1]);
    for (int i = 2; i < a.length; i++)
      writeArc(out, a[i]);
    return out.toByteArray();
  }

  /**
   * Counts the extra 7-bit groups, writes them high group first with 0x80 set, then the last group
   * clear: 840 gives 86 48, 113549 gives 86 F7 0D.
   */
  private static void writeArc(ByteArrayOutputStream out, long v) {
    int n = 0;
    for (long t = v >>> 7; t != 0; t >>>= 7)
      n++;
    for (int i = n; i > 0; i--)
      out.write((int) ((v >>> (7 * i)) & 0x7f) | 0x80);
    out.write((int) (v & 0x7f));
  }

  /**
   * True if this OID is <code>prefix</code> followed by <code>arcs</code>.
   */
  public boolean equals(int[] prefix, int... arcs) {
    // Compares against prefix and arcs as one sequence without building a new OID.
    if (this.arcs.length != prefix.length + arcs.length)
      return false;
    for (int i = 0; i < prefix.length; i++)
      if (this.arcs[i] != prefix[i])
        return false;
    for (int i = 0; i < arcs.length; i++)
      if (this.arcs[prefix.length + i] != arcs[i])
        return false;
    return true;
  }

  /**
   * Returns the arcs (a copy).
   */
  public int[] getValue() {
    return arcs.clone();
  }

  /**
   * Returns the dotted decimal text, e.g. "2.5.4.3".
   */
  public String toStringCompact() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < arcs.length; i++) {
      if (i > 0)
        b.append('.');
      b.append(arcs[i]);
    }
    return b.toString();
  }

  /**
   * True for an ASN1ObjectID with the same arcs.
   */
  public boolean equals(Object o) {
    return (o instanceof ASN1ObjectID) && Arrays.equals(arcs, ((ASN1ObjectID) o).arcs);
  }

  /**
   * A hash of the arcs, consistent with equals.
   */
  public int hashCode() {
    return Arrays.hashCode(arcs);
  }

  /**
   * Returns the dotted decimal text.
   */
  public String toString() {
    return toStringCompact();
  }

  byte[] derContents() {
    return contents;
  }

  int tag() {
    return 6;
  }
}
