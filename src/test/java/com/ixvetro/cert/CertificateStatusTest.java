/*
 * Checks CertificateStatus: that toString prints the reason and date only when they are set, and
 * that status names and codes map both ways, with unknown input falling back to UNKNOWN.
 */
package com.ixvetro.cert;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import org.junit.jupiter.api.Test;

/** Status codes, their names, reason and revocation date. */
class CertificateStatusTest {

  @Test
  void revokedStatusPrintsReasonAndDate() {
    CertificateStatus s = new CertificateStatus(CertificateStatus.REVOKED, "keyCompromise");
    Date date = new Date(1800000000000L);
    s.setRevocationDate(date);
    assertEquals("REVOKED, reason = keyCompromise, revocationDate = " + date, s.toString());
    // An empty reason and a null date are both dropped, leaving only the code name.
    s.setReason("");
    s.setRevocationDate(null);
    assertEquals("REVOKED", s.toString());
  }

  @Test
  void namesMapToCodes() {
    String[] names = {"UNKNOWN", "VALID", "INVALID", "REVOKED", "EXPIRED", "ON_HOLD"};
    int[] codes = {CertificateStatus.UNKNOWN, CertificateStatus.VALID, CertificateStatus.INVALID,
      CertificateStatus.REVOKED, CertificateStatus.EXPIRED, CertificateStatus.ON_HOLD};
    CertificateStatus s = new CertificateStatus();
    for (int i = 0; i < names.length; i++) {
      s.setStatusCode(names[i]);
      assertEquals(codes[i], s.getStatusCode());
      assertEquals(names[i], new CertificateStatus(codes[i]).getStatusCodeString());
    }
    // Names match case-sensitively, so lowercase "revoked" maps to UNKNOWN.
    s.setStatusCode("revoked");
    assertEquals(CertificateStatus.UNKNOWN, s.getStatusCode());
    // Code 42 matches none of the six constants, so its name reads as UNKNOWN.
    s.setStatusCode(42);
    assertEquals("UNKNOWN", s.getStatusCodeString());
  }
}
