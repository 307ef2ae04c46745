/*
 * Converts between java.util.Date and the text contents of UTCTime and GeneralizedTime elements.
 * The building constructor formats a UTC timestamp to the second and caches those octets. The
 * decoding constructor parses the text with parse and rebuilds canonical octets from the resulting
 * Date. It keeps the octets and full encoding it read only when they differ from that rebuild.
 * derContents hands out the cached octets, and tag picks 23 or 24 from the generalized flag.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * A UTCTime (tag 23, "YYMMDDHHMMSSZ") or GeneralizedTime (tag 24, "YYYYMMDDHHMMSSZ"), always
 * in UTC and to the second. Input may also carry fractional seconds, omitted seconds or a time
 * zone offset; such input is written back as it was read.
 */
public class ASN1Date extends ASN1Primitive {

  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

  private Date value;
  private boolean generalized;
  private byte[] contents;

  /**
   * Creates a UTCTime, or a GeneralizedTime when the year lies outside 1950 to 2049, which
   * UTCTime cannot hold.
   */
  public ASN1Date(Date date) {
    this(date, false);
  }

  /**
   * Creates a GeneralizedTime when <code>generalizedTime</code> is true, else a UTCTime (but a
   * GeneralizedTime for a year outside 1950 to 2049). Milliseconds are dropped.
   */
  public ASN1Date(Date date, boolean generalizedTime) {
    // floorDiv rounds toward negative infinity, so an instant 1 ms before the epoch maps to second
    // -1 rather than 0, and value keeps only whole seconds.
    long secs = Math.floorDiv(date.getTime(), 1000L);
    LocalDateTime t = LocalDateTime.ofEpochSecond(secs, 0, ZoneOffset.UTC);
    // UTCTime's two-digit year is read back as 1950 to 2049 by parse, so any other year forces
    // GeneralizedTime even when false was asked for.
    if (t.getYear() < 1950 || t.getYear() > 2049)
      generalizedTime = true;
    value = new Date(secs * 1000L);
    generalized = generalizedTime;
    String s = twoDigits(t.getMonthValue()) + twoDigits(t.getDayOfMonth())
        + twoDigits(t.getHour()) + twoDigits(t.getMinute()) + twoDigits(t.getSecond()) + "Z";
    if (generalized)
      s = String.format("%04d", t.getYear()) + s;
    else
      s = twoDigits(t.getYear() % 100) + s;
    contents = s.getBytes(LATIN1);
  }

  /**
   * Reads one UTCTime or GeneralizedTime.
   */
  public ASN1Date(InputStream in) throws IOException {
    // readTime checks the identifier first, so the Element constructor only ever sees tag 23 or
    // 24.
    this(readTime(in));
  }

  ASN1Date(ASN1Utils.Element e) throws IOException {
    generalized = e.tag == 24;
    value = parse(new String(e.contents, LATIN1), generalized);
    // The building constructor yields the canonical text for the parsed time; if the input's
    // octets or header differ, for example through fractional seconds or an offset, the original
    // contents and encoding are kept so output repeats the input.
    contents = new ASN1Date(value, generalized).contents;
    if (!e.reencodes(contents)) {
      contents = e.contents;
      encoding = e.encoding;
    }
  }

  private static ASN1Utils.Element readTime(InputStream in) throws IOException {
    ASN1Utils.Element e = ASN1Utils.readElement(in, 0);
    if (e.tagClass != ASN1Utils.UNIVERSAL || e.constructed || (e.tag != 23 && e.tag != 24))
      throw new ASN1FormatException("Expected UTCTime or GeneralizedTime, found "
          + ASN1Utils.describe(e));
    return e;
  }

  /**
   * Reads one UTCTime or GeneralizedTime and returns its Date.
   */
  public static Date inputValue(InputStream in) throws IOException {
    return new ASN1Date(in).getValue();
  }

  private static String twoDigits(int v) {
    return v < 10 ? "0" + v : String.valueOf(v);
  }

  /**
   * Reads exactly n decimal digits starting at pos; a sign, space or short string throws instead
   * of parsing.
   */
  private static int num(String s, int pos, int n) throws ASN1FormatException {
    if (pos + n > s.length())
      throw new ASN1FormatException("Time too short: " + s);
    int v = 0;
    for (int i = pos; i < pos + n; i++) {
      char c = s.charAt(i);
      if (c < '0' || c > '9')
        throw new ASN1FormatException("Bad time: " + s);
      v = 10 * v + (c - '0');
    }
    return v;
  }

  private static boolean digitAt(String s, int i) {
    return i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9';
  }

  private static Date parse(String s, boolean gen) throws ASN1FormatException {
    int i;
    int year;
    if (gen) {
      year = num(s, 0, 4);
      i = 4;
    } else {
      year = num(s, 0, 2);
      // Two-digit years below 50 get 2000 added, the rest 1900: "49" becomes 2049 and "50" becomes
      // 1950.
      year += year < 50 ? 2000 : 1900;
      i = 2;
    }
    int month = num(s, i, 2);
    int day = num(s, i + 2, 2);
    int hour = num(s, i + 4, 2);
    i += 6;
    int min = 0;
    int sec = 0;
    int nanos = 0;
    // UTCTime must carry minutes, while GeneralizedTime may stop after the hour; seconds stay
    // optional in both.
    if (digitAt(s, i) || !gen) {
      min = num(s, i, 2);
      i += 2;
      if (digitAt(s, i)) {
        sec = num(s, i, 2);
        i += 2;
        // A fraction is accepted only in GeneralizedTime, only after seconds, with '.' or ',' and
        // at least one digit.
        if (gen && i < s.length() && (s.charAt(i) == '.' || s.charAt(i) == ',')) {
          int start = ++i;
          while (digitAt(s, i))
            i++;
          if (i == start)
            throw new ASN1FormatException("Bad time: " + s);
          // Pads or cuts the fraction to nine digits: ".5" gives "500000000" nanoseconds; digits
          // past the ninth are ignored.
          String f = (s.substring(start, Math.min(i, start + 9)) + "00000000").substring(0, 9);
          nanos = Integer.parseInt(f);
        }
      }
    }
    int offset = 0;
    if (i < s.length() && s.charAt(i) == 'Z') {
      i++;
    } else if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
      // An offset "+0130" gives 90 minutes, later subtracted as 5400 seconds to reach UTC.
      offset = 60 * num(s, i + 1, 2) + num(s, i + 3, 2);
      if (s.charAt(i) == '-')
        offset = -offset;
      i += 5;
    } else if (!gen) {
      throw new ASN1FormatException("UTCTime without time zone: " + s);
    }
    if (i != s.length())
      throw new ASN1FormatException("Bad time: " + s);
    try {
      // LocalDateTime.of checks field ranges, so a month 13 or a 30th of February ends in
      // ASN1FormatException.
      LocalDateTime t = LocalDateTime.of(year, month, day, hour, min, sec, nanos);
      long secs = t.toEpochSecond(ZoneOffset.UTC) - 60L * offset;
      // Only whole milliseconds of the fraction reach the Date; finer digits are dropped.
      return new Date(secs * 1000L + nanos / 1000000);
    } catch (DateTimeException ex) {
      throw new ASN1FormatException("Bad time: " + s);
    }
  }

  /**
   * Returns the time.
   */
  public Date getValue() {
    // A copy, so callers cannot change the held time.
    return new Date(value.getTime());
  }

  byte[] derContents() {
    return contents;
  }

  int tag() {
    return generalized ? 24 : 23;
  }

  /**
   * Returns the time as text.
   */
  public String toString() {
    return value.toString();
  }
}
