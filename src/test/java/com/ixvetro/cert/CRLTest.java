/*
 * Checks that CRL reads lists made by OpenSSL from DER and writes the same bytes back, and that
 * RevokedCertificate entries with entry extensions keep them through an encode and decode round
 * trip. PEM fixtures come through TestPEM, and the intermediate certificate's subject serves as
 * the expected issuer. The checks cover isRevoked for each serial, the content of toString, and
 * typed entry extensions looked up again by their OIDs.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.cert.extension.*;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import org.junit.jupiter.api.Test;

class CRLTest {

  /**
   * Wraps the DER bytes in a stream, because CRL is parsed only from an InputStream here.
   */
  static CRL crl(byte[] der) throws Exception {
    return new CRL(new UnsyncByteArrayInputStream(der));
  }

  @Test
  void opensslCRLsReadEmptyAndWithEntryExtensions() throws Exception {
    X500Name inter = TestPEM.cert("/pki/inter.pem").getSubject();
    // no revokedCertificates field, then the [0] CRL extensions
    byte[] der = TestPEM.der("/crl/empty.pem", "X509 CRL");
    CRL empty = crl(der);
    assertEquals(inter, empty.getIssuer());
    assertFalse(empty.isRevoked(BigInteger.valueOf(0x1001)));
    // Byte equality shows that writing back keeps every field and its order, including the absent
    // revokedCertificates field.
    assertArrayEquals(der, Utils.toBytes(empty));
    assertTrue(empty.toString().contains("revoked = {}, extensions = {"), empty.toString());

    // 1001 keyCompromise + invalidity date, 1002 certificateHold + hold instruction,
    // 1003 no entry extensions, 1004 superseded
    der = TestPEM.der("/crl/revoked.pem", "X509 CRL");
    CRL list = crl(der);
    assertEquals(inter, list.getIssuer());
    // Serials 0x1001 to 0x1004 are in the list and 0x1005 is not, so only the last pass expects
    // false.
    for (int serial = 0x1001; serial <= 0x1005; serial++)
      assertEquals(serial != 0x1005, list.isRevoked(BigInteger.valueOf(serial)), "" + serial);
    assertArrayEquals(der, Utils.toBytes(list));
    String s = list.toString();
    // The last part is entry 0x1003, which is 4099 in decimal and has no entry extensions, so its
    // printed form closes right after the revocation date.
    for (String part : new String[] {"KEY COMPROMISE", "CERTIFICATE HOLD", "SUPERSEDED",
        "CRLInvalidityDateExtension", new Date(1796126400000L).toString(), // 2026-12-01 12:00Z
        "CRLHoldInstructionExtension", PKIX.id_holdinstruction_reject.toStringCompact(),
        "{serialNo = 4099, revocationDate = " + new Date(1797426360000L) + "}"})
      assertTrue(s.contains(part), part + " in " + s);
  }

  @Test
  void revokedCertificateWithEntryExtensionsReadsBackTheSame() throws Exception {
    Date revoked = new Date(2560000000000L); // in 2051: GeneralizedTime
    Date invalid = new Date(1790000000000L);
    GeneralName otherCA = new GeneralName(new X500Name("CN=Other CA, O=Acme"));
    RevokedCertificate entry = new RevokedCertificate(BigInteger.valueOf(77), revoked);
    entry.addExtension(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
    entry.addExtension(new CRLInvalidityDateExtension(invalid));
    entry.addExtension(new CRLCertificateIssuerExtension(otherCA));
    byte[] enc = Utils.toBytes(entry);
    // length() has to report the encoded size without encoding, and it must equal the bytes
    // actually written.
    assertEquals(enc.length, entry.length());

    RevokedCertificate back = new RevokedCertificate(new UnsyncByteArrayInputStream(enc));
    assertArrayEquals(enc, Utils.toBytes(back));
    assertEquals(BigInteger.valueOf(77), back.getSerialNo());
    assertEquals(revoked, back.getRevocationDate());
    assertEquals(CRLReason.KEY_COMPROMISE.getValue(),
        ((CRLReasonExtension) back.getExtension(PKIX.id_ce_cRLReason)).getReason().getValue());
    assertEquals(invalid,
        ((CRLInvalidityDateExtension) back.getExtension(PKIX.id_ce_invalidityDate)).getInvalidityDate());
    CRLCertificateIssuerExtension issuer =
        (CRLCertificateIssuerExtension) back.getExtension(PKIX.id_ce_certificateIssuer);
    // The issuer extension was built without a critical flag, and it reads back as critical.
    assertTrue(issuer.getCritical());
    Enumeration names = issuer.certificateIssuer();
    assertEquals(otherCA, names.nextElement());
    assertFalse(names.hasMoreElements());

    // an empty extension set is left out: the entry reads back without extensions
    enc = Utils.toBytes(new RevokedCertificate(BigInteger.TEN, revoked, new X509ExtensionSet()));
    back = new RevokedCertificate(new UnsyncByteArrayInputStream(enc));
    assertNull(back.getExtensionSet());
    // Building the entry with no set at all gives the same bytes.
    assertArrayEquals(enc, Utils.toBytes(new RevokedCertificate(BigInteger.TEN, revoked)));
  }
}
