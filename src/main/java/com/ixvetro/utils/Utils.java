package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/**
 * Static helpers for encodings, byte arrays and dates.
 */
public class Utils {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  /**
   * Only static members; not meant to be instantiated.
   */
  private Utils() { }

  /**
   * Returns the bytes that <code>s.output()</code> writes.
   *
   * @throws StreamableOutputException if the object cannot be written
   */
  public static byte[] toBytes(Streamable s) {
    UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
    try {
      s.output(out);
    } catch (IOException e) {
      throw new StreamableOutputException(e.toString());
    }
    return out.toByteArray();
  }

  /**
   * Returns a stream that reads the bytes that <code>s.output()</code> writes.
   */
  public static InputStream toStream(Streamable s) {
    return new UnsyncByteArrayInputStream(toBytes(s));
  }

  /**
   * Returns a hash code of the bytes that <code>s.output()</code> writes.
   */
  public static int hashBytes(Streamable s) {
    return Arrays.hashCode(toBytes(s));
  }

  /**
   * True if both arrays hold the same bytes, or both are null.
   */
  public static boolean areEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  /**
   * Returns the bytes as hexadecimal text, two upper-case digits per byte.
   */
  public static String toHexString(byte[] b) {
    StringBuffer buf = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      buf.append(HEX[(b[i] >> 4) & 0x0f]);
      buf.append(HEX[b[i] & 0x0f]);
    }
    return buf.toString();
  }

  /**
   * Parses hexadecimal text, two digits per byte.
   *
   * @throws NumberFormatException if the text is not an even number of hex digits
   */
  public static byte[] fromHexString(String hex) {
    if (hex.length() % 2 != 0) {
      throw new NumberFormatException("Odd number of hex digits: " + hex);
    }
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new NumberFormatException("Not a hex digit in " + hex);
      }
      b[i] = (byte) ((hi << 4) | lo);
    }
    return b;
  }

  /**
   * Returns the UTF-8 encoding of the string.
   */
  public static byte[] toUTF8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Decodes UTF-8 bytes.
   */
  public static String fromUTF8(byte[] b) {
    return new String(b, StandardCharsets.UTF_8);
  }

  /**
   * Returns the base64 (RFC 1421 printable) encoding of the bytes, on one line.
   */
  public static String toBase64(byte[] b) {
    return Base64.getEncoder().encodeToString(b);
  }

  /**
   * Decodes base64 text; line breaks and other characters outside the alphabet are skipped.
   *
   * @throws IOException if the text is not valid base64
   */
  public static byte[] fromBase64(String s) throws IOException {
    try {
      return Base64.getMimeDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid base64: " + e.getMessage());
    }
  }

  /**
   * Returns the date <code>days</code> times 24 hours after <code>start</code>.
   */
  public static Date daysFrom(Date start, int days) {
    return new Date(start.getTime() + days * MILLIS_PER_DAY);
  }
}
