/*
 * Tests the ASN.1 encoder and decoder by comparing the bytes written from built objects with
 * hand-written hex, and by reading hex back into values or streaming readers. The helpers hex, in
 * and time build input bytes. der writes an object and also checks that length() equals what
 * output() wrote, so every encoding check also checks the length calculation. The later cases
 * drive ASN1ConstructedInputStream readers by hand: setCurrentTag must come before the typed read
 * it affects, and terminate must follow each element's contents.
 */
package com.ixvetro.ASN1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ASN1Test {

  /**
   * Spaces are removed first so vectors can be grouped by field; with an odd digit count the last
   * digit is dropped, because the array length rounds down.
   */
  static byte[] hex(String s) {
    s = s.replace(" ", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  static InputStream in(String h) {
    return new ByteArrayInputStream(hex(h));
  }

  /** The DER bytes of o, checking that length() counts exactly what output() writes. */
  static byte[] der(ASN1Object o) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    o.output(out);
    assertEquals(out.size(), o.length());
    return out.toByteArray();
  }

  /**
   * Writes the text length as one short-form byte, so the text must stay under 128 bytes.
   */
  static byte[] time(int tag, String text) {
    byte[] t = text.getBytes();
    byte[] b = new byte[t.length + 2];
    b[0] = (byte) tag;
    b[1] = (byte) t.length;
    System.arraycopy(t, 0, b, 2, t.length);
    return b;
  }

  @Test
  void tagAndLengthForms() throws IOException {
    assertArrayEquals(hex("04 03 010203"), der(new ASN1OctetString(hex("010203"))));
    // 127 is the largest length that fits in one short-form byte; 128 needs 81 before the length,
    // and 300 (0x012c) needs 82 01 2c.
    assertEquals(0x7f, der(new ASN1OctetString(new byte[127]))[1]);
    assertArrayEquals(hex("04 81 80"), Arrays.copyOf(der(new ASN1OctetString(new byte[128])), 3));
    byte[] d = der(new ASN1OctetString(new byte[300]));
    assertArrayEquals(hex("04 82 01 2c"), Arrays.copyOf(d, 4));
    assertEquals(300, ASN1OctetString.inputValue(new ByteArrayInputStream(d)).length);
    // tag numbers from 31 on take the multi-octet form
    assertArrayEquals(hex("9f 1f 01 aa"), der(new ASN1GenericPrimitive(hex("aa"), 31)));
    // Tag 200 splits into the 7-bit groups 1 and 72, giving 81 48 after the escape octet bf, which
    // marks context-specific, constructed and tag 31 or above.
    assertArrayEquals(hex("bf 81 48 00"), der(new ASN1GenericConstructed(200)));
    // IMPLICIT retagging keeps the primitive or constructed form
    assertArrayEquals(hex("82 01 61"), der(ASN1Utils.addImplicitTag(new ASN1String("a", 22), 2)));
    assertArrayEquals(hex("a3 00"), der(ASN1Utils.addImplicitTag(new ASN1Sequence(), 3)));
  }

  @Test
  void objectIdentifierArcs() throws IOException {
    // Each arc after the first two is base-128, with the high bit set on every octet but its last:
    // 113549 becomes 86 f7 0d, and the leading 1.2 is packed as 1*40+2 = 42 = 2a.
    byte[] d = hex("06 09 2a 86 48 86 f7 0d 01 01 01");
    ASN1ObjectID rsa = new ASN1ObjectID("1.2.840.113549.1.1.1");
    assertArrayEquals(d, der(rsa));
    ASN1ObjectID read = new ASN1ObjectID(new ByteArrayInputStream(d));
    assertEquals(rsa, read);
    assertEquals(rsa.hashCode(), read.hashCode());
    assertEquals("1.2.840.113549.1.1.1", read.toStringCompact());
    assertTrue(read.equals(ASN1Utils.pkcsID, 1, 1));
    assertEquals(rsa, new ASN1ObjectID(new ASN1ObjectID(ASN1Utils.pkcsID, 1), 1));
    // 2.999: the combined first subidentifier 1079 needs two octets
    assertArrayEquals(hex("06 03 88 37 03"), der(new ASN1ObjectID("2.999.3")));
    assertEquals("2.999.3", new ASN1ObjectID(in("06 03 88 37 03")).toStringCompact());
    assertThrows(IllegalArgumentException.class, () -> new ASN1ObjectID("1.2.x"));
    assertThrows(IllegalArgumentException.class, () -> new ASN1ObjectID("1..2"));
    // The octet 86 has its continuation bit set, but the content ends there, so the last arc is
    // incomplete and reading fails.
    assertThrows(ASN1FormatException.class, () -> new ASN1ObjectID(in("06 02 2a 86")));
  }

  @Test
  void integerSignAndLeadingZero() throws IOException {
    assertArrayEquals(hex("02 01 00"), der(new ASN1Integer(0)));
    assertArrayEquals(hex("02 01 7f"), der(new ASN1Integer(127)));
    // INTEGER is two's complement: 128 needs a leading 00 to stay positive, -128 fits in 80, and
    // -129 becomes ff 7f.
    assertArrayEquals(hex("02 02 00 80"), der(new ASN1Integer(128)));
    assertArrayEquals(hex("02 01 80"), der(new ASN1Integer(-128)));
    assertArrayEquals(hex("02 02 ff 7f"), der(new ASN1Integer(-129)));
    assertEquals(BigInteger.valueOf(-129), ASN1Integer.inputValue(in("02 02 ff 7f")));
    // The leading 00 in the input is only a sign octet, so the value is 0xff00 and not negative.
    assertEquals(new BigInteger("ff00", 16), ASN1Integer.inputValue(in("02 03 00 ff 00")));
    // a non-minimal INTEGER is read and written back as it came
    byte[] nm = hex("02 02 00 01");
    // The result is cast to ASN1Integer, so universal tag 2 must decode to that class even when
    // the encoding is not minimal.
    ASN1Object o = ASN1Utils.inputASN1Object(nm);
    assertEquals(1, ((ASN1Integer) o).intValue());
    assertArrayEquals(nm, der(o));
  }

  @Test
  void bitStringUnusedBits() throws IOException {
    // Nine bits span two octets and leave 7 unused: bits 0 and 5 give 84, and bit 8 is the top bit
    // of the second octet, giving 80.
    ASN1BitString ku = new ASN1BitString(9);
    ku.setBit(0);
    ku.setBit(5);
    ku.setBit(8);
    assertArrayEquals(hex("03 03 07 84 80"), der(ku));
    ASN1BitString flags = new ASN1BitString(8);
    flags.setBit(1);
    assertArrayEquals(hex("03 02 00 40"), der(flags)); // trailing zero bits are kept
    // The first content octet 02 marks two unused bits, so 84 yields a 6-bit string; testBit(8)
    // lies past the stored octet and throws instead of returning false.
    ASN1BitString r = new ASN1BitString(in("03 02 02 84"));
    assertEquals(6, r.bitLength());
    assertTrue(r.testBit(0));
    assertFalse(r.testBit(1));
    assertTrue(r.testBit(5));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> r.testBit(8));
    // inputValue returns only the octets after the unused-bit count.
    assertArrayEquals(hex("01 02"), ASN1BitString.inputValue(in("03 03 00 01 02")));
    // An unused-bit count of 8 is out of range, so the element is refused.
    assertThrows(ASN1FormatException.class, () -> new ASN1BitString(in("03 02 08 00")));
  }

  @Test
  void utcAndGeneralizedTime() throws IOException {
    // Neither time form writes the 123 ms, so a UTCTime read back gives the time to the whole
    // second.
    Date d = new Date(1700000000123L);
    assertArrayEquals(time(23, "231114221320Z"), der(new ASN1Date(d)));
    assertArrayEquals(time(24, "20231114221320Z"), der(new ASN1Date(d, true)));
    assertEquals(1700000000000L, ASN1Date.inputValue(in("17 0d 3233313131343232313332305a")).getTime());
    // UTCTime years 50..99 are 19xx, 00..49 are 20xx
    assertEquals(-631152000000L,
        ASN1Date.inputValue(new ByteArrayInputStream(time(23, "500101000000Z"))).getTime());
    assertEquals(2524607999000L,
        ASN1Date.inputValue(new ByteArrayInputStream(time(23, "491231235959Z"))).getTime());
    // fractional seconds are read and the element is written back unchanged
    byte[] frac = time(24, "20231114221320.5Z");
    ASN1Date f = new ASN1Date(new ByteArrayInputStream(frac));
    assertEquals(1700000000500L, f.getValue().getTime());
    assertArrayEquals(frac, der(f));
    // Month 13 is refused rather than rolled over into the next year.
    assertThrows(ASN1FormatException.class,
        () -> ASN1Date.inputValue(new ByteArrayInputStream(time(23, "231314221320Z"))));
  }

  @Test
  void nestedStructureReencodesByteForByte() throws IOException {
    // The vector mixes explicit, implicit, application and universal tags, strings, a BOOLEAN, a
    // NULL and a SET; each element must be written back to the same bytes.
    byte[] d = hex("30 2b a0 03 02 01 02  81 01 ab  30 0a 06 03 55 1d 13 01 01 ff 05 00"
        + " a3 06 0c 01 78 13 01 79  0a 01 01  41 01 00  31 07 16 01 7a 1e 02 00 41");
    ASN1Sequence s = new ASN1Sequence(new ByteArrayInputStream(d));
    assertArrayEquals(d, der(s));
    ASN1GenericConstructed explicit = (ASN1GenericConstructed) s.elementAt(0);
    assertEquals(0, explicit.getTag());
    assertEquals(2, ((ASN1Integer) explicit.elementAt(0)).intValue());
    // withTag reads the contents of the primitive [1] under a universal tag, here 4 for OCTET
    // STRING.
    ASN1Object os = ((ASN1GenericPrimitive) s.elementAt(1)).withTag(4);
    assertArrayEquals(hex("ab"), ((ASN1OctetString) os).getValue());
    assertTrue(((ASN1Sequence) s.elementAt(2)).elementAt(0) instanceof ASN1ObjectID);
    ASN1GenericConstructed implicit = (ASN1GenericConstructed) s.elementAt(3);
    assertEquals(2, implicit.size());
    assertEquals(19, ((ASN1String) implicit.elementAt(1)).getTag());
    // Element 4 (tag 0a) comes back as a generic primitive, and retagging it as 2 reads its
    // contents as an INTEGER.
    assertEquals(1, ((ASN1Integer) ((ASN1GenericPrimitive) s.elementAt(4)).withTag(2)).intValue());
    // The BMPString 00 41 in the SET decodes to "A".
    assertEquals("A", ((ASN1String) ((ASN1Set) s.elementAt(6)).elementAt(1)).getValue());

    // BER as openssl streams it: indefinite lengths and a constructed OCTET STRING
    byte[] ber = hex("30 80 a0 80 24 80 04 01 61 04 01 62 00 00 00 00 02 01 05 00 00");
    // Indefinite lengths and the constructed OCTET STRING are kept as read, so the output here is
    // BER, not DER.
    assertArrayEquals(ber, der(ASN1Utils.inputASN1Object(ber)));
    byte[] longForm = hex("30 81 03 02 01 05"); // length in a needless long form
    assertArrayEquals(longForm, der(ASN1Utils.inputASN1Object(longForm)));
    InputStream raw = new ByteArrayInputStream(ber);
    // The streaming readers nest, c0 inside seq; each terminate consumes its end-of-contents
    // octets so that the enclosing reader resumes after them, and the two chunks a and b arrive
    // joined as ab.
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(raw);
    ASN1ConstructedInputStream c0 = new ASN1ConstructedInputStream(seq, 0);
    assertEquals("ab", new String(ASN1OctetString.inputValue(c0)));
    c0.terminate();
    assertEquals(5, ASN1Integer.inputValue(seq).intValue());
    seq.terminate();
    // A result of -1 shows that every byte was consumed, including each end-of-contents pair.
    assertEquals(-1, raw.read());
  }

  @Test
  void implicitRetagging() throws IOException {
    // setCurrentTag sets the tag of the element about to be read, so a context tag can go through
    // a typed reader; after each read, getCurrentTag reports the next element's tag.
    ASN1ConstructedInputStream s = new ASN1SequenceInputStream(
        in("30 0e 80 01 05 a1 03 02 01 01 82 02 00 ff a3 00"));
    assertEquals(0, s.getCurrentTag());
    s.setCurrentTag(2);
    assertEquals(BigInteger.valueOf(5), ASN1Integer.inputValue(s));
    assertEquals(1, s.getCurrentTag());
    s.setCurrentTag(16);
    ASN1ConstructedInputStream q = new ASN1SequenceInputStream(s);
    assertEquals(1, ASN1Integer.inputValue(q).intValue());
    q.terminate();
    s.setCurrentTag(3);
    assertArrayEquals(hex("ff"), ASN1BitString.inputValue(s));
    s.setCurrentTag(17);
    new ASN1SetInputStream(s).terminate();
    // -1 means that no element is left in s.
    assertEquals(-1, s.getCurrentTag());
    s.terminate();
    // a primitive [0] retagged as SEQUENCE stays primitive and is refused
    ASN1ConstructedInputStream p = new ASN1SequenceInputStream(in("30 03 80 01 05"));
    p.setCurrentTag(16);
    assertThrows(ASN1FormatException.class, () -> new ASN1SequenceInputStream(p));
  }

  @Test
  void terminateAndTruncatedInput() throws IOException {
    // a child counts against its parent, as Attribute.input relies on
    ASN1ConstructedInputStream outer = new ASN1SequenceInputStream(in("30 05 31 03 02 01 01"));
    ASN1ConstructedInputStream inner = new ASN1SetInputStream(outer);
    assertTrue(outer.hasMoreData());
    ASN1Utils.inputASN1Object(inner);
    // Reading the inner SET's only element also exhausts outer, because the inner bytes count
    // against the outer length.
    assertFalse(outer.hasMoreData());
    inner.terminate();
    outer.terminate();
    // unread content left in the element
    ASN1ConstructedInputStream left = new ASN1SequenceInputStream(in("30 06 02 01 01 02 01 02"));
    ASN1Integer.inputValue(left);
    // terminate fails while definite-length content remains unread, here the second INTEGER.
    assertThrows(ASN1FormatException.class, left::terminate);
    // indefinite length: terminate reads end-of-contents and leaves the parent after it
    InputStream raw = in("30 80 02 01 07 00 00 05 00");
    ASN1ConstructedInputStream indef = new ASN1SequenceInputStream(raw);
    ASN1Integer.inputValue(indef);
    assertFalse(indef.hasMoreData());
    indef.terminate();
    assertEquals(0x05, raw.read());
    // truncated input
    assertThrows(ASN1FormatException.class, () -> new ASN1Sequence(in("30 05 02 01 01 02")));
    assertThrows(ASN1FormatException.class, () -> ASN1Utils.inputASN1Object(hex("04 82 01")));
    ASN1ConstructedInputStream cut = new ASN1SequenceInputStream(in("30 04 02 01"));
    assertThrows(ASN1FormatException.class, () -> ASN1Integer.inputValue(cut));
    assertThrows(ASN1FormatException.class,
        () -> new ASN1SequenceInputStream(new ASN1SequenceInputStream(in("30 03 30 05 00"))));
    assertThrows(ASN1FormatException.class, () -> ASN1Utils.inputASN1Object(hex("05 00 00")));
  }
}
